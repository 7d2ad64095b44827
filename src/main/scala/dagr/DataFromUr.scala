/*
 * Builds the stream of changed entity records for one `datasource_type`, choosing the key and
 * timestamp extraction rules once, at construction. `source` first offers leftover codes from
 * `codes-to-refresh.txt`, where the reading position is persisted in a `.next-row` sibling file.
 * Otherwise it pages through the changes service, starting from a stored or configured
 * last-changed timestamp. Either stream then passes through `entityLoaderFlow`, which checks each
 * code against the validation patterns and fetches the full entity JSON with one retried request
 * per code. A successful stream completion sets `had_success`, and later calls read that flag to
 * decide whether the stored timestamp may be trusted over the forced startup date.
 */
package dagr

import com.typesafe.config.Config
import dagr.Connector.datasource_type
import spray.json.*

import java.nio.file.{FileSystems, Path}
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.{Instant, LocalDateTime, OffsetDateTime, ZoneId, ZonedDateTime}
import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import org.apache.pekko
import pekko.NotUsed
import pekko.actor.ActorSystem
import pekko.http.scaladsl.model.Uri.Query
import pekko.http.scaladsl.unmarshalling.FromEntityUnmarshaller
import pekko.stream.OverflowStrategy
import pekko.stream.scaladsl.{Flow, Keep, Sink, Source}
import org.slf4j.{Logger, LoggerFactory}

import java.util.UUID
import scala.collection.immutable.VectorMap
import scala.util.Try
import scala.util.control.NonFatal
import scala.util.matching.Regex

// Data class for entity key, last_changed field, and transition functions
case class ExtractBaseValues(entityKeyFieldName: String,
                             getEntityNr: Map[String, JsValue] => String,
                             getLastChangedAt: Map[String, JsValue] => String,
                             entityWithKey: (JsObject, String) => JsObject = {(entity, entityNr) => entity},
                             entityKeyFieldType: String = "string")

/**
 * Instances keep mutable state only in `had_success`, so the start point of each changes-service
 * run depends on whether an earlier stream from this same instance completed successfully.
 */
class DataFromUr(override val config: Config, view_name: String, apiParvaldnieks: ApiParvaldnieks)(implicit system: ActorSystem, ec: ExecutionContext)
  extends ConnectorData {
  /**
   * Used when a codes-file timestamp has no offset: it is read as local time in this zone, then
   * converted to an instant.
   */
  val zoneId: ZoneId = ZoneId.of(config.getString("data.timezone"))
  
  private val logger: Logger = LoggerFactory.getLogger(s"DataFromUr[${Connector.datasource_type}]") 
  private val loggerTracking: Logger = LoggerFactory.getLogger(s"Tracking[${Connector.datasource_type}]")

  /**
   * Chosen from `Connector.datasource_type` when the instance is built. For example, "urLe" keys
   * each change by `registrationNumber` and dates it by `lastModifiedAt`.
   */
  private val valueExtractor = Connector.datasource_type match {
    case "urSpousalPropertyRelation" => ExtractBaseValues(
      entityKeyFieldName = "id",
      entityKeyFieldType = "int",
      getEntityNr = DataParserUtils.getStrFromJsValue(_, "id"),
      getLastChangedAt = DataParserUtils.getStrFromJsValue(_, "lastModifiedAt")
    )
    case "urForeignLe" => ExtractBaseValues(
      entityKeyFieldName = "externalObjectNumber",
      getEntityNr = DataParserUtils.getStrFromJsValue(_, "externalObjectNumber"),
      getLastChangedAt = DataParserUtils.getStrFromJsValue(_, "lastModifiedAt")
    )
    // The key is `latvianIdentityNumber` when present and not null, else
    // `foreignerSystemAssignedNumber`. `entityWithKey` puts `identityNumber` in front of the
    // entity's fields, but an `identityNumber` already in the entity overrides the value because
    // it is added later.
    case "urNpLe" => ExtractBaseValues(
      entityKeyFieldName = "identityNumber",
      getEntityNr = (fields: Map[String, JsValue]) => DataParserUtils.getStrFromJsValueOpt(fields, "latvianIdentityNumber")
        .filter(_ != null)
        .getOrElse(DataParserUtils.getStrFromJsValue(fields, "foreignerSystemAssignedNumber")),
      getLastChangedAt = DataParserUtils.getStrFromJsValue(_, "lastRegisteredAt"),
      entityWithKey = (entity, entityNr) => if (entity == null) null else entity.copy(VectorMap("identityNumber" -> (JsString(entityNr): JsValue)) ++ entity.fields)
    )
    // The code comes from `proceedingId`, while `entityKeyFieldName` "id" is the name used in
    // error placeholder objects.
    case "urInsolvencyProceeding" => ExtractBaseValues(
      entityKeyFieldName = "id",
      entityKeyFieldType = "int",
      getEntityNr = DataParserUtils.getStrFromJsValue(_, "proceedingId"),
      getLastChangedAt = DataParserUtils.getStrFromJsValue(_, "entryLastModifiedAt")
    )
    case "urLe" => ExtractBaseValues(
      entityKeyFieldName = "registrationNumber",
      getEntityNr = DataParserUtils.getStrFromJsValue(_, "registrationNumber"),
      getLastChangedAt = DataParserUtils.getStrFromJsValue(_, "lastModifiedAt")
    )
    case "urInsolvencyPractitioner" => ExtractBaseValues(
      entityKeyFieldName = "id",
      entityKeyFieldType = "int",
      getEntityNr = DataParserUtils.getStrFromJsValue(_, "id"),
      getLastChangedAt = DataParserUtils.getStrFromJsValue(_, "lastModifiedAt")
    )
    // The code is read from `pledgeNumber`, but error placeholder objects store it under "number".
    case "urCommercialPledge" => ExtractBaseValues(
      entityKeyFieldName = "number",
      getEntityNr = DataParserUtils.getStrFromJsValue(_, "pledgeNumber"),
      getLastChangedAt = DataParserUtils.getStrFromJsValue(_, "lastModifiedAt")
    )
    case "urMassMedium" => ExtractBaseValues(
      entityKeyFieldName = "registrationNumber",
      getEntityNr = DataParserUtils.getStrFromJsValue(_, "registrationNumber"),
      getLastChangedAt = DataParserUtils.getStrFromJsValue(_, "lastModifiedAt")
    )
    // An unknown type makes the constructor throw, so no instance exists for it.
    case _ => throw Exception(s"Unsupported usage for DataFromUr for datasource_type $datasource_type")
  }
  
  private val maxPageSize: Int = config.getInt("remote.api-parvaldnieks.changes.params.size")
  private val configLastChangedAt: String = config.getString("remote.api-parvaldnieks.changes.params.last_changed_at")
  private val configInitialPageNr: Int = config.getInt("remote.api-parvaldnieks.changes.params.page")
  private val changesValidationPatterns: List[String] = config.getStringList("remote.api-parvaldnieks.changes.entity_validation_patterns").asScala.toList
  /**
   * Name of the array inside `_embedded` that holds the change records of a page.
   */
  private val entityKeyNameInResponse: String = config.getString("remote.api-parvaldnieks.changes.entity_key_name_in_respone")
  private val resolveEntityUrl: String = config.getString("remote.api-parvaldnieks.resolve_entity_url")
  private val replaceEntityNrInTrackingLogWithHash: Boolean = config.getBoolean("remote.api-parvaldnieks.replaceEntityNrInTrackingLogWithHash")
  /**
   * When true, an entity request that fails yields an error placeholder object instead of being
   * retried.
   */
  private val ignoreErrorsOnEntityResolve: Boolean = config.getBoolean("remote.api-parvaldnieks.ur.ignoreErrorsOnEntityResolve")

  // One less than 'pekko.http.host-connection-pool.max-open-requests', but at least 2
  private val requestParallelism = math.max(2, config.getInt("pekko.http.host-connection-pool.max-open-requests") - 1)

  // Interval between repeated request attempts until a result is received
  private val retryAfter: FiniteDuration = 120.seconds 
  
  // Used in sourceFromCodesFile and entityLoaderFlow
  private val validationRegexPatterns: List[Regex] = changesValidationPatterns.map(new Regex(_))
  
  /**
   * Holds the parsed instant together with the raw config string. It is None when the key is
   * absent or the parse gives null.
   */
  private val optChangeTypeNewTill: Option[(Instant, String)] = Option("remote.api-parvaldnieks.changes.change_type_NEW_till")
    .filter(config.hasPath).map(config.getString)
    .map(s => (DataParserUtils.parseDateTimeAsInstant(s), s))
    .filterNot(_._1 == null)
  
  /**
   * True only while the current time is before the configured date, and then only until a run from
   * this instance succeeds.
   */
  private val forceLastChangedAtOnStartup: Boolean = // default is false
    Option("remote.api-parvaldnieks.changes.force_last_changed_at_on_startup_before")
    .filter(config.hasPath).map(config.getString)
    .exists(d => Option(DataParserUtils.parseDateTimeAsInstant(d)).exists(Instant.now().isBefore)) 
  
  /**
   * Written from the stream completion callback and read when the next source is built, hence
   * volatile.
   */
  @volatile private var had_success: Boolean = false
  
  val workingDir: String = config.getString("input-files")
  private def codesFile: Path = FileSystems.getDefault.getPath(workingDir, "codes-to-refresh.txt")
  /**
   * For example, the default codes file gets the position file `codes-to-refresh.txt.next-row` in
   * the same directory.
   */
  private def nextRowFile: Path = codesFile.resolveSibling(codesFile.getFileName.toString + ".next-row")
  lazy private val positionPersister: NextRownumPersistence = new NextRownumPersistence(nextRowFile.toFile, logger)

  override def syncType: SyncType = SyncTypeDiffAndTimestamps
  
  /**
   * Returns the instant one second earlier as an ISO string, for example "T10:00:00Z" becomes
   * "T09:59:59Z". Unparsable input gives an empty string.
   */
  def minusOneSecond(lastChangedAt: String):String =
    Option(DataParserUtils.parseDateTimeAsInstant(lastChangedAt)).map(_.minus(1, ChronoUnit.SECONDS).toString).getOrElse("")

  // At first check if file 'codes-to-refresh.txt' exists with non-processed codes, and process them if yes
  def sourceFromCodesFile: Option[(SourceInfo, Source[Record, Try[?] => Unit])] = CodesFromFile.source(logger, codesFile, nextRowFile, positionPersister)
    .map { case (name, source) => 
      // Only records whose key matches a validation pattern and that carry a timestamp are
      // normalised. All others pass through unchanged.
      name -> source.map { record =>
        if (validationRegexPatterns.exists(_.matches(record.key)) && record.timestamp != null) {
          // An offset timestamp is parsed directly. Otherwise it is read as a local date-time in
          // `zoneId`. Either result is printed as a UTC "Z" instant, and text that neither parser
          // accepts throws inside this map.
          val ts = Try(OffsetDateTime.parse(record.timestamp)).toOption
            .orElse(Option(ZonedDateTime.of(LocalDateTime.parse(record.timestamp), zoneId).toOffsetDateTime)).map(_.format(DateTimeFormatter.ISO_INSTANT)).get
          record.copy(timestamp = ts)
        } else record
      }}
  
  /**
   * The start point is picked here. Without a stored timestamp, or while the forced startup date
   * is in effect, the configured page and date are used. On a double-check run (next run a month,
   * week or day ahead), paging restarts at page 0 one unit before this run, and the case name is
   * passed on in `SourceInfo`. Otherwise paging starts at page 0, one second before the stored
   * timestamp.
   */
  def sourceFromChangesService(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): (SourceInfo, Source[Record, Try[?] => Unit]) = {
    val (initialPageNr, lastChangedAt, doubleCheckCase) = ts.map(_.timestamp)
      .filter(_ => had_success || !forceLastChangedAtOnStartup)
      .map { ts =>
      DataParserUtils.schedulerNextRunCase(schedulerInfo) match {
        case dc @ "nextMonth" =>
          logger.info("Double check: is nextMonth")
          (0, DataParserUtils.minusOneTimeUnit(schedulerInfo.thisRun, "month"), dc)
        case dc @ "nextWeek" =>
          logger.info("Double check: is nextWeek")
          (0, DataParserUtils.minusOneTimeUnit(schedulerInfo.thisRun, "week"), dc)
        case dc @ "nextDay" =>
          logger.info("Double check: is nextDay")
          (0, DataParserUtils.minusOneTimeUnit(schedulerInfo.thisRun, "day"), dc)
        case _ => (0, minusOneSecond(ts), null) 
      }}.getOrElse((configInitialPageNr, configLastChangedAt, null))
    
    // True only when the start date parses and lies before the configured till date. Each page
    // request then adds `changeType=NEW`.
    val withChangeTypeAsNew = optChangeTypeNewTill.exists { (withNewParameterTillDate, _) =>
      Option(DataParserUtils.parseDateTimeAsInstant(lastChangedAt)).exists { lca =>
        logger.debug(s"withNewParameterTillDate: $withNewParameterTillDate; lastChangedAt: $lastChangedAt; " +
          s"lca.isBefore(tillDate): ${lca.isBefore(withNewParameterTillDate)}")
        lca.isBefore(withNewParameterTillDate)
      }
    }
    logger.info(s"Had success: $had_success, total runs: ${schedulerInfo.count - 1}, lastChangedAt: $lastChangedAt, initialPageNr: $initialPageNr, withChangeTypeAsNew: $withChangeTypeAsNew")

    val lca = Option(lastChangedAt)
    // Only a null start date stops here. The empty string that `minusOneSecond` returns for
    // unparsable input still passes.
    if (lca.isEmpty) sys.error("Nav uzdots pēdējais izmaiņu datums. Kļūda!")

    // The unfold state is the page number: each step fetches one page, emits that page's record
    // list and moves on to the next page number.
    SourceInfo(s"izmaiņu ielāde kopš $lastChangedAt", doubleCheckCase) ->
      Source.unfoldAsync(initialPageNr) { (pageNumber: Int) =>
        val baseParams = Map(
          "lastChangedAt" -> lca.get,
          "order" -> "ASC",
          "size" -> maxPageSize.toString,
          "page" -> pageNumber.toString
        )
        val params = baseParams ++ (if (withChangeTypeAsNew) Map("changeType" -> "NEW") else Map.empty[String, String])
        // One id per page, so the request, tracking and error logs of one page can be matched up.
        val getPageDataUuid = UUID.randomUUID()
        implicit val unmarshaller: FromEntityUnmarshaller[JsObject] = HttpResponseParser.toJsObjectUnmarshaller
        // The tick stream retries the page request every retryAfter (120 s) until one attempt
        // succeeds. A failed attempt (token or page) yields None and is filtered out, and Sink.head
        // takes the first real page. A page therefore never fails the stream, but it can wait
        // forever.
        Source.tick(Duration.Zero, retryAfter, NotUsed).mapAsync(1) { _ =>
            (for {
              token <- apiParvaldnieks.getToken()
              res: JsObject <- apiParvaldnieks.getData(token, params, getDataUuid = getPageDataUuid)
            } yield Option(res))
                .recover { case NonFatal(ex) =>
                  logger.warn(s"Kļūda, saņemot kodus: ${ex.getMessage}", ex)
                  None
                }
          }
          .filter(_.nonEmpty).map(_.get)
          .runWith(Sink.head)
          .flatMap { pageData =>
            Future {
              logger.trace(pageData.compactPrint)
              // The result pairs whether `_embedded` is present with the optional total page
              // count. A page without `totalPages` fails the stream through `sys.error`.
              DataParserUtils.hasEmbeddedWithTotalPages(pageData.fields) match {
                case (true, Some(pageCount)) =>
                  // If the value under the configured name is not an array, the page counts as
                  // having no records.
                  pageData.fields.getOrElse("_embedded", JsNull).asJsObject.fields.getOrElse(entityKeyNameInResponse, JsNull) match {
                  case JsArray(records) =>
                    // Logs every key on the page, hashed when configured. A record whose key
                    // cannot be read appears as "<parse err>" instead of stopping the log line.
                    loggerTracking.info(records.map(entity => try { valueExtractor.getEntityNr(entity.asJsObject.fields) } catch { case NonFatal(e) => "<parse err>" })
                      .map(entityNr => if (replaceEntityNrInTrackingLogWithHash) apiParvaldnieks.entityNrHash(entityNr) else entityNr)
                      .mkString(s"[$getPageDataUuid] pageData records[${records.size}]: ", ",", ""))
                    
                    (pageCount,
                      records.lastOption.map(record => 
                        valueExtractor.getLastChangedAt(record.asJsObject.fields)
                      ),
                      records)
                  case _ => (pageCount, None, Nil)
                }
                case (true, None) =>
                  logger.error(pageData.compactPrint)
                  sys.error(s"[$getPageDataUuid] Saņemtais JSON objects nesatur 'page' -> 'totalPages' datus.")
                case (false, None) =>
                  logger.error(pageData.compactPrint)
                  sys.error(s"[$getPageDataUuid] Saņemtais JSON objects nesatur ne 'page' -> 'totalPages', ne '_embedded' datus.")
                case (false, Some(pageCount)) =>
                  logger.info(s"[$getPageDataUuid] Saņemtais JSON objects nesatur '_embedded' datus. pageCount: " + pageCount)
                  (pageCount, None, Nil)
              }
            }.map { (pageCount, _, records) =>
              logger.debug(s"[$getPageDataUuid] Received page $pageNumber/$pageCount${if (withChangeTypeAsNew) " with changeType=NEW" else ""}, start date: ${lca.get}")
              // next page number if there are more pages to process
              if (pageNumber < pageCount || records.nonEmpty) {
                
                // Paging goes on while the page number is below the page count or the page still
                // had records. With pages numbered from 0 and a page count of 3, page 3 returning
                // nothing ends the stream.
                Some(pageNumber + 1, records)
              } else {
                None
              }
            }
          }
      }
      .buffer(3, OverflowStrategy.backpressure)
      .flatMapConcat(records => Source.fromIterator(() => records.iterator)) // flatten the page records to individual elements one by one
      .map { e =>
        // Each emitted element is one raw change record from a page.
        val fields = e.asJsObject.fields
        val entityNr: String = // entity code
          // A key that cannot be read becomes null, and `entityLoaderFlow` later drops such
          // records.
          try { valueExtractor.getEntityNr(fields) } catch { case NonFatal(ex) => logger.error(s"Kļūda, interpretējot kodu: ${ex.getMessage}. Koda ieraksts: " + e.compactPrint); null }
        val entityLastChangedAt: String =
          try { valueExtractor.getLastChangedAt(fields) } catch { case NonFatal(ex) => logger.error(s"Kļūda, interpretējot izmaiņu laiku: ${ex.getMessage}. Koda ieraksts: " + e.compactPrint); null }
        // A record without a change time is replaced by an all-null record, which the null-key
        // filter in `entityLoaderFlow` removes.
        if (entityLastChangedAt != null) {
          Record(entityNr, entityLastChangedAt, null)
        } else {
          logger.warn(s"Skipping! Value of lastModifiedAt for entity code '$entityNr' is null")
          Record(null, null, null)
        }
      }
      .mapMaterializedValue(_ => ({
        // Only successful completion sets the flag, so after a failed run the forced startup date
        // still applies.
        case scala.util.Success(v) => had_success = true
        case scala.util.Failure(_) =>
      }: Try[?] => Unit))
  }

  /**
   * Resolves entity codes to their data, with at most `requestParallelism' requests at a time (one request per code).
   *
   * (The response for one entity code is a JsObject (parsed JSON object {}), which is converted and returned
   * in 'value' field as JSON String.)
   *
   * Value of `requestParallelism' is derived from application parameter
   * 'pekko.http.host-connection-pool.max-open-requests'
   */
  def entityLoaderFlow: Flow[Record, Record, NotUsed] = {
    // Codes that are null or match no validation pattern become all-null records, which the next
    // filter discards.
    Flow[Record].map { record =>
      if (record.key == null || !validationRegexPatterns.exists(_.matches(record.key))) {
        val eNrEncoded = if (replaceEntityNrInTrackingLogWithHash) apiParvaldnieks.entityNrHash(record.key) else record.key
        logger.warn(s"Skipping! Entity code '$eNrEncoded' does not match pattern $validationRegexPatterns")
        Record(null, null, null)
      } else {
        record
      }
    }
    .filter(_.key != null)
    .mapAsync(requestParallelism) { record =>
      // `mapAsync` emits results in input order, even though up to `requestParallelism` lookups
      // run at once. With max-open-requests 32 that is 31 lookups, and with 2 it is still 2.
      val entityNr = record.key
      val eNrEncoded = if (replaceEntityNrInTrackingLogWithHash) apiParvaldnieks.entityNrHash(entityNr) else entityNr
      val getEntityDataUuid = UUID.randomUUID()
      implicit val unmarshaller: FromEntityUnmarshaller[JsObject] = HttpResponseParser.toJsObjectUnmarshaller
      // Retries the same lookup every `retryAfter` until an attempt produces a value. `Sink.head`
      // then takes the first one and stops the ticks.
      Source.tick(Duration.Zero, retryAfter, NotUsed).mapAsync(1) { _ =>
        (for {
          token <- apiParvaldnieks.getToken()
          res <- {
            val urlParts = resolveEntityUrl.replace("***entityNr***", entityNr).split("\\?")
            // The tracking URL carries the hashed code when hashing is enabled, so the real code
            // does not reach the tracking log.
            val debugUriOpt = if (replaceEntityNrInTrackingLogWithHash)
              Some(resolveEntityUrl.replace("***entityNr***", eNrEncoded)) else Some(resolveEntityUrl.replace("***entityNr***", entityNr))
            debugUriOpt.foreach(trackingUri => loggerTracking.info(s"[$getEntityDataUuid] req url: $trackingUri"))
            apiParvaldnieks.getData[JsObject](token, dataRequestUrl = urlParts(0),
                params = if (urlParts.size == 2) Query(urlParts(1)).toList.toMap else Map(),
                getDataUuid = getEntityDataUuid, debugUriOpt = debugUriOpt
              )
          }
        } yield res: JsValue)
              // A failed token fetch comes here too, as an attempt to retry.
              .recover { case NonFatal(ex) =>
                // There are three outcomes. An error placeholder object is returned when errors
                // are ignored. `JsNull` is returned for ENTITY_NOT_FOUND, which ends the retries
                // and later drops the record. A plain null becomes None, which is filtered out, so
                // the next tick retries.
                if (ignoreErrorsOnEntityResolve) {
                  logger.warn(s"[$getEntityDataUuid] Kļūda, saņemot vai apstrādājot ierakstu ar kodu '$eNrEncoded', datu vietā tiks saglabāts kļūdas apraksts: ${ex.getMessage}", ex)
                  JsObject(Map(
                    if (valueExtractor.entityKeyFieldType == "int") valueExtractor.entityKeyFieldName -> JsNumber(entityNr.toInt)
                    else valueExtractor.entityKeyFieldName -> JsString(entityNr),
                    "error" -> JsString(ex.getMessage),
                    "syncWithApiParvaldnieksDateTime" -> JsString(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME))
                  ))
                }
                else if (ex.getMessage.contains("{\"error\":{\"code\":\"ENTITY_NOT_FOUND\"")) {
                  logger.warn(s"[$getEntityDataUuid] Kļūda, saņemot vai apstrādājot ierakstu ar kodu '$eNrEncoded': ${ex.getMessage}", ex)
                  JsNull
                }
                else {
                  logger.warn(s"[$getEntityDataUuid] Kļūda, saņemot vai apstrādājot ierakstu ar kodu '$eNrEncoded': ${ex.getMessage}", ex)
                  null
                }
              }.map(Option(_))
        }.filter(_.nonEmpty).map { jsObjOpt =>
          // Safe to unwrap because the filter above removes None.
          val jsObj = jsObjOpt.get
          logger.debug(s"[$getEntityDataUuid] received and prepared data for '$eNrEncoded' before hash calculation: " + jsObj.compactPrint)
          jsObj
        }
        .runWith(Sink.head)
        .map { entity =>
          // `JsNull` (entity not found) leaves the value null, so the record is filtered out
          // below. Any other object, error placeholders included, passes through `entityWithKey`
          // and is stored as compact JSON.
          record.copy(value = Option(entity).filter(_ != JsNull).map(entity => valueExtractor.entityWithKey(entity.asJsObject, entityNr).compactPrint).orNull)
        }
    }
    .filter(_.value != null)
  }

  /**
   * The codes file takes priority over the changes service. `Keep.left` keeps the source's
   * completion callback as the materialized value. An exception while building the changes source,
   * such as a missing start date, fails the returned Future.
   */
  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[?] => Unit])]] =
    Future {
      sourceFromCodesFile.orElse(Some(sourceFromChangesService(ts, schedulerInfo)))
        .map { case (sourceName, source) => (sourceName, source.viaMat(entityLoaderFlow)(Keep.left)) }
    }
}
