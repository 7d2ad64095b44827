/*
 * Streams paged change records from the CSDD API query "Qry_izsniegtas_apliecibas" as Pekko
 * Records. source() first gets a session id, building view metadata once if needed. That metadata
 * is the remote dataset structure fetched with an STS token, or the local querease if that fails,
 * and it is cached in viewMeta. On the first scheduler run it asks for the response schema and
 * checks its fields against the view definition. If the check passes, sourceFromCsdd unfolds pages
 * from a start time, and the session is deleted when the stream terminates. When the out-of-order
 * flag is raised or validation fails, no source is returned.
 */
package dagr

import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDateTime, ZoneId}
import java.util.concurrent.atomic.AtomicReference

import com.typesafe.config.Config
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.apache.pekko.stream.OverflowStrategy
import org.mojoz.metadata.ViewDef
import org.mojoz.querease.Querease
import org.slf4j.LoggerFactory

import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

class DataFromCsdd(override val config: Config,
                   stsClient: SecurityTokenServiceClient,
                   http: HttpClient,
                   csddApi: CsddApi,
                   querease: ConnectorQuerease,
                   view_name: String)(
  implicit system: ActorSystem, ec: ExecutionContext) extends ConnectorData {

  /**
   * Keeps the view definition, renderer and querease together so that all three come from the same
   * structure, remote or local.
   */
  private case class ViewMeta(viewDef: ViewDef, renderer: Renderer, qe: Querease)
  private val logger = LoggerFactory.getLogger("dagr.DataFromCsdd")
  /**
   * Delay between repeated requests for the same page after a failed attempt.
   */
  private val retryAfter = 120.seconds
  override def syncType: SyncType = SyncTypeDiffAndTimestamps
  private val cachedLastStartLdtOpt = new AtomicReference(Option.empty[LocalDateTime])
  /**
   * Holds null until setupViewMeta succeeds. The stream code reads it with get and assumes it is
   * already set.
   */
  private val viewMeta = new AtomicReference[ViewMeta]
  private val target_server_uri = config.getString("target_server_uri")
  private val configLastChangedAt = config.getString("remote.csdd.last_changed_at")
  /**
   * True only when the key exists and its value parses to an instant still in the future. If the
   * parser returns null, Option turns that into false.
   */
  private val forceLastChangedAtOnStartup = Option("remote.csdd.force_last_changed_at_on_startup_before")
    .filter(config.hasPath).map(config.getString)
    .exists(d => Option(DataParserUtils.parseDateTimeAsInstant(d)).exists(Instant.now.isBefore))
  /**
   * The seconds part is optional, so row timestamps written as "T10:15" and "T10:15:30" both
   * parse.
   */
  private val recordsDateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm[:ss]")
  /**
   * Returns a description plus a lazy stream. Nothing is requested until the stream is run.
   */
  def sourceFromCsdd(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo, csddSessionId: String) = {
    // Uses the queue's last timestamp unless this is the first run and the force flag is set.
    // Otherwise it uses the configured value. The string is read as an instant and turned into UTC
    // local time.
    val startLtd: LocalDateTime = Option(
      ts.map{t =>
        logger.debug("Retrieved queue last timestamp: " + t.timestamp)
        (t.timestamp, false)
      }.filterNot(_ => schedulerInfo.count == 1 && forceLastChangedAtOnStartup).getOrElse{
        logger.debug("Initiate with configLastChangedAt: " + configLastChangedAt)
        (configLastChangedAt, true)
      }
    ).map {case t => DataParserUtils.parseDateTimeAsInstant(t._1).atZone(ZoneId.of("UTC")).toLocalDateTime}.getOrElse(sys.error("Couldn't determine start time"))

    // The count includes the current run, hence the minus one.
    logger.info("Total runs: " + (schedulerInfo.count - 1) + ", startLtd: " + startLtd)

    val info = SourceInfo(
      "izmaiņu ielāde kopš " + startLtd,
      null
    )

    // The unfold state is (page number, known total). It starts at page 1 with the total unknown
    // and ends when a step yields None.
    val source: Source[Record, Try[_] => Unit] = Source
      .unfoldAsync[(Int, Option[Int]), Seq[Record]]((1, None)){(pageNumber, totalOpt) =>
        // Every page sends the same start time, formatted with seconds, and changes only the page
        // number.
        val params = Map(
          "pd_datums_no" -> DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(startLtd),
          "lapa" -> pageNumber)
        // Tags the log lines for this page. The same id is reused across every retry of the page.
        val getPageDataUuid = java.util.UUID.randomUUID
        (if (totalOpt.isEmpty || pageNumber <= totalOpt.get)
          // repeat the page request every retryAfter until a response arrives
          Source
            .tick(Duration.Zero, retryAfter, NotUsed)
            .mapAsync(1) { _ =>
              // A failed request is logged and becomes null, then None, and is filtered out. The
              // next tick retries after retryAfter. Sink.head takes the first success and stops
              // the ticking; the first tick fires immediately.
              csddApi
                .doRequest(
                  CsddRequestData(
                    "Qry_izsniegtas_apliecibas",
                    csddSessionId,
                    params,
                    Map()
                  ),
                  Some(getPageDataUuid)
                )(viewMeta.get.qe)
                .recover {
                  case x: Throwable =>
                    logger.warn("Kļūda, saņemot datus: " + x.getMessage, x)
                    null
                }
                .map(Option(_))
            }
            .filter(_.nonEmpty)
            .map(_.get)
            .runWith(Sink.head)
        else Future.successful(csddApi.CsddData(None, totalOpt, Nil)))
          .flatMap { pageData =>
            (if (totalOpt.isEmpty || pageNumber <= totalOpt.get)
              Future {
                // Each row is made view-compatible, then its pd_datums is reformatted to an ISO
                // instant for the record timestamp. For example, "T10:15" read as UTC becomes
                // "T10:15:00Z".
                pageData.data.map{m => {
                  val compatible = viewMeta.get.qe.toCompatibleMap(m, viewMeta.get.viewDef)
                  val pdDatums = Try(LocalDateTime
                    .parse(compatible.get("pd_datums").map(String.valueOf).get, recordsDateTimeFormat)
                    .atZone(ZoneId.of("UTC"))
                    .format(DateTimeFormatter.ISO_INSTANT)) match {
                    case Success(d) => d
                    // Rethrowing fails the page future and so fails the stream. A missing
                    // pd_datums also ends up here, because the get throws inside the Try.
                    case Failure(e) =>
                      logger.error("couldn't parse dateTime '" + compatible.get("pd_datums") + "'", e)
                      throw e
                  }
                  viewMeta.get.renderer.buildRecord(compatible).copy(timestamp = pdDatums)
                }
                }
              }
            else
              Future.successful(Nil))
              .map{records =>
                // Throws if the response carries no total.
                val totalPages: Int = pageData.total.get
                // Paging continues past the total while pages keep returning rows. Example with
                // total 3: if page 3 has rows, page 4 is not requested and yields Nil, and 4 >= 3
                // with no rows ends the stream.
                if (
                  pageNumber >= totalPages &&
                    records.isEmpty
                ) {
                  logger.info(s"[$getPageDataUuid] no more pages, start date: " + startLtd)
                  None
                } else {
                  logger.info(s"[$getPageDataUuid] processing page " + pageNumber + "/" + totalPages + ", start date: " + startLtd)
                  Some(((pageNumber + 1, Some(totalPages)), records))
                }
              }
          }
      }
      .buffer(3, OverflowStrategy.backpressure)
      .flatMapConcat(records => Source.fromIterator(() => records.iterator))
      .mapMaterializedValue[Try[_] => Unit](_ => {
      // The completion callback ignores both outcomes.
      case Success(x) =>
      case Failure(x) =>
    })

    (info, source)
  }
  /**
   * Fetches a token first, then the remote structure for view_name with that token.
   */
  private def getRemoteDatasetStructure: Future[Option[String]] = {
    for {
      token <- stsClient.getToken
      remoteDatasetStructureOpt <- RemoteDatasetStructure.getRemoteDatasetStructure(http, token, target_server_uri, None, view_name)
    } yield remoteDatasetStructureOpt
  }
  /**
   * Walks properties → rowset → items → properties of the schema. Any cast failure gives "error
   * while parsing", and a missing key gives "couldn't parse". A field mismatch in either direction
   * throws with both difference sets, so the method only returns true or throws.
   */
  private def checkStructure(viewDef: ViewDef, responseSchema: Map[String, Any]) = {
    Try[Option[Map[String, Any]]](
      for {
        p <- responseSchema.get("properties")
        r <- p.asInstanceOf[Map[String,Any]].get("rowset")
        i <- r.asInstanceOf[Map[String,Any]].get("items")
        csddProperties <- i.asInstanceOf[Map[String,Any]].get("properties").map(_.asInstanceOf[Map[String,Any]])
      } yield csddProperties
    ).toOption.map {
      case Some(csddDataStr: Map[String, Any]) =>
        val fieldsNotInViewdef = csddDataStr.keySet.diff(viewDef.fields.map(_.name).toSet)
        val fieldsNotInCsddDataStructure = viewDef.fields.map(_.name).toSet.diff(csddDataStr.keySet)
        if (fieldsNotInViewdef.nonEmpty || fieldsNotInCsddDataStructure.nonEmpty)
          throw new Exception(
            "datu kopai '" + view_name +
              "' nesakrīt datu lauki ar 'Qry_izsniegtas_apliecibas' rezultāta datu struktūru. " +
              "fieldsNotInViewdef: " + fieldsNotInViewdef + "; " +
              "fieldsNotInCsddDataStructure " + fieldsNotInCsddDataStructure + " ")
        else fieldsNotInViewdef.isEmpty && fieldsNotInCsddDataStructure.isEmpty
      case None => throw new Exception("couldn't parse CSDD data structure")
    }.getOrElse(
      throw new Exception("error while parsing CSDD data structure")
    )
  }
  /**
   * Prefers the remote structure. The local querease is used when the remote one is absent, fails
   * to load, or lacks view_name. A found result is stored in viewMeta.
   */
  private def setupViewMeta(): Future[Option[ViewMeta]] = {
    getRemoteDatasetStructure.map {remoteDsStrOpt =>
      remoteDsStrOpt.flatMap {remoteDsStr =>
        logger.debug(
          view_name + " struktūra DAGR-ī\n" +
            "********************************\n" +
            remoteDsStr +
            "\n********************************")
        // Exceptions while building the remote querease become None, which sends control to the
        // local fallback.
        Try {
          val ditQe: ConnectorQuerease = new DataImportTaskQuerease(remoteDsStr)
          ditQe.viewDefOption(view_name).map {vDef =>
            logger.debug(
              "tiks izmantots datu kopas '" + view_name +
                "' datu struktūras apraksts no DAGR")
            ViewMeta(vDef, new Renderer(config, ditQe, view_name), ditQe)
          }
        }.toOption.filter(_.nonEmpty)
      }.getOrElse {
        logger.debug("fallback to view definition from conf metadata_file")
        querease.viewDefOption(view_name).map {vDef =>
          logger.debug(
            "tiks izmantots datu kopas '" + view_name +
              "' datu struktūras apraksts no conf 'metadata' definētās datnes")
          ViewMeta(vDef, new Renderer(config, querease, view_name), querease)
        }
      }
    }.map{m => m.map{vm => viewMeta.set(vm); vm}}
  }
  /**
   * Reuses cached metadata when present, otherwise builds it first. Without metadata the session
   * id is null.
   */
  private def getSessionIdF: Future[(String, Option[ViewMeta])] = {
    def getSessionF(vm: ViewMeta): Future[String] = Option(vm.qe).map(
      csddApi.getSession()(_)
    ).getOrElse(Future.successful(null))
    Option(viewMeta.get).map(vm => getSessionF(vm) map ((_, Option(vm)))).getOrElse(
      this.setupViewMeta().flatMap{
        case Some(vm) => getSessionF(vm) map ((_, Option(vm)))
        case None => Future.successful((null, None))
      }
    )
  }

  override def source(ts: Option[RemoteRecordTimestampInfo],
                      schedulerInfo: SchedulerInfo
                     ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    // Once the out-of-order flag is raised, no session is opened and no source is returned.
    if (csddApi.getOutOfOrder) {
      logger.warn("Out of order flag has been raised. Any further data processing has been stopped.")
      Future.successful(None)
    } else {
      getSessionIdF.flatMap { case (csddSessionId, metaOpt) =>
        // There are three cases. A first run with metadata validates the schema, a first run
        // without metadata reports an error, and later runs skip validation.
        val scheduledCsddRequest: Future[(Boolean, Option[Throwable])] =
          // on first run request the response schema and validate data structure
          if (schedulerInfo.count == 1 && metaOpt.exists(m => m.qe != null && m.viewDef != null)) {
            (
              csddApi.doRequest(CsddRequestData(
                "Qry_izsniegtas_apliecibas", csddSessionId, Map(), Map(
                  "response_schema" -> true
                )))(metaOpt.get.qe)
              .map(d =>
                (
                  checkStructure(metaOpt.get.viewDef, d.data.head), // TODO support empty dataset
                  Option.empty[Throwable]
                )
              ).recover{
                // Also catches exceptions thrown by checkStructure and by head on an empty
                // response, turning them into an invalid result with the error attached.
                case x: Throwable => {
                  x.printStackTrace()
                  (
                    false,
                    Some(x)
                  )
                }
              }
              )
          } else if (schedulerInfo.count == 1) {
            Future.successful((
              false,
              Some(new Exception("no data about view meta (structure, renderer etc)"))
            ))
          } else {
            Future.successful((true, None))
          }
        // When the structure is valid, watchTermination deletes the CSDD session whether the
        // stream completes or fails, and keeps the original materialized callback.
        scheduledCsddRequest.map{case (isStructureValid, errorOpt) =>
          if (isStructureValid) {
            val (sourceInfo, csddSource) = sourceFromCsdd(ts, schedulerInfo, csddSessionId)
            Some(
              (
                sourceInfo,
                csddSource
                  .watchTermination() { (prevMatValue, futureDone) =>
                    futureDone
                      .onComplete {
                        case Success(done) => csddApi.delSession()(metaOpt.get.qe)
                        case Failure(e) => csddApi.delSession()(metaOpt.get.qe)
                      }
                    prevMatValue
                  }
              )
            )
          } else {
            // Reads the shared viewMeta rather than metaOpt to decide whether a session can be
            // deleted.
            if (viewMeta.get != null && viewMeta.get.qe != null) {
              csddApi.delSession()(viewMeta.get.qe)
            }
            errorOpt.foreach(e => logger.error("couldn't initiate CSDD data sync ", e))
            None
          }
        }
      }
    }
  }
}
