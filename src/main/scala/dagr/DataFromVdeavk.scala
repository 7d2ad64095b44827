/*
 * Streams change records from a remote REST service one calendar day at a time, from a computed
 * start day until the next day would lie in the future. Each day's page is fetched with a scoped
 * token. Its "queryResults" array is logged for tracking, then flattened into single JSON entities
 * that are parsed into records. The last day fetched successfully is kept in state shared by every
 * call of source on this instance, and it feeds both the next start day and whether the first
 * query is widened by a day.
 */
package dagr

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.headers.{BasicHttpCredentials, RawHeader}
import org.apache.pekko.stream.scaladsl.Source
import com.typesafe.config.Config
import HttpResponseParser.toJsObjectUnmarshaller
import DataParserUtils._
import org.slf4j.LoggerFactory
import spray.json.{JsArray, JsValue}

import scala.util.control.NonFatal
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.{Instant, LocalDateTime}
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.util.matching.Regex

/**
  * To get data updates from external DB via REST service
  */
class DataFromVdeavk(override val config: Config, view_name: String, apiParvaldnieks: ApiParvaldnieks)
                    (implicit system: ActorSystem, ec: ExecutionContext)
  extends ConnectorData {

  private val logger = LoggerFactory.getLogger("DataFromVdeavk")
  private val loggerTracking = LoggerFactory.getLogger("Tracking[Vdeavk]")

  /**
   * Set only after a day's page has been fetched and unpacked, so a failed request leaves the
   * previously cached day in place.
   */
  private val cachedLastStartLdtOpt: AtomicReference[Option[LocalDateTime]] = new AtomicReference(None)

  /**
   * Built on first use; the Basic credentials are sent under a configurable header name.
   */
  lazy val extraHeaders = List(
    RawHeader(
      config.getString("remote.api-parvaldnieks.changes.extraHeader.name"),
      BasicHttpCredentials(
        config.getString("remote.api-parvaldnieks.changes.extraHeader.basic.username"),
        config.getString("remote.api-parvaldnieks.changes.extraHeader.basic.password")
      ).toString()
    )
  )
  /**
   * The scope is URL-encoded once and reused for every token request.
   */
  lazy private val withScope = List(("scope", URLEncoder.encode(config.getString("remote.api-parvaldnieks.changes.scope"), StandardCharsets.UTF_8)))

  private val configLastChangedAt = config.getString("remote.api-parvaldnieks.changes.params.last_changed_at")
  /**
   * Each configured string is compiled once into a regex and handed to the record parser.
   */
  private val changesValidationPatterns: List[Regex] = config.getStringList("remote.api-parvaldnieks.changes.entity_validation_patterns").asScala.toList.map { new Regex(_) }
  private val replaceEntityNrInTrackingLogWithHash: Boolean = config.getBoolean("remote.api-parvaldnieks.replaceEntityNrInTrackingLogWithHash")
  /**
   * True only when the optional setting exists, parses to a non-null instant, and that instant is
   * still in the future; a missing path or a past cutoff gives false.
   */
  private val forceLastChangedAtOnStartup: Boolean =
    Option("remote.api-parvaldnieks.changes.force_last_changed_at_on_startup_before")
      .filter(config.hasPath)
      .map(config.getString)
      .exists(d => Option(DataParserUtils.parseDateTimeAsInstant(d)).exists(Instant.now().isBefore))

  private val renderer = new Renderer(config)

  override def syncType: SyncType = SyncTypeDiffAndTimestamps

  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = Future {
    val (startLtd, doubleCheckCase) = DataParserUtils.determineVdeavkStart(cachedLastStartLdtOpt.get(), ts.map(_.timestamp), configLastChangedAt, schedulerInfo, forceLastChangedAtOnStartup)
    // A null doubleCheckCase marks an ordinary run and is logged at debug; any value is also
    // passed on in SourceInfo.
    doubleCheckCase match {
      case null => logger.debug(s"Start date: $startLtd")
      case dC => logger.info(s"Double check: is $dC; start date: $startLtd")
    }
    // The stream's materialized value is replaced by a completion callback that ignores its
    // result.
    Some(
      SourceInfo(null, doubleCheckCase),
      Source.unfoldAsync(startLtd)(sLtd => {
        // Unfolding stops once the current day is later than now; for example, a start two days
        // back yields requests for start, start+1 and start+2 days, then stops at start+3.
        LocalDateTime.now.isBefore(sLtd) match {
          case true => Future.successful(None)
          case false =>
            /* on the first scheduler run without a cached start, the query begins one day earlier */
            val minusDays = if (schedulerInfo.count == 1 && cachedLastStartLdtOpt.get().isEmpty) 1 else 0
            // Because the cache is set after the first page, only that first page of a first run
            // is widened; later pages in the same stream query a single day.
            val params: Map[String, String] = Map(
                "startDate" -> DataParserUtils.DATE_FORMAT_LV.format(sLtd.minusDays(minusDays)),
                "endDate" -> DataParserUtils.DATE_FORMAT_LV.format(sLtd),
              )
            logger.info(s"Scheduler counter: ${schedulerInfo.count}; startDate: ${params.getOrElse("startDate", "?")}; endDate: ${params.getOrElse("endDate", "?")}")

            // A fresh id per page ties the request, tracking and error log lines together.
            val getPageDataUuid = UUID.randomUUID()
            apiParvaldnieks.getToken(withScope).flatMap(token => {
              apiParvaldnieks
                .getData(token, params, withTransactionId = true, extraHeaders = extraHeaders, getDataUuid = getPageDataUuid)
                .map(jsObj => (jsObj.fields.get("queryResults"), jsObj.compactPrint))
                .map {
                  // Throwing fails this page's future and with it the whole stream, and the cached
                  // day is not advanced.
                  case (None, dataRetrieved) => throw new Exception(s"[$getPageDataUuid] No queryResults array in retrieved result. Data retrieved: $dataRetrieved")
                  case (Some(JsArray(queryResults)), dataRetrieved) =>
                    queryResults.nonEmpty match {
                      // Tracking logs each entity's perPersKods, or a placeholder when it can't be
                      // read, optionally replaced by its hash.
                      case true => loggerTracking.info(queryResults.map(e => try {
                          getStrFromJsValue(e.asJsObject.fields, "perPersKods")
                        } catch {
                          case NonFatal(_) => "<parse err>"
                        }).map(entityNr => replaceEntityNrInTrackingLogWithHash match {
                          case true => apiParvaldnieks.entityNrHash(entityNr)
                          case false => entityNr
                        }).mkString(s"[$getPageDataUuid] pageData records [${queryResults.size}]: ", ",", ""))
                      case false => loggerTracking.info(s"[$getPageDataUuid] no pageData records")
                    }
                    // Each entity is paired with the day it was fetched for, which the parser
                    // receives downstream.
                    queryResults.map(el => (sLtd, el)).iterator
                  case (Some(_), dataRetrieved) => throw new Exception(s"[$getPageDataUuid] QueryResults is not array in retrieved result. Data retrieved: $dataRetrieved")
                }
                .map(records => {
                  cachedLastStartLdtOpt.set(Some(sLtd))
                  // The next state is the following day; this page's iterator is emitted and
                  // flattened in order.
                  Some((sLtd.plusDays(1), records))
                })
            })
        }
      }).flatMapConcat(records => Source.fromIterator[(LocalDateTime, JsValue)] (() => records))
        .mapAsync(3)({ case (sLtd, entity) =>
          // Up to three entities are handled at once with their order kept; parse warnings are
          // logged, and records with a null key are dropped just after.
          val (record, logMsgOpt) = DataParserUtils.parseVdeavkRecord(entity, sLtd, replaceEntityNrInTrackingLogWithHash, changesValidationPatterns, renderer)
          logMsgOpt.foreach(logger.warn)
          Future.successful(record)
        })
        .filter(_.key != null)
        .mapMaterializedValue(_ => (tryDone: Try[Any]) => {})
    )
  }

}
