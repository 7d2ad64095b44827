/*
 * Polls a remote server for pending data import tasks, fetches each task's settings and the
 * structure of its target dataset, and writes task status back, all over HTTP with a bearer token.
 * getNextTask yields at most one task record. getTaskDetails takes that record, merges the task's
 * own settings with defaults from the local Config, and attaches the dataset structure. setStatus
 * accepts a key such as the record's taskKey. Each call first asks the token service for a token,
 * then chains its requests in Futures.
 */
package dagr

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import io.bullet.borer.Decoder
import io.bullet.borer.compat.pekkoHttp._
import io.bullet.borer.derivation.MapBasedCodecs._
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import scala.jdk.CollectionConverters._
import org.apache.pekko.actor.ActorSystem
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import org.apache.pekko.http.scaladsl.model.HttpRequest
import org.apache.pekko.http.scaladsl.model.HttpMethods
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.model.MediaTypes
import org.apache.pekko.http.scaladsl.model.MediaRange
import org.apache.pekko.http.scaladsl.model.ContentTypes
import org.apache.pekko.util.ByteString
import org.apache.pekko.http.scaladsl.model.headers.Accept
import org.apache.pekko.http.scaladsl.model.headers.Authorization
import org.apache.pekko.http.scaladsl.model.headers.OAuth2BearerToken
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import scala.util.Success
import scala.util.Failure

/**
 * One row of the task listing, decoded straight from JSON objects whose keys match these
 * snake_case field names.
 */
final case class RemoteDataImportTaskByStatus(
    status: String,
    uid: String,
    created_at: String,
    target_dataset: String
) extends RemoteTaskDetails {
  /**
   * Dataset comes before uid so that joining with "/" gives the same path the details endpoint
   * uses, e.g. dataset "sales" and uid "42" give "sales/42".
   */
  override val taskKey: Vector[AnyRef] = Vector(target_dataset, uid)
}

final case class RemoteDatasetDetails(
    name: String,
    structure: String
)

/**
 * Import settings after merging the task's own values with local defaults; the first two flags
 * default to true, the rest to local configuration.
 */
final case class RemoteDataImportTaskConfig(
    fail_on_missing_fields: Boolean,
    fail_on_unknown_fields: Boolean,
    delete_unpaired_records: Boolean,
    dry_run: Boolean,
    dry_run_full: Boolean,
    report_duplicates: Boolean,
    data_datetime_truncate_to: String,
    data_timezone: String,
    data_validation: String,
    csv_fields_delimiter: String,
    target_field: String
) {
  /**
   * Maps each flat field back to the dotted path its default was read from, e.g.
   * data_datetime_truncate_to becomes "data.datetime.truncate_to", so the result can be read like
   * the local Config.
   */
  def toConfig: Config =
    ConfigFactory.parseMap(
      Map[String, Any](
        "fail_on_missing_fields" -> fail_on_missing_fields,
        "fail_on_unknown_fields" -> fail_on_unknown_fields,
        "delete_unpaired_records" -> delete_unpaired_records,
        "dry_run" -> dry_run,
        "dry_run_full" -> dry_run_full,
        "report_duplicates" -> report_duplicates,
        "data.datetime.truncate_to" -> data_datetime_truncate_to,
        "data.timezone" -> data_timezone,
        "data.validation" -> data_validation,
        "csv.files.fields_delimiter" -> csv_fields_delimiter,
        "target_field" -> target_field
      ).asJava
    )
}

/**
 * Task listing fields combined with resolved settings and the dataset's structure string; only the
 * structure is kept from the dataset reply.
 */
final case class RemoteDataImportTaskDetails(
    status: String,
    uid: String,
    created_at: String,
    target_dataset: String,
    conf: RemoteDataImportTaskConfig,
    structure: String
)

/**
 * target_server_uri is read at construction, so a Config without that path fails here with a
 * ConfigException rather than on the first request.
 */
class RemoteDataImportTask(config: Config) {
  private val logger: Logger = LoggerFactory.getLogger("dagr.remote_import")
  private val renderer: Renderer = new Renderer(config)
  private val target_server_uri = config.getString("target_server_uri")

  /**
   * Used implicitly by the borer–pekko-http unmarshaller in getNextTask to turn the response body
   * into a Seq of records.
   */
  implicit val remoteDataImportTaskByStatusDecoder: Decoder[RemoteDataImportTaskByStatus] = deriveDecoder

  /**
   * Asks for one task with status pievienots; because of limit=1 and headOption, an empty JSON
   * array gives None, and any further records would be ignored.
   */
  def getNextTask(
      http: HttpClient,
      tokenS: SecurityTokenServiceClient
  )(implicit system: ActorSystem, ec: ExecutionContext): Future[Option[RemoteDataImportTaskByStatus]] =
    {
      logger.debug(s"Requesting next data import task from $target_server_uri")
      for {
        token <- tokenS.getToken
        taskRequest <- http.doRequest(
          HttpRequest(
            method = HttpMethods.GET,
            uri = Uri(s"$target_server_uri/data_import_task_by_status/pievienots?limit=1"),
            headers = List(
              Accept(MediaRange(MediaTypes.`application/json`)),
              Authorization(OAuth2BearerToken(token.access_token))
            )
          )
        )
        taskInfo <- Unmarshal(taskRequest.entity).to[Seq[RemoteDataImportTaskByStatus]].flatMap(taskRecords =>
          Future.successful(
            taskRecords.headOption match {
              case None =>
                logger.debug(s"Remote data import: no task received")
                None

              case Some(taskInfo) =>
                logger.info(
                  s"Remote data import: received task from ${taskInfo.created_at} for ${taskInfo.uid}"
                )
                Some(taskInfo)

            }
          )
        )
      } yield taskInfo
    }

  /**
   * Runs three steps in order with one token: task settings, then dataset details, then the
   * combined result. A None result is reached only when task is null, since Option(task) is
   * otherwise Some.
   */
  def getTaskDetails(
      http: HttpClient,
      tokenS: SecurityTokenServiceClient,
      task: RemoteDataImportTaskByStatus
  )(implicit system: ActorSystem, ec: ExecutionContext): Future[Option[RemoteDataImportTaskDetails]] =
    {
      // A key that is absent or holds JSON null yields the default, e.g. conf {"dry_run": null}
      // takes dry_run from the local Config.
      def booleanOr(cm: Map[String, Any], name: String, default: Boolean): Boolean =
        cm.get(name)
          .map(av =>
            av match {
              case null        => default
              case bv: Boolean => bv
            }
          )
          .getOrElse(default)

      // Same rule as booleanOr for string settings.
      def stringOr(cm: Map[String, Any], name: String, default: String): String =
        cm.get(name)
          .map(av =>
            av match {
              case null       => default
              case sv: String => sv
            }
          )
          .getOrElse(default)

      logger.debug(
        s"Requesting task details from $target_server_uri for ${task.target_dataset}/${task.uid}"
      )
      for {
        token <- tokenS.getToken
        taskConfResponse <- http.doRequest(
          HttpRequest(
            method = HttpMethods.GET,
            uri = Uri(s"$target_server_uri/data_import_task/${task.target_dataset}/${task.uid}"),
            headers = List(
              Accept(MediaRange(MediaTypes.`application/json`)),
              Authorization(OAuth2BearerToken(token.access_token))
            )
          )
        )
        taskConf <- Unmarshal(taskConfResponse).to[ByteString]
          .map(taskDetailsByteString => JsonAnyValueDecoder.decodeToMap(taskDetailsByteString))
          .map { m =>
            logger.debug(
              s"Remote data import: received task details for ${task.target_dataset}"
            )
            // missing or non-map "conf" falls back to defaults
            val cm = m.getOrElse("conf", null) match {
              // Type arguments are erased at runtime, so this checks only that "conf" decoded to a
              // Map; its values are checked per key by booleanOr and stringOr.
              case cm: Map[String, Any] @unchecked => cm
              case _                               => Map.empty[String, Any]
            }
            // Argument order must match the case class fields; they are positional, so a swapped
            // pair of Booleans would still compile.
            RemoteDataImportTaskConfig(
              booleanOr(
                cm,
                "fail_on_missing_fields",
                true
              ),
              booleanOr(
                cm,
                "fail_on_unknown_fields",
                true
              ),
              booleanOr(
                cm,
                "delete_unpaired_records",
                config.getBoolean("delete_unpaired_records")
              ),
              booleanOr(
                cm,
                "dry_run",
                config.getBoolean("dry_run")
              ),
              booleanOr(
                cm,
                "dry_run_full",
                config.getBoolean("dry_run_full")
              ),
              booleanOr(
                cm,
                "report_duplicates",
                config.getBoolean("report_duplicates")
              ),
              stringOr(
                cm,
                "data_datetime_truncate_to",
                config.getString("data.datetime.truncate_to")
              ),
              stringOr(
                cm,
                "data_timezone",
                config.getString("data.timezone")
              ),
              stringOr(
                cm,
                "data_validation",
                config.getString("data.validation")
              ),
              stringOr(
                cm,
                "csv_fields_delimiter",
                config.getString("csv.files.fields_delimiter")
              ),
              stringOr(
                cm,
                "target_field",
                Option("target_field")
                  .filter(p => config.hasPath(p))
                  .map(p => config.getString(p))
                  .filter(_ != "")
                  .orNull
              )
            )
          }
        // Sandbox datasets use a separate endpoint taking the name without its first segment.
        datasetDetailsResponseOpt <- (Option(task) match {
          case Some(taskInfo) =>
            val dataset_name = taskInfo.target_dataset
            (if (
               taskInfo.target_dataset.startsWith(
                 "sandbox/"
               )
             ) {
               // For "sandbox/sales" the text after the first "/" is "sales", giving
               // dataset_in_sandbox/sales.
               http.doRequest(
                 HttpRequest(
                   method = HttpMethods.GET,
                   uri = Uri(
                     s"$target_server_uri/dataset_in_sandbox/${dataset_name.substring(dataset_name.indexOf("/") + 1)}"
                   ),
                   headers = List(
                     Accept(MediaRange(MediaTypes.`application/json`)),
                     Authorization(OAuth2BearerToken(token.access_token))
                   )
                 )
               )
             } else {
               // Non-sandbox names are placed in the path as they stand, so a name containing "/"
               // adds path segments.
               http.doRequest(
                 HttpRequest(
                   method = HttpMethods.GET,
                   uri = Uri(
                     s"$target_server_uri/dataset/${dataset_name}"
                   ),
                   headers = List(
                     Accept(MediaRange(MediaTypes.`application/json`)),
                     Authorization(OAuth2BearerToken(token.access_token))
                   )
                 )
               )
             }).map(datasetDetailsResponse => Some(datasetDetailsResponse))
          case _ => Future.successful(None)
        })
        // Decoding runs only on a received response; the None branch logs and passes None through
        // to the yield.
        datasetDetailsOpt <- datasetDetailsResponseOpt match {
          case Some(datasetDetailsResponse) => Unmarshal(datasetDetailsResponse).to[ByteString].map { datasetDetailsByteString =>
              JsonAnyValueDecoder.decodeToMap(datasetDetailsByteString)
            }.map { m =>
              logger.debug(
                s"Remote data import: received dataset details for ${task.target_dataset}"
              )
              // String.valueOf renders a JSON null as the text "null" instead of failing.
              Some(RemoteDatasetDetails(String.valueOf(m("name")), String.valueOf(m("structure"))))
            }
          case None =>
            logger.warn(
              "Remote data import: no dataset details received"
            )
            Future.successful(None)
        }
      } yield datasetDetailsOpt.map { datasetDetails =>
        // Listing fields come from the task argument, not from the details reply, so they keep the
        // values seen when the task was listed.
        RemoteDataImportTaskDetails(
          status = task.status,
          uid = task.uid,
          created_at = task.created_at,
          target_dataset = task.target_dataset,
          conf = taskConf,
          structure = datasetDetails.structure
        )
      }
    }

  /**
   * Sends a PUT with status and status_details for the task at key joined by "/", e.g.
   * Vector("sales", "42") gives data_import_task/sales/42.
   */
  def setStatus(
      http: HttpClient,
      tokenS: SecurityTokenServiceClient,
      key: Vector[AnyRef],
      status: String,
      status_details: String
  )(
      implicit system: ActorSystem,
      ec: ExecutionContext
  ): Future[Unit] = {
    val taskKey = key.mkString("/")
    // compactPrint yields a quoted, escaped JSON string, so quotes or newlines in status cannot
    // break the hand-built body below.
    val jsStatus = spray.json.JsString(status).compactPrint
    val jsDetails = spray.json.JsString(status_details).compactPrint
    for {
      token <- tokenS.getToken
      response <- http.doRequest(
        HttpRequest(
          method = HttpMethods.PUT,
          uri = Uri(
            s"$target_server_uri/data_import_task/$taskKey"
          ),
          headers = List(
            Authorization(OAuth2BearerToken(token.access_token))
          ),
          entity = org.apache.pekko.http.scaladsl.model.HttpEntity(
            ContentTypes.`application/json`,
            ByteString(s"""{"status": $jsStatus, "status_details": $jsDetails}""")
          )
        )
      ).andThen {
          // andThen only logs; the Future keeps its original outcome, so a failed request still
          // fails the returned Future after being logged.
          case Success(_) =>
            logger.debug(s"Status reported - $jsStatus, $jsDetails")
          case Failure(ex) =>
            logger.error(s"Failed to report status - $jsStatus, $jsDetails", ex)
        }
    } yield ()
  }

}
