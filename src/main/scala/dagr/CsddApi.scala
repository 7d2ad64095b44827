/*
 * Talks to a remote JSON service over HTTP. CsddApi builds a query from configured system
 * identifiers, a service name, an optional session id and params, sends it through HttpClient, and
 * unmarshals the reply into raw bytes plus a map. getSession fetches a session id through
 * doRequest and caches it, and delSession calls the deletion service, whose 200 reply clears that
 * cache. Each reply's "Errors" entries become csdd_errors; they are logged, optionally mailed, and
 * codes 20003 or 20005 raise the outOfOrder flag, while error-free replies become CsddData pages.
 * The cached session is read and written under the instance lock.
 */
package dagr

import java.io.File
import java.io.FileWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import scala.collection.immutable.Seq
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.control.NonFatal

import org.apache.pekko
import com.typesafe.config.Config
import org.mojoz.querease.Dto
import org.mojoz.querease.Querease
import org.slf4j.LoggerFactory
import pekko.actor.ActorSystem
import pekko.http.scaladsl.model.ContentTypes
import pekko.http.scaladsl.model.HttpEntity
import pekko.http.scaladsl.model.HttpMethods
import pekko.http.scaladsl.model.HttpRequest
import pekko.http.scaladsl.model.HttpResponse
import pekko.http.scaladsl.model.MediaRange
import pekko.http.scaladsl.model.MediaTypes
import pekko.http.scaladsl.model.headers.Accept
import pekko.http.scaladsl.unmarshalling.FromEntityUnmarshaller
import pekko.util.ByteString

/** Client for the CSDD web services: session handling and data requests. */
class CsddApi(config: Config, val http: HttpClient)(
    implicit system: ActorSystem, ec: ExecutionContext) {

  /**
   * Set to true once any reply carries code 20003 or 20005, and nothing here resets it; callers
   * poll it through getOutOfOrder.
   */
  private val outOfOrder = new AtomicReference[Boolean](false)
  def getOutOfOrder = outOfOrder.get

  /**
   * Reads under the same lock as setCachedSessionId, so callbacks on other threads see the latest
   * session.
   */
  private def getCachedSessionId: Option[CachedSessionId] = {
    this.synchronized {
      cachedSessionOpt
    }
  }

  /**
   * Option(null) gives None, which is how doRequest clears the cache after a successful session
   * deletion.
   */
  private def setCachedSessionId(ct: CachedSessionId): Unit = {
    this.synchronized {
      cachedSessionOpt = Option(ct)
    }
  }

  private case class CachedSessionId(sessionID: String)
  private var cachedSessionOpt: Option[CachedSessionId] = None

  private val logger = LoggerFactory.getLogger("dagr.CsddApi")
  private val mailDateTimeFormat = DateTimeFormatter ofPattern "dd.MM.yyyy HH:mm"
  import config.{ getBoolean, getString }
  import scala.jdk.CollectionConverters._
  private val requestUrl = getString("remote.csdd.requestUrl")
  private val systemGUID = getString("remote.csdd.systemGUID")
  private val systemName = getString("remote.csdd.systemName")
  /**
   * Config values are unwrapped to strings; they are sent as Params of the session request, and
   * the "liet_vards" entry also goes into error mails.
   */
  private val getSessionParams =
    config.getObject("remote.csdd.getSession.params")
      .asScala.map(t => (t._1, t._2.unwrapped.toString)).toMap
  private val reportProblemsByEmail = getBoolean("report_problems.by_email")
  /**
   * When the path is absent this is Nil, so no error mail is ever sent.
   */
  private val sendMailOnErrorsWithCode = Option(
    "remote.csdd.sendMail.onErrorsWithCode")
    .filter(config.hasPath).map(config.getStringList(_).asScala.toList) getOrElse Nil
  private val inputFilesDir = getString("input-files")
  private val debugResponseAsFileInInputFileDir =
    Option("remote.csdd.debugResponseAsFileInInputFileDir")
      .filter(config.hasPath).map(getBoolean) getOrElse false
  implicit val unmarshaller: FromEntityUnmarshaller[(ByteString, Map[String, Any])] =
    HttpResponseParser.toByteStringAndMapUnmarshaller
  /**
   * Returns (Nil, null) when "Errors" is missing, is not a list, or is an empty list. Otherwise it
   * returns the parsed errors with one message holding one JSON line per error, and logs that
   * message.
   */
  private def parseCsddErrors(
    rawData: ByteString,
    respMap: Map[String, Any],
    reqData: CsddRequestData,
  )(implicit qe: Querease): (List[csdd_errors], String) = {
    val (errors, errStr) =
      respMap.get("Errors").map {
        case l: List[_] => l.map(t => new csdd_errors().fill(t.asInstanceOf[Map[String, Any]]))
        case _ => Nil
      }.map({ case errors =>
        if (errors == Nil) (errors, null)
        else (errors,
          errors.map(e => DataParserUtils.toJsonString(e.toMap)).mkString(
            s"Failed to fetch CSDD data from $requestUrl. Errors:\n", "\n", "\n"))
      }).map({ case t @ (e, s) =>
        if (s ne null) logger.error(s)
        t
      }) getOrElse ((Nil, null))
    // A mail goes out only if at least one code is in the configured list and mail reporting is
    // on. Both timestamps in the mail are the current time.
    if (errors.map(_.Code).intersect(sendMailOnErrorsWithCode).nonEmpty
      && reportProblemsByEmail)
      Connector.infoToDagr.sendMail(
        systemName,
        s"""Sesijas ID: ${reqData.sessionId}
               |Servisa nosaukums: ${reqData.serviceName}
               |GUID: $systemGUID
               |Apakšsistēmas nosaukums: $systemName
               |Sistēmas lietotāja autorizācijas vārds: ${getSessionParams.get("liet_vards").orNull}
               |Vide:
               |Pieslēguma URL: $requestUrl
               |Servisa uzsākšanas datums un laiks: ${LocalDateTime.now.format(mailDateTimeFormat)}
               |Lietotāja organizācija:
               |Lietotāja sistēma:
               |Kļūdas iegūšanas laiks un datums: ${LocalDateTime.now.format(mailDateTimeFormat)}
               |Ieejošā Json pieprasījuma teksts: ${DataParserUtils.toJsonString(reqData.params)}
               |Saņemtais json atbildes teksts: ${rawData.utf8String}
               |Apraksts: $errStr""".stripMargin)

    // For example, a reply with codes ["20003"] sets outOfOrder and prints the notice; the errors
    // are still returned to the caller.
    if (errors.map(_.Code).intersect(List("20003", "20005")).nonEmpty) {
      outOfOrder.set(true)

      println(s"""
              |
              |Kad tiek fiksēta kāda no augstāk minētajām 20003 vai 20005 kļūdas problēmas situācijām, automātiski
              |jāaptur visas darbības, kas tiek veiktas saistībā ar konkrēto servisu.
              |
              |""".stripMargin)
    }
    (errors, errStr)
  }

  case class CsddData(
    currentPage: Option[Int],
    total: Option[Int],
    data: Seq[Map[String, Any]],
  )

  // 1 Autorizācija/Avtorizācija
  def getSession()(implicit qe: Querease): Future[String] = {
    // A cached id is returned without a request; otherwise the first row's "sessionid" is cached,
    // or null if it is missing.
    getCachedSessionId map { csi => Future.successful(csi.sessionID) } getOrElse {
      doRequest(CsddRequestData("Chk_web_Gliet", null, getSessionParams, Map())).map { csddData =>
        val sessionId =
          csddData.data.headOption.map(_.get("sessionid").map(_.toString).orNull).orNull
        setCachedSessionId(CachedSessionId(sessionId))
        sessionId
      }
    }
  }

  // delete session from remote
  def delSession()(implicit qe: Querease): Future[Unit] = {
    // With nothing cached, no request is made and the future succeeds.
    getCachedSessionId map { case CachedSessionId(sessionId) =>
      doRequest(
        CsddRequestData("Del_Fses", sessionId, Map[String, Any](), Map())
      ).map(_ => ())
    } getOrElse {
      logger.info(s"Request canceled, no sessionId in cache")
      Future.successful(())
    }
  }

  def doRequest(
    requestData: CsddRequestData,
    uuidOpt: Option[UUID] = None,
  )(implicit qe: Querease): Future[CsddData] = {
    import requestData._

    // Null serviceName or sessionId and empty params are left out. Later operands win on duplicate
    // keys, so extraReqData can override the system keys, and SessionID and Params override
    // extraReqData.
    val queryData = (
      Map(
        "SystemGUID" -> systemGUID,
        "SystemName" -> systemName,
      ) ++
      Option(serviceName).map("ServiceName" -> _) ++
      extraReqData
    ) ++
    Option(sessionId).map("SessionID" -> _) ++
    (if (params.nonEmpty) Some("Params" -> params) else None)
    // The sanitized copy is used only for logs and error reports; the raw queryData is what gets
    // sent.
    val sanitizedQueryData = http.sanitizedQueryData(queryData)
    val uuid: String = (uuidOpt getOrElse UUID.randomUUID).toString
    val request = s"[$uuid] request for CSDD data from $requestUrl; queryData:\n " +
      DataParserUtils.toJsonString(sanitizedQueryData)
    logger.debug(request)
    http.doRequest(HttpRequest(
      method = HttpMethods.GET,
      uri = requestUrl,
      headers = List(Accept(MediaRange(MediaTypes.`application/json`))),
      entity = HttpEntity(
        ContentTypes.`application/json`,
        DataParserUtils.toJsonString(queryData))))
    .flatMap({
      // Deletion replies are not unmarshalled. A 200 clears the cache and yields an empty result
      // that passes the error check; any other status fails the future.
      case httpResp @ HttpResponse(status, _, _, _) if "Del_Fses" == serviceName =>
        logger.debug(s"[$uuid] sessionId cleanup response " + httpResp)
        if (status.intValue == 200) {
          logger.info(s"[$uuid] cache cleaned")
          setCachedSessionId(null)
          Future.successful(ByteString("") -> Map[String, Any]())
        }
        else throw new RuntimeException("failed to clean sessionID from cache")
      case httpResp =>
        logger.debug(s"[$uuid] response before unmarshal: " + httpResp)
        HttpResponseParser.unmarshallData(requestUrl, httpResp)
    })
    .map({ case (bs, m) =>
      // Debug dump of the request log line and the reply; write failures are printed, not
      // propagated.
      if (this.debugResponseAsFileInInputFileDir)
        try {
          val tmpFile = File.createTempFile(
            s"csdd-req-$uuid-", ".tmp", new File(inputFilesDir))
          logger.info(s"write request output to tmpFile " + tmpFile.toPath.getFileName)
          val writer = new FileWriter(tmpFile)
          try {
            writer.write(request)
            writer.write("\n")
            writer.write(bs.utf8String.replace("{", "\n{"))
          } finally writer.close()
        } catch {
          case t: Throwable => t.printStackTrace
        }
      // Params become the sanitized full query and extraReqData is emptied, so error mails show no
      // unsanitized values.
      val (errors, errStr) =
        parseCsddErrors(bs, m, requestData.copy(
          params = sanitizedQueryData, extraReqData = Map()))
      (errors, errStr, m)
    })
    .map {
      // rowset is used as is when it is a list, is wrapped when it is a single map, and when
      // absent the whole reply is the one row. For example, lapa 2 and lapas_kopa 5 log as "2/5".
      case (Nil, null, m) =>
        val r = CsddData(
          currentPage = m.get("lapa").map(_.asInstanceOf[Int]),
          total = m.get("lapas_kopa").map(_.asInstanceOf[Int]),
          data = m.get("rowset").map {
            case data: List[Map[String, Any]] @unchecked => data
            case data: Map[String, Any] @unchecked => List(data)
          }.getOrElse(List(m)),
        )
        logger.info(s"[$uuid] info " + s"for data from CSDD: " +
          s"${r.currentPage.getOrElse("_")}/${r.total.getOrElse("_")}" +
          s", records ${r.data.size}")
        r
      case (_, errStr, _) =>
        throw new RuntimeException(errStr)
    }.recover { case NonFatal(ex) =>
      throw new RuntimeException(
        s"[$uuid] Failed to fetch CSDD data from $requestUrl", ex)
    }
  }

  /**
   * Filled from each "Errors" entry; Code is matched against the configured mail codes and
   * 20003/20005.
   */
  class csdd_errors extends Dto {
    var Code: String = _
    var ClientMessage: String = _
    var ClientMessageCode: String = _
  }
}
