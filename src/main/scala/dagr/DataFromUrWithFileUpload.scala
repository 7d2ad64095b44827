/*
 * Streams changed records from a paged remote API as Records for the connector framework. The
 * source method unfolds pages from page 0 and a lastChangedAt moment. For each page it gets a
 * token, fetches the page, extracts the page count and the embedded record list, and logs each
 * page's tracking keys. The records are then flattened and filtered by year and annulment rules
 * when the datasource type is urAr. Renderer builds each Record, along with a flag saying whether
 * the file is relevant. The datasource type fixes how tracking keys are built, and an unknown type
 * fails construction.
 */
package dagr

import java.time.Year
import java.util.UUID

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.unmarshalling.FromEntityUnmarshaller
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import com.typesafe.config.Config
import org.mojoz.querease.Querease
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Try
import scala.util.control.NonFatal

import DataParserUtils.getValueByPath

/**
 * Holds a pair of extractors applied to one API record; trackKey feeds the per-page tracking log.
 */
case class ExtractFileBaseValues(entityId: Map[String, Any] => String,
                                 trackKey: Map[String, Any] => String)

class DataFromUrWithFileUpload(
  override val config: Config,
  qe: Querease,
  view_name: String,
  apiParvaldnieks: ApiParvaldnieks,
  uploader: Uploader,
)(implicit system: ActorSystem,
  ec: ExecutionContext
) extends ConnectorData {

  private val logger = LoggerFactory.getLogger(s"DataFromUrWithFileUpload[${Connector.datasource_type}]")
  private val loggerTracking = LoggerFactory.getLogger( // separate logger for change tracking
    s"Tracking[${Connector.datasource_type}]")

  /**
   * Chosen once at construction, so an unsupported datasource type throws here and the object is
   * never built. For urAr, a record with registration number 123 and year 2022 tracks as 123/2022,
   * and a null part prints as null.
   */
  private val valueExtractor = {
    Connector.datasource_type match {
      case "urAr" => ExtractFileBaseValues(
        entityId = m => getStringOrNull(m, "fileId"),
        trackKey = m => List(
          getStringOrNull(m, "legalEntityRegistrationNumber"),
          getStringOrNull(m, "year")
        ).mkString("/"))
      case "urPublicDocument" => ExtractFileBaseValues(
        entityId = m => getStringOrNull(m, "versionId"),
        trackKey = m => getStringOrNull(m, "versionId"))
      case x => throw new Exception(
        s"Unsupported datasource type '$x' for DataFromUrWithFileUpload")
    }
  }

  // page size requested from the API
  val maxPageSize = 100

  // ur-api conf
  private val dataMinYear:  String = config
    .getInt("remote.api-parvaldnieks.ur.fileReq.data.min.year").toString

  private val filesMinYear: String = config
    .getInt("remote.api-parvaldnieks.ur.fileReq.files.min.year").toString

  // lastChangedAt format: 2023-06-19T00:00:00Z
  val configLastChangedAt: String =
    // Uses the earlier of the two minimum years so that the first sync covers both; minimums 2015
    // and 2018 give 2015-01-01T00:00:00Z.
    s"${math.min(dataMinYear.toInt, filesMinYear.toInt)}-01-01T00:00:00Z"

  private val entityKeyNameInResponse =
    config.getString("remote.api-parvaldnieks.changes.entity_key_name_in_respone")

  private val replaceEntityNrInTrackingLogWithHash = config.getBoolean(
    "remote.api-parvaldnieks.replaceEntityNrInTrackingLogWithHash")

  /**
   * An absent field fails with an error, a present null stays null, and any other value becomes
   * its toString, so a numeric year 2022 yields "2022".
   */
  def getStringOrNull(m: Map[String, _], fieldName: String): String =
    m.get(fieldName) match {
      case Some(value) => value match {
        case s: String => s
        case x => if (x == null) null else x.toString
      }
      case None => sys.error(s"Missing field $fieldName")
    }

  override def syncType: SyncType = SyncTypeCheckTimestamps

  val renderer = new Renderer(config, qe, view_name)

  override def source(
    ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo
  ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {

    Future {
      // A stored timestamp from the previous sync takes precedence over the configured start.
      val lastChangedAt = ts.map(_.timestamp).getOrElse(configLastChangedAt)

      Some((
        SourceInfo(null),
        Source
          .unfoldAsync(0) { (pageNumber: Int) =>

            val params = Map[String, String](
              "lastChangedAt" -> lastChangedAt,
              "order" -> "ASC",
              "size" -> s"$maxPageSize",
              "page" -> s"$pageNumber",
            )

            // track page request through logs
            val getPageDataUuid = UUID.randomUUID

            // The steps run one after another for each page; a failed token request, data request
            // or parse fails the future and with it the whole stream.
            for {

              // Get API access token for current page fetch operation
              token <- apiParvaldnieks.getToken()

              // Request actual page content as pair of raw bytes and parsed JSON structure
              (pageRaw, pageData) <- {
                // Keeps the raw body next to the parsed map so that it can be logged at debug
                // level when the structure is unexpected.
                implicit val unmarshaller: FromEntityUnmarshaller[(ByteString, Map[String, Any])] =
                  HttpResponseParser.toByteStringAndMapUnmarshaller

                apiParvaldnieks.getData[(ByteString, Map[String, Any])](
                  token, params, getDataUuid = getPageDataUuid
                )
              }

              // Parse data response
              (pageCount, records) <- Future[(Int, Seq[Map[String, Any]])] {
                // With a page count but no embedded records the page is empty; a missing page
                // count fails the page whether or not records exist.
                val hasEmbedded = getValueByPath(pageData, List("_embedded", entityKeyNameInResponse)).nonEmpty
                val pageCount = getValueByPath(pageData, List("page", "totalPages")).map(_.toString.toInt)
                if (!hasEmbedded) {
                  if (pageCount.nonEmpty) {
                    logger.info(s"[$getPageDataUuid] Saņemtais JSON objects nesatur _embedded/$entityKeyNameInResponse. pageCount: ${pageCount.get}")
                    (pageCount.get, Nil)
                  } else {
                    logger.debug(pageRaw.utf8String)
                    sys.error(
                      s"[$getPageDataUuid] Saņemtais JSON objects nesatur ne page/totalPages, ne _embedded/$entityKeyNameInResponse")
                  }
                } else {
                  if (pageCount.isEmpty) {
                    logger.debug(pageRaw.utf8String)
                    sys.error(s"[$getPageDataUuid] Saņemtais JSON objects nesatur page/totalPages")
                  } else {
                    getValueByPath(pageData, List("_embedded", entityKeyNameInResponse)).get match {
                      // The match is unchecked, so any Seq is taken as the records, and a
                      // non-sequence value gives an empty page that keeps the count. A failing
                      // trackKey is logged as <parse err> instead of failing the page.
                      case records: Seq[Map[String, Any]] @unchecked =>
                        // track uuid to retrieved entity keys
                        loggerTracking.info(s"[$getPageDataUuid] req params: $params, pageData records [${records.size}]: ${
                          records.map(e => try valueExtractor.trackKey(e) catch { case  NonFatal(_) =>"<parse err>" })
                               .map { entityNr =>
                                 if (!replaceEntityNrInTrackingLogWithHash) entityNr
                                 else apiParvaldnieks.entityNrHash(entityNr = entityNr)
                               }.mkString(",")
                        }")
                        (pageCount.get, records)
                      case _ =>
                        (pageCount.get, Nil)
                    }
                  }
                }
              }
            } yield
              // Paging continues while the page index is below totalPages or the page still had
              // records; with totalPages 3, pages 0 to 2 are emitted and an empty page 3 stops the
              // stream.
              if (pageNumber < pageCount || records.nonEmpty) Some((pageNumber + 1, records))
              else None
          }
          .flatMapConcat(records => Source.fromIterator(() => records.iterator))
          .map { e => // process fetched data
            val regNr = e.get("legalEntityRegistrationNumber").filter(_ != null).map(_.toString).orNull
            val year = e.get("year").filter(_ != null).map(_.toString).orNull
            // Evaluated for each record: when the current year is N, files up to year N+1 are
            // relevant.
            val filesMaxYear = (Year.now.getValue() + 1).toString // next year is max

            // A Boolean true also matches, because its toString is "true".
            val isAnnulled     = getStringOrNull(e, "isAnnulled") == "true"
            val lastModifiedAt = getStringOrNull(e, "lastModifiedAt")

            // Years compare as strings, which orders them like numbers for four-digit years; other
            // datasource types treat every record as relevant.
            val isDataRelevant = Connector.datasource_type != "urAr" || (
              !(regNr == null || year == null) &&
                dataMinYear <= year)

            // File relevance additionally requires a non-annulled record and a year no later than
            // filesMaxYear.
            val isFileRelevant = Connector.datasource_type != "urAr" || (
              !isAnnulled &&
                !(regNr == null || year == null) &&
                filesMinYear <= year && filesMaxYear >= year)

            // filter out irrelevant records
            if (!isDataRelevant && !isFileRelevant) {
              // This placeholder has a null key and is dropped by the filter that follows, so a
              // record that is neither data- nor file-relevant never reaches the consumer.
              Record(key = null, timestamp = null, value = null)
            } else {
              renderer.buildRecord(e, lastModifiedAt, isFileRelevant)
            }
          }
          .filter(_.key != null)
          .mapMaterializedValue(_ => (_: Try[_]) => ())
      ))
      }
  }
}
