/*
 * Polls a remote HTTP service for anonymizer tasks and reports their status back, fetching a
 * bearer token from the token client for each call. getNextTask chains two dependent GETs: a
 * status-filtered listing sorted ascending with limit 1, then a details lookup addressed by the
 * first entry's target_dataset and created_at. The borer decoders declared in the class turn the
 * JSON bodies into the two case classes. setStatus sends a JSON PUT to a URI built from a task
 * key, such as the taskKey of a details record.
 */
package dagr

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.headers.{Accept, Authorization, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.util.ByteString
import com.typesafe.config.Config
import io.bullet.borer.{Decoder, Nullable}
import io.bullet.borer.compat.pekkoHttp.*
import io.bullet.borer.derivation.MapBasedCodecs.*
import org.slf4j.LoggerFactory
import spray.json.*

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Holds only the fields that the listing step reads; the second of them, target_dataset and
 * created_at, together locate the details resource.
 */
final case class RemoteAnonymizerTaskByStatus(
                                         status: String,
                                         created_at: String,
                                         target_dataset: String,
                                       )

final case class RemoteAnonymizerTaskDetails(
                                       target_dataset: String,
                                       created_at: String,
                                       source_dataset: String,
                                       key_field_names: String,
                                       anonymizer_template: String,
                                       registration_number: String,
                                       status: String,
                                       status_details: Nullable[String]
                                     ) extends RemoteTaskDetails {
  /**
   * The order target_dataset then created_at matches the path order of the details GET, so handing
   * this key to setStatus addresses the same task resource.
   */
  override val taskKey: Vector[AnyRef] = Vector(target_dataset, created_at)
}

class RemoteAnonymizerTask(config: Config) {
  private val logger = LoggerFactory.getLogger("dagr.remote_anon")
  private val renderer = new Renderer(config)

  /**
   * Read once at construction; Config.getString throws if the key is absent, so the object cannot
   * be built without it.
   */
  private val target_server_uri = config.getString("target_server_uri")

  /**
   * Map-based derivation expects JSON objects whose field names equal the parameter names;
   * Unmarshal finds these implicits through the borer pekko-http compat import.
   */
  implicit val remoteAnonymizerTaskByStatusDecoder: Decoder[RemoteAnonymizerTaskByStatus] = deriveDecoder
  implicit val remoteAnonymizerTaskDetailsDecoder: Decoder[RemoteAnonymizerTaskDetails] = deriveDecoder

  // Picks the oldest newly added task and then fetches its details
  def getNextTask(http: HttpClient, tokenS: SecurityTokenServiceClient)(implicit system: ActorSystem, ec: ExecutionContext): Future[Option[RemoteAnonymizerTaskDetails]] = {
    logger.debug(s"Requesting next anonymizer task from $target_server_uri")
    // One token serves both the listing request and the details request.
    tokenS.getToken
      .flatMap { token =>
        http.doRequest(HttpRequest(
          method = HttpMethods.GET,
          uri = Uri(s"$target_server_uri/anonymizer_task_by_status/pievienots?sort=asc&limit=1"),
          headers = List(Accept(MediaRange(MediaTypes.`application/json`)), Authorization(OAuth2BearerToken(token.access_token)))
        )).flatMap(taskRequest =>
          Unmarshal(taskRequest.entity).to[Seq[RemoteAnonymizerTaskByStatus]]
            .map(_.headOption)
            .map {
              case None =>
                logger.debug("Remote anonymizer: no task received")
                None
              // Any non-None value reaching this case is a Some, so the get calls cannot throw.
              case someTask =>
                logger.info(s"Remote anonymizer: received task from ${someTask.get.created_at} for ${someTask.get.target_dataset}")
                someTask
            }
            .flatMap(taskInfoOpt => taskInfoOpt.map { taskInfo =>
              http.doRequest(HttpRequest(
                method = HttpMethods.GET,
                uri = Uri(s"$target_server_uri/anonymizer_task/${taskInfo.target_dataset}/${taskInfo.created_at}"),
                headers = List(Accept(MediaRange(MediaTypes.`application/json`)), Authorization(OAuth2BearerToken(token.access_token)))
              )).map(Some(_))
            }.getOrElse(Future.successful(None))
              .flatMap(taskDetailsRequestOpt => taskDetailsRequestOpt.map { taskDetailsRequest =>
                // A body that fails to decode fails the returned Future instead of producing None.
                Unmarshal(taskDetailsRequest.entity).to[RemoteAnonymizerTaskDetails].map { taskDetails =>
                  logger.debug(s"Remote anonymizer: received task details for ${taskDetails.target_dataset}")
                  Some(taskDetails)
                }
              }.getOrElse(Future.successful(None)))
          )
        )
      }
  }

  def setStatus(http: HttpClient, tokenS: SecurityTokenServiceClient, key: Vector[AnyRef], status: String, status_details: String)(implicit system: ActorSystem, ec: ExecutionContext): Future[Unit] = {
    // A key Vector(a, b) becomes the two rendered segments joined by a slash, giving the path
    // anonymizer_task/ra/rb.
    val taskKey = key.map(renderer.renderKeySegment).mkString("/")

    // compactPrint quotes and escapes the text, so it can be spliced into the hand-built JSON body
    // as a valid string literal.
    val jsStatus = JsString(status).compactPrint
    val jsDetails = JsString(status_details).compactPrint

    tokenS.getToken
      .flatMap { token =>
        http.doRequest(HttpRequest(
          method = HttpMethods.PUT,
          uri = Uri(s"$target_server_uri/anonymizer_task/$taskKey"),
          headers = List(Authorization(OAuth2BearerToken(token.access_token))),
          entity = HttpEntity(ContentTypes.`application/json`, ByteString(s"""{"status": $jsStatus, "status_details": $jsDetails}"""))
        )).andThen {
          case Success(_) => logger.debug(s"Status reported - $jsStatus, $jsDetails")
          case Failure(ex) => logger.error(s"Failed to report status - $jsStatus, $jsDetails", ex)
        }
          .map(_ => ())
      }
  }
}
