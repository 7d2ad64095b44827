/*
 * Talks SOAP 1.2 over HTTPS to one configured endpoint. Classifier records come from synchronous
 * Execute calls. Person data and monitoring flags go through an asynchronous cycle: RequestAsync,
 * then polling GetAsyncStatus, then GetAsyncResponse, then ConfirmAsync. doAsyncRequest runs that
 * cycle under AsyncRequestLock, which admits one request at a time and remembers request ids per
 * method name. When the server refuses a new request because an older one is unconfirmed,
 * doAsyncRequest drops, reads or reuses that older one. personEventsFlow turns (event code, person
 * code, row number) triples into batched async requests through FprEventGrouping, and feeds each
 * batch's follow-up events back before reading more input.
 */
package dagr

import java.nio.charset.StandardCharsets
import java.nio.file.{FileSystems, Files}
import java.time.Instant

import javax.xml.parsers.SAXParserFactory

import com.typesafe.config.{Config, ConfigFactory}
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.model.headers._
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.stream._
import org.apache.pekko.stream.scaladsl._
import org.apache.pekko.stream.stage.{GraphStage, GraphStageLogic, InHandler, OutHandler}
import org.apache.pekko.util.ByteString
import org.slf4j.LoggerFactory

import scala.concurrent.duration.{Duration, FiniteDuration}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}
import scala.xml.XML

object PMLP {

  /**
   * Raised as a failed future when the server's pending older response is a monitoring response
   * that still holds records. Such a response is neither reused nor dropped, so the new request is
   * not made.
   */
  class UnconfirmedMonitoringResponseException(message: String) extends RuntimeException(message)

  /**
   * Signals that GetAsyncResponse carried no Data text. maybeTrashOnBadBody matches this type to
   * confirm, and so drop, the request; the failure still reaches the caller.
   */
  class FailedToExtractAsyncResponseBodyException(message: String) extends RuntimeException(message)

  /**
   * Runs every Future callback in this object, including the lock release and the confirmation
   * steps.
   */
  implicit val ec: ExecutionContext = ExecutionContext.global

  val config: Config = ConfigFactory.load()
  /**
   * Endpoint for every HTTP POST; it is also written into the envelope's addressing To header
   * through soapTo.
   */
  val uri: String = config.getString("remote.pmlp.uri")

  /**
   * For any flow max group size for any PersonEvent type.
   */
  val max_batch: Int = config.getInt("remote.pmlp.max-batch-size")

  /**
   * Unique identifier for client information system
   */
  val client_code: String = Option("remote.pmlp.monitoring-client-code").filter(config.hasPath).map(config.getString).filter(_ != "").orNull

  /**
   * Delay before the first GetAsyncStatus poll and between later polls in waitForBody.
   */
  val pollInterval: FiniteDuration = toFiniteDuration(config.getDuration("remote.pmlp.request-status-poll-interval"))

  val soapTo: String = uri

  private val flow_logger = LoggerFactory.getLogger("dagr.pmlp.flow")
  private val http_logger = LoggerFactory.getLogger("dagr.pmlp.http")

  /**
   * Converts through nanoseconds; java.time.Duration.toNanos throws ArithmeticException for
   * durations beyond roughly 292 years.
   */
  private def toFiniteDuration(d: java.time.Duration): FiniteDuration = Duration.fromNanos(d.toNanos)

  /**
   * The polling ticks, the monitoring framing and the crawler graph all run on the actor system
   * shared with Connector.
   */
  implicit val system: ActorSystem = Connector.system
  implicit val materializer: Materializer = Materializer(system)
  val contentType: ContentType = ContentType(MediaTypes.`application/soap+xml`, () => HttpCharsets.`UTF-8`)
  /**
   * Sent on every POST. SOAPAction always names Execute, while the envelope's own Action header
   * carries the real method name.
   */
  val headers: List[HttpHeader] =
    `Accept-Encoding`(HttpEncodingRange(HttpEncodings.gzip), HttpEncodingRange(HttpEncodings.deflate))  ::
    RawHeader("SOAPAction", "http://tempuri.org/IService/Execute") ::
    Nil

  /**
   * Every HTTP call in doRequest goes through this client. doAsyncRequest looks for an old request
   * id in the content of a failed call's ClientException.
   */
  val client = new HttpsClient(config, system, ec)

  /**
   * Captures the word before ResponseStructure in an opening tag, e.g. GetMonitoringFlags from
   * '<GetMonitoringFlagsResponseStructure xmlns="...">'. The whole string must match. The greedy
   * leading .* makes the last such tag win, and closing tags never match because a word character
   * must follow '<'.
   */
  private val ResponseStructureElementNamePattern = """.*<(\w+)ResponseStructure[\s\/>].*""".r

  /**
   * Wraps an inner request in a SOAP 1.2 envelope whose addressing Action and body element are
   * both named after methodName; surrounding blank lines are trimmed. Classifier calls pass
   * Execute and async starts pass RequestAsync. Status, response and confirm calls pass their own
   * names.
   */
  def soapEnvelope(methodName: String, request: String): String =
    s"""
       |<soap:Envelope
       |    xmlns:soap="http://www.w3.org/2003/05/soap-envelope"
       |    xmlns:a="http://www.w3.org/2005/08/addressing"
       |    xmlns:tem="http://tempuri.org/"
       |    xmlns:fpr="http://schemas.datacontract.org/2004/07/Fpris.Contracts.Integration">
       |  <soap:Header>
       |    <a:Action>http://tempuri.org/IService/$methodName</a:Action>
       |    <a:To>$soapTo</a:To>
       |  </soap:Header>
       |  <soap:Body>
       |    <tem:$methodName>
       |      <tem:request>
       |        $request
       |      </tem:request>
       |    </tem:$methodName>
       |  </soap:Body>
       |</soap:Envelope>
       |""".stripMargin.trim

  /**
   * Wraps text in CDATA and splits any ']]>' across two sections so it cannot close the section
   * early. 'a]]>b' becomes '<![CDATA[a]]]]><![CDATA[>b]]>', which a parser reads back as 'a]]>b'.
   */
  def cdata(s:String): String = {
    "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>"
  }

  /**
   * Inner request for GetAsyncStatus, GetAsyncResponse and ConfirmAsync; the id is inserted
   * without escaping.
   */
  def request(requestId: String): String = {
    s"<fpr:RequestId>$requestId</fpr:RequestId>"
  }

  /**
   * Inner request for Execute and RequestAsync: the method code, the body as CDATA so its markup
   * travels as text, and a fixed version 1.
   */
  def request(requestCode: String, body: String): String = {
    s"<fpr:Code>$requestCode</fpr:Code><fpr:Data>${cdata(body)}</fpr:Data><fpr:Version>1</fpr:Version>"
  }

  /**
   * Passes requestStatusOption so the debug log shows the parsed status code rather than '[done]'.
   */
  def GetAsyncStatus(requestId: String): Future[String] =
    doSyncRequest("GetAsyncStatus", requestId, requestStatusOption)

  def GetAsyncResponse(requestId: String): Future[String] =
    doSyncRequest("GetAsyncResponse", requestId)

  def ConfirmAsync(requestId: String): Future[String] =
    doSyncRequest("ConfirmAsync", requestId)

  val classifierCodeGroup1: Seq[String] =
    Seq("CCNT", "CRGN", "CLCG", "CTRU", "CPAR", "CPET", "CPDK", "CCZC", "CNTT")
  val classifierCodeGroup2: Seq[String] =
    "CORD" :: Nil
  /**
   * Each inner list becomes one Execute call in GetAllClassifierRecords, so CORD is always fetched
   * on its own.
   */
  val classifierCodeGroups: Seq[Seq[String]] =
    classifierCodeGroup1 :: classifierCodeGroup2 :: Nil
  val allClassifierCodes: Seq[String] =
    classifierCodeGroups.flatten

  /**
   * Lists each code as a ClassifierCode element; an empty sequence yields an empty
   * ClassifierCodeList.
   */
  def GetClassifierRecordsRequest(classifierCodes: Seq[String]): String = {
    request("GetClassifierRecordsExternal",
      s"""
         |<GetClassifierRecordsExternalRequestStructure>
         |  <ClassifierCodeList>
         |    ${classifierCodes.map(code => s"<ClassifierCode>$code</ClassifierCode>").mkString}
         |  </ClassifierCodeList>
         |</GetClassifierRecordsExternalRequestStructure>
         |""".stripMargin.trim
    )
  }

  /**
   * Synchronous call: the envelope method is Execute, while GetClassifierRecordsExternal travels
   * as the inner Code. The result is the raw SOAP response string.
   */
  def GetClassifierRecords(classifierCodes: Seq[String]): Future[String] =
    doRequest("GetClassifierRecordsExternal",
      soapEnvelope("Execute", GetClassifierRecordsRequest(classifierCodes)),
      "classifier records (" + classifierCodes.mkString(", ") + ")"
    )

  /**
   * Chains the groups so each request starts only after the previous one has returned. Responses
   * come back in group order, and the first failure fails the whole result. With the two groups
   * above, the result holds two response strings.
   */
  def GetAllClassifierRecords: Future[Seq[String]] = {
    classifierCodeGroups.foldLeft[Future[Seq[String]]](Future.successful(Seq.empty)) { (accF, codes) =>
      for {
        acc <- accF
        response <- GetClassifierRecords(codes)
      } yield acc :+ response
    }
  }

  /**
   * Same shape as the classifier request plus LastActualizationTime, which is inserted exactly as
   * given.
   */
  def GetChangedClassifiersRequest(classifierCodes: Seq[String], lastActualizationTime: String): String = {
    request("GetChangedClassifiersExternal",
      s"""
         |<GetChangedClassifiersExternalRequestStructure>
         |  <ClassifierCodeList>
         |    ${classifierCodes.map(code => s"<ClassifierCode>$code</ClassifierCode>").mkString}
         |  </ClassifierCodeList>
         |  <LastActualizationTime>$lastActualizationTime</LastActualizationTime>
         |</GetChangedClassifiersExternalRequestStructure>
         |""".stripMargin.trim
    )
  }

  def GetChangedClassifiers(classifierCodes: Seq[String], lastActualizationTime: String): Future[String] =
    doRequest("GetChangedClassifiersExternal",
      soapEnvelope("Execute", GetChangedClassifiersRequest(classifierCodes, lastActualizationTime)),
      "changed classifiers since " + lastActualizationTime
    )

  /**
   * Reads the Execute Data text, parses that text again as XML, and collects ClassifierCode values
   * nested two levels under ClassifierCodeList, dropping empty ones. Gives None when the response
   * has no Data; malformed XML throws from parseXml.
   */
  def changedClassifierCodesOption(response: String): Option[Seq[String]] = {
    syncResponseBodyOption(response).map(parseXml).map { xml =>
      (xml \ "ClassifierCodeList" \ "ClassifierCode" \ "ClassifierCode").map(_.text).filter(_ != "")
    }
  }

  /**
   * Must match the whole content of a refused request and captures one word-character token inside
   * a fixed sentence. doAsyncRequest treats the capture as the id of an older unconfirmed request.
   */
  val OldAsyncRequestId = """.* iepriekš veiktā (\w+) pieprasījuma .*""".r

  /**
   * The method name serves both the envelope and the log line, and the request id doubles as the
   * log description.
   */
  def doSyncRequest(methodName: String, requestId: String, responseDescription: String => Option[Any] = (_: String) => None): Future[String] = {
    doRequest(methodName, soapEnvelope(methodName, request(requestId)), requestId, responseDescription)
  }

  /**
   * Logs to the flow logger, with the stack trace when ex is given, then hands the text to
   * Reporter under the fpr_person key. No caller in this object waits on the returned future.
   */
  def reportFprWarning(problem: String, ex: Throwable = null, mustSendNow: Boolean = false): Future[Unit] = {
    if (ex == null) flow_logger.warn(problem) else flow_logger.warn(problem, ex)
    Reporter.reportProblem("fpr_person", problem, mustSendNow)
  }

  /**
   * Names the five known async statuses. Any other value, including 0 and the error codes above 5,
   * falls to the last case with the number appended.
   */
  def asyncRequestStatusName(status: Int): String =
    status match {
      case 1 => "Reģistrēts"
      case 2 => "Apstrādē"
      case 3 => "Sagatavots"
      case 4 => "Izgūts"
      case 5 => "Apstiprināts"
      case x => s"Kļūda $x"
    }

  /**
   * An asynchronous request: its method name, request body and a human readable description.
   * OldUnknownPmlpRequest stands for an old unconfirmed request whose details are not known.
   */
  case class PmlpRequest(methodName: String, requestBody: String, description: String) {
    /**
     * Built once per request: a RequestAsync envelope carrying methodName as the inner Code and
     * requestBody as CDATA Data.
     */
    val soapEnvelope: String = PMLP.soapEnvelope("RequestAsync", PMLP.request(methodName, requestBody))
    val fullDescription: String = methodName + " " + description
  }
  /**
   * Stands for an old request id that lastAsyncRequestInfoByMethodName cannot match, for example
   * after a restart, because that map lives only in memory. setCurrentRequestId never records it,
   * and it counts as monitoring-or-unknown when deciding whether to drop.
   */
  object OldUnknownPmlpRequest extends PmlpRequest("[unknown method]", "[unknown request body]", "[unknown request]") {
    override val fullDescription: String = "[unknown request]"
  }

  case class AsyncRequestInfo(request: PmlpRequest, requestId: String, requestStartTime: Instant)

  // Allows only one asynchronous request at a time and tracks its state.
  private object AsyncRequestLock {
    /**
     * 1,800,000 ms, i.e. 30 minutes without a status change before a warning is sent.
     */
    private val statusChangeTimeout = 1800000L
    /**
     * The request passed to enter; non-null while doAsyncRequest holds the lock.
     */
    private var currentMasterRequest: PmlpRequest = null
    /**
     * The request whose id is being polled now. It can be an old one found through the server's
     * refusal, and it is named in the stale-status warning.
     */
    private var currentRequest: PmlpRequest = null
    private var currentRequestId: String = null
    /**
     * Last status seen for currentRequestId. 0 means none yet, so the first poll always counts as
     * a change.
     */
    private var currentRequestStatus: Int = 0
    private var statusLastChanged: Long = 0L
    /**
     * Set once a stale-status warning has gone out, so an unchanged status produces at most one
     * warning.
     */
    private var mailSent: Boolean = false
    /**
     * Latest id per method name, overwritten by each new request of that method. getOldRequestById
     * searches it to name an old id the server reports.
     */
    private var lastAsyncRequestInfoByMethodName: Map[String, AsyncRequestInfo] = Map()
    /**
     * Set when a monitoring or unknown request reaches a status above 5. It is cleared only when
     * confirmSuccess confirms a monitoring request.
     */
    private var monitoringOrUnknownRequestFailed: Boolean = false
    def getMonitoringOrUnknownRequestFailed: Boolean = this.synchronized(monitoringOrUnknownRequestFailed)
    private var lastSuccessfulMonitoringStartTime: Instant = null // start time of the last monitoring request that was confirmed
    def getLastSuccessfulMonitoringStartTime: Instant = this.synchronized(lastSuccessfulMonitoringStartTime)
    /**
     * Throws at once instead of waiting when another request holds the lock. On success, the
     * current request is the master itself, with no id yet.
     */
    def enter(req: PmlpRequest): Unit = this.synchronized {
      if (currentMasterRequest != null) {
        val current = currentMasterRequest.methodName + " " + Option(currentRequestId).getOrElse("")
        sys.error(s"Can not request ${req.methodName} - still processing $current")
      } else {
        currentMasterRequest = req
        setCurrentRequestId(req, null, null)
      }
    }
    /**
     * Linear search over remembered ids. An id not remembered gives OldUnknownPmlpRequest with a
     * null start time, and a null start time keeps confirmSuccess from recording a monitoring
     * success.
     */
    def getOldRequestById(oldRequestId: String): (PmlpRequest, Instant) = this.synchronized(
      lastAsyncRequestInfoByMethodName.values.find(info => info.requestId == oldRequestId).map(
        info => (info.request, info.requestStartTime)
      )
    ).getOrElse((OldUnknownPmlpRequest, null))
    /**
     * Only a real request with a non-null id is remembered. Every call resets status, timer and
     * warning flag, so the 30-minute clock starts over for each id.
     */
    def setCurrentRequestId(req: PmlpRequest, reqId: String, reqStartTime: Instant): Unit = this.synchronized {
      if (req != OldUnknownPmlpRequest && req != null && reqId != null) lastAsyncRequestInfoByMethodName += req.methodName -> AsyncRequestInfo(req, reqId, reqStartTime)
      currentRequest = req
      currentRequestId = reqId
      currentRequestStatus = 0
      statusLastChanged = 0L
      mailSent = false
    }
    /**
     * Records each polled status and returns it unchanged to the polling stream.
     */
    def setCurrentRequestStatus(status: Int): Int = {
      val now = System.currentTimeMillis()
      this.synchronized {
        // A status above 5 marks monitoring and unknown requests as failed; other request types
        // leave the flag alone.
        if (status > 5) {
          if (currentRequest != OldUnknownPmlpRequest) {
            if (currentRequest.methodName == GetMonitoringFlags) monitoringOrUnknownRequestFailed = true
          } else monitoringOrUnknownRequestFailed = true
        }
      }
      // The warning is decided under the lock but sent after it. Example: status 2 first seen at
      // time t starts the clock, and a poll still returning 2 after t plus 30 minutes sends one
      // warning. Statuses of 3 and above never warn.
      val shouldSend = this.synchronized {
        if (status != currentRequestStatus) {
          currentRequestStatus = status
          statusLastChanged = now
          mailSent = false
          false
        } else if (!mailSent && status < 3 && statusLastChanged < (now - statusChangeTimeout)) {
          mailSent = true
          true
        } else false
      }
      if (shouldSend) reportFprWarning(
        s"Asinhronais pieprasījums ${currentRequest.fullDescription}" +
          s" ($currentRequestId) ir stāvoklī $status \"${asyncRequestStatusName(status)}\" ilgāk kā 30 minūtes.",
        mustSendNow = true)
      status
    }
    /**
     * Only GetMonitoringFlags counts, and only when the remembered entry for that method has the
     * same id and a known start time. Then the failure flag clears and that start time becomes
     * lastSuccessfulMonitoringStartTime.
     */
    def confirmSuccess(request: PmlpRequest, requestId: String): Unit = this.synchronized {
      if (request.methodName == GetMonitoringFlags) {
        lastAsyncRequestInfoByMethodName.get(request.methodName).filter(info => info.requestId == requestId).filter(info => info.requestStartTime != null).foreach { requestInfo =>
          monitoringOrUnknownRequestFailed = false
          lastSuccessfulMonitoringStartTime = requestInfo.requestStartTime
          flow_logger.info(s"Monitoring requested at ${requestInfo.requestStartTime} processed successfully")
        }
      }
    }
    /**
     * Frees the lock for the next enter and clears the current id and its status tracking.
     */
    def exit(): Unit = this.synchronized {
      currentMasterRequest = null
      setCurrentRequestId(null, null, null)
    }
  }

  /**
   * Whether a monitoring request or an unknown old request ended in an error status
   * since the last confirmed monitoring request.
   */
  def monitoringOrUnknownRequestFailed: Boolean = AsyncRequestLock.getMonitoringOrUnknownRequestFailed

  /**
   * Start time of the last GetMonitoringFlags request whose response was confirmed.
   */
  def lastSuccessfulMonitoringStartTime: Instant = AsyncRequestLock.getLastSuccessfulMonitoringStartTime

  /**
   * Runs one async request to a body and returns it with a confirm function the caller must invoke
   * after consuming the body. Success confirms statuses 3 and 4 on the server; Failure leaves the
   * request unconfirmed and fails that confirm future. When the server refuses because an older
   * request is unconfirmed, the older one is dropped, read or reused first. The lock is released
   * as soon as the returned future completes, before the caller confirms.
   */
  def doAsyncRequest(request: PmlpRequest): Future[(String, Try[_] => Future[Unit])] = {
    // Taken before the first RequestAsync and recorded as the new request's start time. A retry
    // after handling an old request takes its own time instead.
    val masterRequestStartTime = Instant.now()
    // Kept outside the try, so a refused enter does not release the lock held by the other
    // request.
    AsyncRequestLock.enter(request)
    // Polls by request id until the status reaches 3 or more, then fetches the body. Yields the
    // body together with the status it was fetched under.
    def waitForBody(request: PmlpRequest, requestId: String, requestStartTime: Instant): Future[(String, Int)] = {
      AsyncRequestLock.setCurrentRequestId(request, requestId, requestStartTime)
      // Ticks every pollInterval, first after one interval, and mapAsync(1) keeps polls from
      // overlapping. Sink.head takes the first status of 3 or more and stops the ticking. Example:
      // polls returning 1, 2, 2, 3 fetch the response on the fourth poll. A status of 5 or more
      // fails instead, as does a status response without StatusCode.
      Source.tick(pollInterval, pollInterval, NotUsed).mapAsync(1) {
        _ => GetAsyncStatus(requestId).map(
          statusResponse => AsyncRequestLock.setCurrentRequestStatus(requestStatusOption(statusResponse).getOrElse(
            throw new RuntimeException(s"Failed to extract request status for ${request.fullDescription} from $statusResponse")
          ))
        )
      }.filterNot(_ < 3).runWith(Sink.head).flatMap { requestStatus =>
        (if (requestStatus < 5) GetAsyncResponse(requestId)
        else Future.failed(new RuntimeException(s"Unexpected async result status $requestStatus to ${request.fullDescription} $requestId"))
          ) flatMap { response =>
          // A response without Data text fails with FailedToExtractAsyncResponseBodyException,
          // which maybeTrashOnBadBody recognises.
          asyncResponseBodyOption(response).map(Future.successful)
            .getOrElse(Future.failed(new FailedToExtractAsyncResponseBodyException(s"Failed to extract async response body to ${request.fullDescription} from $response")))
            .map(body => (body, requestStatus))
        }
      }
    }
    // only prepared (3) or retrieved (4) responses get confirmed
    def onSuccessConfirm(request: PmlpRequest, requestId: String, requestStatus: Int, consumed: Try[_]): Future[Unit] =
      (consumed match {
        case Success(_) =>
          if (requestStatus != 3 && requestStatus != 4) Future.successful(())
          else {
            // Recorded before ConfirmAsync is sent, so the monitoring success is noted whatever
            // that call returns.
            AsyncRequestLock.confirmSuccess(request, requestId)
            ConfirmAsync(requestId).map(_ => ())
          }
        // A consumer failure leaves the request unconfirmed on the server and fails the confirm
        // future with the same exception.
        case Failure(ex) => Future.failed(ex)
      }).andThen {
        // In every outcome the current id is cleared, which ends its stale-status tracking.
        case _ => AsyncRequestLock.setCurrentRequestId(null, null, null)
      }
    // Thrown inside a future callback, so a missing id becomes a failed future that still reaches
    // the lock release.
    def requestIdOrFail(response: String): String =
      requestIdOption(response).getOrElse(throw new RuntimeException(s"Failed to extract requestId from $response"))
    // Reacts only to a missing-body failure. For ordinary requests it confirms with status 3 so
    // the server drops the unreadable response; monitoring and unknown requests are kept. It is
    // applied with andThen, so the original failure still propagates.
    def maybeTrashOnBadBody(request: PmlpRequest, requestId: String): PartialFunction[Try[(String, Int)], Unit] = {
      case Failure(e: FailedToExtractAsyncResponseBodyException) =>
        if (request != OldUnknownPmlpRequest && request.methodName != GetMonitoringFlags) {
          reportFprWarning(s"Trashing ${request.fullDescription} $requestId because: ${e.getMessage}")
          onSuccessConfirm(request, requestId, 3, Success(())).andThen {
            case Failure(ex) => reportFprWarning(s"Failed to trash $requestId - ${request.fullDescription}", ex)
            case Success(_) => reportFprWarning(s"Trashed $requestId - ${request.fullDescription}")
          }
        }
    }
    // Catches exceptions thrown while the future chain is being built, so the lock is released.
    try {
      // requestIdOption doubles as the log description of the RequestAsync response.
      doRequest(request, requestIdOption).transformWith {
        case Success(response) =>
          val requestId = requestIdOrFail(response)
          waitForBody(request, requestId, masterRequestStartTime).andThen(maybeTrashOnBadBody(request, requestId)).map { case (body, requestStatus) =>
            (body, (consumed: Try[_]) => onSuccessConfirm(request, requestId, requestStatus, consumed))
          }
        // The server refused the new request. Only a ClientException whose content matches
        // OldAsyncRequestId is handled; every other failure is rethrown.
        case Failure(ex1) =>
          val oldRequestIdOpt = ex1 match {
            case cex: ClientException if cex.responseContent != null =>
              cex.responseContent match {
                case OldAsyncRequestId(oldRequestId) => Some(oldRequestId)
                case _ => None
              }
            case _ => None
          }
          oldRequestIdOpt match {
            case None => throw ex1
            case Some(oldRequestId) =>
              // A request id that may be trashed even if it belongs to a monitoring or unknown request.
              // The file is read anew for each such old request, so remove it once the request is trashed.
              lazy val requestIdToTrash: String = {
                // Read lazily from the input-files directory. A missing file or blank content
                // gives null, which matches no id.
                val workingDir = config.getString("input-files")
                val fRequestIdToTrash = FileSystems.getDefault.getPath(workingDir, "request-id-to-trash.txt")
                if (fRequestIdToTrash.toFile.exists) {
                  Option(Files.readString(fRequestIdToTrash, StandardCharsets.UTF_8).trim).filter(_ != "").orNull
                } else null
              }
              // Looks up what the old id was for. Ids not remembered in this run come back as
              // OldUnknownPmlpRequest with a null start time.
              val (oldRequest, oldRequestStartTime) = AsyncRequestLock.getOldRequestById(oldRequestId)
              val oldRequestIdDescription = s"$oldRequestId - ${oldRequest.fullDescription}"
              reportFprWarning(s"  old unconfirmed $oldRequestIdDescription")

              // Monitoring or unknown old requests may hold monitoring data, so they are not
              // dropped unread.
              val monitoringOrUnknown = oldRequest == OldUnknownPmlpRequest || oldRequest.methodName == GetMonitoringFlags
              // Confirms the old request as status 3 without reading it when it is a known
              // non-monitoring request, or when its id matches the configured id. If that confirm
              // fails, the code falls back to reading the old response. Example: an old id
              // remembered as GetPersonsBirthAsinhrDAGR is dropped, while an old unknown id with
              // no file is read.
              val ignoreExceptionOnTrashF: Future[Boolean] = if (!monitoringOrUnknown || oldRequestId == requestIdToTrash) {
                val prefix = if (oldRequestId == requestIdToTrash) "(as configured) " else ""
                reportFprWarning(s"Trashing $prefix$oldRequestIdDescription")
                onSuccessConfirm(oldRequest, oldRequestId, 3, Success(())).transform {
                  case Failure(ex2) =>
                    reportFprWarning(s"Failed to trash, trying to read $oldRequestIdDescription", ex2)
                    Success(false)
                  case Success(_) =>
                    reportFprWarning(s"Trashed $oldRequestIdDescription")
                    Success(true)
                }
              } else {
                reportFprWarning(s"Must not trash ${oldRequest.fullDescription}, trying to read $oldRequestId")
                Future.successful(false)
              }

              // When oldCanReuse is true, a pending monitoring response is used instead of a new
              // request. That requires the new request to be monitoring and either equal to the
              // old one or without DateFrom, with an old response that is a monitoring response.
              ignoreExceptionOnTrashF.flatMap { ignoreDone =>
                (if (ignoreDone) Future.successful((null, 0))
                else waitForBody(oldRequest, oldRequestId, oldRequestStartTime)).flatMap { oldResponse =>
                  (if (ignoreDone) Future.successful(false)
                  else Future.successful(request.methodName == GetMonitoringFlags && (request == oldRequest || request.requestBody.indexOf("<DateFrom>") < 0 &&
                    ResponseStructureElementNamePattern.unapplySeq(oldResponse._1).contains(List(GetMonitoringFlags))))
                    ).flatMap { oldCanReuse =>
                    (if (ignoreDone || oldCanReuse) Future.successful(false) else {
                      // if NOT oldCanReuse, we may STILL be able to trash the old response
                      val (oldResponseBody, _) = oldResponse
                      // Reached only after the old response was read and found not reusable; its
                      // element name shows which method produced it.
                      val methodName = oldResponseBody match {
                        case ResponseStructureElementNamePattern(name) => name
                        case _ => throw new RuntimeException(s"Failed to extract methodName from old response: $oldResponseBody")
                      }

                      // A non-monitoring response can be dropped. A monitoring one can be dropped
                      // only when it lists no records, because its records would otherwise be
                      // lost.
                      if (methodName != GetMonitoringFlags) Future.successful(true)
                      else personEventsSourceFromMonitoringMessage(oldResponseBody).runWith(Sink.seq).map { items =>
                        if (items.isEmpty) {
                          reportFprWarning(s"Monitoring response seems to be empty, safe to trash: $oldResponseBody")
                          true
                        } else {
                          // non-empty monitoring responses must not be trashed
                          throw new UnconfirmedMonitoringResponseException(s"Must not trash non-empty monitoring response $oldRequestIdDescription")
                        }
                      }
                    }).flatMap { oldCanConfirm =>
                      (if (oldCanConfirm) {
                        // the old response may be trashed: confirm it before making the new request
                        val (oldResponseBody, oldRequestStatus) = oldResponse
                        // The name is extracted again here only for the log text.
                        val methodName = oldResponseBody match {
                          case ResponseStructureElementNamePattern(name) => name
                          case _ => throw new RuntimeException(s"Failed to extract methodName from old response: $oldResponseBody")
                        }
                        val responseDescription = s"response $methodName"

                        reportFprWarning(s"Trashing $responseDescription - $oldRequestIdDescription")
                        // Confirms with the status the old body was fetched under. That status is
                        // 3 or 4 after waitForBody, so ConfirmAsync is always sent.
                        onSuccessConfirm(oldRequest, oldRequestId, oldRequestStatus, Success(())).map {
                          _ => reportFprWarning(s"Trashed $responseDescription - $oldRequestIdDescription")
                            true
                        }
                      } else Future.successful(false)).flatMap {
                        // Next, either the old response is reused as this request's answer or the
                        // new request is sent now that the old one is out of the way.
                        oldConfirmDone =>
                        (if (oldCanReuse) {
                          // The confirm function built below targets the old id, so confirming the
                          // consumed body confirms the old request. For an unknown old request,
                          // confirmSuccess records no monitoring success.
                          reportFprWarning(s"Reusing response to ${request.methodName} $oldRequestIdDescription")
                          Future.successful((oldRequest, oldRequestId, oldRequestStartTime))
                        } else {
                          // A fresh start time for the retried request.
                          val requestStartTime = Instant.now()
                          // The retry is not wrapped in the old-request handling, so a second
                          // refusal fails the whole call.
                          doRequest(request, requestIdOption).map(
                            response => requestIdOrFail(response)
                          ).map((request, _, requestStartTime))
                        }).flatMap { case (nowRequest, nowRequestId, nowRequestStartTime) =>
                          (if (oldCanReuse) Future.successful(oldResponse)
                          else waitForBody(nowRequest, nowRequestId, nowRequestStartTime).andThen(maybeTrashOnBadBody(nowRequest, nowRequestId))
                            ).map { case (body, requestStatus) =>
                            (body, (consumed: Try[_]) => onSuccessConfirm(nowRequest, nowRequestId, requestStatus, consumed))
                          }
                        }
                      }
                    }
                  }
                }
              }
          }
      }.andThen {
        // Runs on success and failure alike; the caller's later confirm call then runs outside the
        // lock.
        case _ => AsyncRequestLock.exit()
      }
    } catch {
      // Releases the lock for synchronous failures, then rethrows to the caller.
      case NonFatal(ex) =>
        AsyncRequestLock.exit()
        throw ex
    }
  }

  /**
   * Puts each code on its own PersonCode line, in Set iteration order, after a leading newline. An
   * empty set leaves only that newline inside PersonCodeList.
   */
  private def personCodesRequestBody(requestName: String, pks: Set[String]): String =
    s"""
       |<$requestName>
       |  <PersonCodeList>${pks.map(pk => s"    <PersonCode>$pk</PersonCode>").mkString("\n", "\n", "")}
       |  </PersonCodeList>
       |</$requestName>
       |""".stripMargin

  /**
   * 'Birth' gives method GetPersonsBirthAsinhrDAGR with body element
   * GetPersonsBirthAsinhrDAGRRequestStructure; the description counts the codes.
   */
  private def personInfoRequest(methodInfix: String, pks: Set[String]): PmlpRequest = {
    val methodName = s"GetPersons${methodInfix}AsinhrDAGR"
    val pksBody = personCodesRequestBody(s"${methodName}RequestStructure", pks)
    PmlpRequest(methodName, pksBody, s"for ${pks.size} codes")
  }

  /**
   * Same as personInfoRequest without 'Persons': 'WW2MemberStatus' gives
   * GetWW2MemberStatusAsinhrDAGR.
   */
  private def otherInfoRequest(methodInfix: String, pks: Set[String]): PmlpRequest = {
    val methodName = s"Get${methodInfix}AsinhrDAGR"
    val pksBody = personCodesRequestBody(s"${methodName}RequestStructure", pks)
    PmlpRequest(methodName, pksBody, s"for ${pks.size} codes")
  }

  /**
   * Same layout as personCodesRequestBody, with NonRegisteredPersonId elements instead of
   * PersonCode.
   */
  private def nonRegisteredPersonIdsRequestBody(requestName: String, ids: Set[String]): String =
    s"""
       |<$requestName>
       |  <NonRegisteredPersonIdList>${ids.map(id => s"    <NonRegisteredPersonId>$id</NonRegisteredPersonId>").mkString("\n", "\n", "")}
       |  </NonRegisteredPersonIdList>
       |</$requestName>
       |""".stripMargin

  def nonRegisteredPersonInfoRequest(ids: Set[String]): PmlpRequest = {
    val methodName = "GetNonRegisteredPersonAsinhrDAGR"
    val idsBody = nonRegisteredPersonIdsRequestBody(s"${methodName}RequestStructure", ids)
    PmlpRequest(methodName, idsBody, s"for ${ids.size} non-registered person ids")
  }

  def personsBirthInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Birth", pks)

  def personsCitizenshipInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Citizenship", pks)

  def personsCodeInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Code", pks)

  def personsDeathInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Death", pks)

  def personsDocumentInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Document", pks)

  def personsNameInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Name", pks)

  def personsRepressedInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("PoliticallyRepressedStatus", pks)

  def personsResidenceInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Residence", pks)

  def personsResistanceInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("ResistanceMemberStatus", pks)

  def personsStatusFprInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("StatusFPR", pks)

  def personsCustodyRightsInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("CustodyRights", pks)

  def personsMaritalStatusInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("MaritalStatus", pks)

  def personsBirthCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("BirthCertifyingDocuments", pks)

  def personsParentsInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Parents", pks)

  def personsChildInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Child", pks)

  def personsMarriageInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Marriage", pks)

  def personsMarriageCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("MarriageCertifyingDocuments", pks)

  def personsDeathCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("DeathCertifyingDocuments", pks)

  def personsCustodyRightsCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("CustodyRightsCertifyingDocuments", pks)

  def personsParentCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("ParentCertifyingDocuments", pks)

  def personsCivilStatusCertificateInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("CivilStatusCertificate", pks)

  def personsBirthRegisterInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("BirthRegister", pks)

  def personsDeathUnbornInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("DeathUnborn", pks)

  def personsPartnershipInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Partnership", pks)

  def personsPartnershipCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("PartnershipCertifyingDocuments", pks)

  def personsWW2MemberStatusInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("WW2MemberStatus", pks)

  def personsPdbSecondWorldWarStatusCardInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("PdbSecondWorldWarStatusCard", pks)

  def personsPdbNationalResistanceInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("PdbNationalResistance", pks)

  def personsGuardianshipInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Guardianship", pks)

  def personsGuardianshipCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("GuardianshipCertifyingDocuments", pks)

  def personsGenderInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Gender", pks)

  def personsGenderCertifyingDocumentInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("GenderCertifyingDocument", pks)

  def personsSurnameAtBirthInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("SurnameAtBirth", pks)

  /**
   * Serves event codes 67 and 68 alike.
   */
  def personsGuardianInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Guardian", pks)

  def personsTrusteeshipInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Trusteeship", pks)

  def personsLegalCapacityLimitationInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("LegalCapacityLimitation", pks)

  def personsTrusteeshipCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("TrusteeshipCertifyingDocuments", pks)

  def personsTrusteeInfoRequest(pks: Set[String]): PmlpRequest = personInfoRequest("Trustee", pks)

  def personsTrusteeCertifyingDocumentsInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("TrusteeCertifyingDocuments", pks)

  def personsPersonStatusInfoRequest(pks: Set[String]): PmlpRequest = otherInfoRequest("PersonStatus", pks)

  /**
   * Order matters. It sets the batch order in FprEventGrouping through personEventCodeToSortIndex,
   * and its first nine entries yield PersonOtherEventsRequestCodes. Code 28 has no factory, so
   * eventChecker turns it into 40. Codes -9, -58 and -59 come from
   * personEventsSourceFromMonitoringMessage duplicating 9, 58 and 59. All 43 keys are distinct.
   */
  val personEventCodeToRequestFactorySeq: Seq[(Int, Set[String] => PmlpRequest)] = Vector[(Int, Set[String] => PmlpRequest)](
    28 -> null, // no own request - handled as PersonCodeEventRequestCode
    40 -> personsCodeInfoRequest,
    41 -> personsNameInfoRequest,
    42 -> personsBirthInfoRequest,
    43 -> personsDeathInfoRequest,
    44 -> personsResidenceInfoRequest,
    45 -> personsDocumentInfoRequest,
    46 -> personsCitizenshipInfoRequest,
    7 -> personsStatusFprInfoRequest,
    8 -> personsMaritalStatusInfoRequest,
    31 -> personsBirthRegisterInfoRequest,
    33 -> personsDeathUnbornInfoRequest,
    47 -> personsParentsInfoRequest,
    48 -> personsChildInfoRequest,
    49 -> personsMarriageInfoRequest,
    50 -> personsPartnershipInfoRequest,
    51 -> personsPartnershipCertifyingDocumentsInfoRequest,
    52 -> personsMarriageCertifyingDocumentsInfoRequest,
    53 -> personsBirthCertifyingDocumentsInfoRequest,
    54 -> personsDeathCertifyingDocumentsInfoRequest,
    55 -> personsCustodyRightsCertifyingDocumentsInfoRequest,
    56 -> personsParentCertifyingDocumentsInfoRequest,
    57 -> personsRepressedInfoRequest,
    58 -> personsResistanceInfoRequest,
    -58 -> personsPdbNationalResistanceInfoRequest,
    59 -> personsWW2MemberStatusInfoRequest,
    -59 -> personsPdbSecondWorldWarStatusCardInfoRequest,
    60 -> personsCivilStatusCertificateInfoRequest,
    61 -> personsCustodyRightsInfoRequest,
    9 -> personsPersonStatusInfoRequest,
    -9 -> personsLegalCapacityLimitationInfoRequest,
    62 -> personsGenderInfoRequest,
    63 -> personsGenderCertifyingDocumentInfoRequest,
    64 -> personsSurnameAtBirthInfoRequest,
    65 -> personsGuardianshipInfoRequest,
    66 -> personsGuardianshipCertifyingDocumentsInfoRequest,
    67 -> personsGuardianInfoRequest,
    68 -> personsGuardianInfoRequest, // again!
    69 -> personsTrusteeshipInfoRequest,
    70 -> personsTrusteeshipCertifyingDocumentsInfoRequest,
    71 -> personsTrusteeInfoRequest,
    72 -> personsTrusteeCertifyingDocumentsInfoRequest,
    -28 -> nonRegisteredPersonInfoRequest
  )

  /**
   * Null values stay in the map; callers check contains first and then test for null.
   */
  val personEventCodeToRequestFactory: Map[Int, Set[String] => PmlpRequest] =
    personEventCodeToRequestFactorySeq.toMap

  /**
   * Position of each code in the sequence, e.g. 28 → 0, 40 → 1, 7 → 8, -28 → 42.
   */
  val personEventCodeToSortIndex: Map[Int, Int] =
    personEventCodeToRequestFactorySeq.map(_._1).zipWithIndex.toMap

  // orders event codes by their position in personEventCodeToRequestFactorySeq, unknown codes last
  val personEventCodeOrdering: Ordering[Int] =
    (x, y) => personEventCodeToSortIndex.getOrElse(x, 999) - personEventCodeToSortIndex.getOrElse(y, 999) match {
      // Equal positions occur only for the same code or for two unknown codes, both 999. Numeric
      // comparison then keeps distinct codes apart in the TreeMap. Example: 44 (position 5) sorts
      // before 7 (position 8).
      case 0 => Integer.compare(x, y)
      case c => c
    }

  /**
   * Codes with a real factory in numeric order: 28 is left out and the negative codes come first.
   */
  val allPersonEventRequestCodes: Seq[Int] =
    personEventCodeToRequestFactory.filter(_._2 != null).keys.toSeq.sorted

  val PersonCodeEventRequestCode = 40
  /**
   * The first nine entries minus 28 and 40, sorted: 7, 41, 42, 43, 44, 45, 46.
   */
  val PersonOtherEventsRequestCodes: Seq[Int] =
    personEventCodeToRequestFactorySeq.take(9).filter(_._2 != null).map(_._1).sorted
      .filter(_ != PersonCodeEventRequestCode)

  /**
   * Compared with method names and response element names to tell monitoring requests and
   * responses apart.
   */
  private val GetMonitoringFlags = "GetMonitoringFlags"
  /**
   * Without since, the body has no DateFrom, which lets doAsyncRequest reuse any pending
   * monitoring response instead of sending this request. With since, reuse needs an equal old
   * request.
   */
  def monitoringFlagsRequest(since: Option[String] = None): PmlpRequest = {
    val requestBody: String =
      s"""
      |<${GetMonitoringFlags}RequestStructure xmlns="urn:pmlp:fpris">
      |  <ClientCode>${client_code}</ClientCode>${since.map(date => s"\n  <DateFrom>$date</DateFrom>").getOrElse("")}
      |</${GetMonitoringFlags}RequestStructure>
      |""".stripMargin
    PmlpRequest(GetMonitoringFlags, requestBody,
      s"client code: ${client_code}${since.map(sc => s", since: '$sc'").getOrElse("")}")
  }

  // external entities and DTDs are not loaded
  private def parseXml(xmlString: String): scala.xml.Elem = {
    // A new factory and parser on each call, so concurrent futures share no parser.
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    // Malformed input throws a SAXException, which the callers below pass on.
    XML.withSAXParser(factory.newSAXParser()).loadString(xmlString)
  }

  /**
   * Paths start below the Envelope root and match by local name, ignoring the soap prefix. The
   * first non-empty RequestId wins; the result is None when there is none.
   */
  def requestIdOption(response: String): Option[String] =
    (parseXml(response) \ "Body" \ "RequestAsyncResponse" \ "RequestAsyncResult" \ "RequestId").map(_.text).filter(_ != "").headOption

  /**
   * A non-numeric StatusCode throws NumberFormatException.
   */
  def requestStatusOption(response: String): Option[Int] =
    (parseXml(response) \ "Body" \ "GetAsyncStatusResponse" \ "GetAsyncStatusResult" \ "StatusCode").map(_.text).filter(_ != "").headOption.map(_.toInt)

  /**
   * Data text of an async response; empty text counts as missing.
   */
  def asyncResponseBodyOption(response: String): Option[String] =
    (parseXml(response) \ "Body" \ "GetAsyncResponseResponse" \ "GetAsyncResponseResult" \ "Data").map(_.text).filter(_ != "").headOption

  /**
   * Data text of an Execute response; empty text counts as missing.
   */
  def syncResponseBodyOption(response: String): Option[String] =
    (parseXml(response) \ "Body" \ "ExecuteResponse" \ "ExecuteResult" \ "Data").map(_.text).filter(_ != "").headOption

  /**
   * The delimiter is stripped, so each frame holds one MonitoringData record together with any
   * text before it.
   */
  private val monitoringRecordDelimiter = ByteString("</MonitoringData>")
  /**
   * Frames matching this tag or the closing tags below carry no record: the list element of an
   * empty response, and the exact tail after the last record.
   */
  private val monitoringEmptyListTag = ByteString("<MonitoringDataList/>")
  private val monitoringClosingTags = ByteString("</MonitoringDataList></GetMonitoringFlagsResponseStructure>")
  /**
   * A frame longer than 1024 bytes fails the stream with a framing error.
   */
  private val monitoringRecordMaxSize = 1024
  private val PersonCodeExtractor = """.*<PersonCode>(\d+)</PersonCode>.*""".r
  /**
   * A record whose PersonCode is marked nil is skipped without producing an event.
   */
  private val NilPersonCode = """.*<PersonCode i:nil="true"/>.*""".r
  private val MonitoringSetTypeCodeExtractor = """.*<MonitoringSetTypeCode>(\d+)</MonitoringSetTypeCode>.*""".r

  /**
   * Splits a monitoring body into (event code, person code, sequence number) triples, numbered
   * from 0 in emitted order; allowTruncation passes on a final piece with no delimiter. Codes 9,
   * 58 and 59 each give two triples: a record with code 58 and person 123 yields (58, 123, n) and
   * (-58, 123, n+1). A record missing either field fails the stream.
   */
  def personEventsSourceFromMonitoringMessage(monitoringMessage: String): Source[(Int, String, Long), NotUsed] = {
    Source.single(ByteString(monitoringMessage)).via(Framing.delimiter(monitoringRecordDelimiter, monitoringRecordMaxSize, allowTruncation = true)).filterNot(_.containsSlice(monitoringEmptyListTag)).filterNot(_ == monitoringClosingTags).mapConcat {
      byteString => byteString.utf8String match {
        case record@MonitoringSetTypeCodeExtractor(code) =>
          val monitoringSetTypeCode = code.toInt
          val personCodeOpt = record match {
            case NilPersonCode() => None
            case PersonCodeExtractor(pk) => Some(pk)
            case _ =>
              sys.error(s"Failed to extract person code from monitoring record $record")
          }
          personCodeOpt match {
            case None => Nil
            case Some(personCode) =>
              monitoringSetTypeCode match {
                // these codes are also requested through their negative counterparts
                case 9 => Seq((9, personCode), (-9, personCode))
                case 58 => Seq((58, personCode), (-58, personCode))
                case 59 => Seq((59, personCode), (-59, personCode))
                case _ =>
                  Seq((monitoringSetTypeCode, personCode))
              }
          }
        case other => sys.error(s"Failed to extract MonitoringSetTypeCode from monitoring record $other")
      }
    }.zipWithIndex.map { case ((eventCode, personCode), idx) => (eventCode, personCode, idx) }
  }

  /**
   * Sentinel appended to the feedback of every finished batch. FprEventGrouping counts these
   * markers to know when all feedback for its emitted batches has arrived.
   */
  private val FeedbackChunkEnd = "[-FeedbackChunkEnd-]"

  /**
   * Analyze persons
   * @param analyze analyzer of person info response, returns a pair of sequences:
   *                - an analysis result for the initial response
   *                - "explore next" requests to be returned into the graph
   *                  as feedback for further "personEventsFlow" processing
   * @tparam R type of analysis result records
   * @return request processing flow
   */
  def personEventsFlow[R](analyze: (Set[String], String, Long) => (Seq[R], Seq[(Int, String)]), advanceSavepoints: Boolean):
    Flow[(Int, String, Long), R, NotUsed] = {

    // Fails the stream on an unknown code and rewrites codes without their own factory (28) to
    // PersonCodeEventRequestCode.
    val eventChecker: Flow[(Int, String, Long), (Int, String, Long), NotUsed] =
      Flow[(Int, String, Long)].map {
        case (eventCode, personCode, rownum) =>
          if (!personEventCodeToRequestFactory.contains(eventCode)) {
            sys.error(s"Unexpected person event type code: $eventCode")
          } else if (personEventCodeToRequestFactory(eventCode) == null) {
            (PersonCodeEventRequestCode, personCode, rownum)
          } else {
            (eventCode, personCode, rownum)
          }
      }

    // Processes one batch at a time, matching the single-request lock. The body goes to analyze,
    // the result is confirmed with Success, and only then are records and follow-ups emitted. If
    // analyze throws, confirm is never called, the request stays unconfirmed and the stream fails.
    // Follow-up events inherit the batch's minimum row number.
    val consumer: Flow[(Int, Set[String], Long), (Seq[R], Seq[(Int, String, Long)]), NotUsed] =
      Flow[(Int, Set[String], Long)].mapAsync(1) {
        case (eventCode, personCodes, minRownum) =>
          val requestFactory = personEventCodeToRequestFactory(eventCode)
          val recordsAndAlsoExploreF = doAsyncRequest(requestFactory(personCodes)).flatMap {
            case (body, confirm) =>
              val analyzed = analyze(personCodes, body, minRownum)
              confirm(Success(analyzed)).map(_ => analyzed)
          }
          recordsAndAlsoExploreF.map {
            case (records, alsoExplore) =>
              val alsoExploreWithRownum = alsoExplore.map { case (eventCode, personCode) => (eventCode, personCode, minRownum) }
              (records, alsoExploreWithRownum)
          }
      }.buffer(personEventCodeToRequestFactory.size * 2, OverflowStrategy.fail).map {
        // Adds exactly one FeedbackChunkEnd per batch, even when analyze asked for no follow-ups,
        // so the grouper's count of awaited feedback can reach zero. The buffer above holds up to
        // 86 results and fails the stream on overflow.
        case (records, alsoExplore) => (records, alsoExplore ++ List((PersonCodeEventRequestCode, FeedbackChunkEnd, 0L)))
      }

    val toRecordSeqFlow = Flow[(Seq[R], Seq[(Int, String, Long)])].map(_._1)
    val toExploreSeqFlow = Flow[(Seq[R], Seq[(Int, String, Long)])].map(_._2)
    val expander = Flow[Seq[(Int, String, Long)]].mapConcat(x => x)

    // Forms a cycle: the grouper emits a batch, the consumer runs it, and the broadcast sends
    // records downstream and follow-ups back into the grouper's feedback inlet.
    val crawler = Flow.fromGraph(GraphDSL.create() { implicit b =>
      import GraphDSL.Implicits._

      val sanitizer = b.add(eventChecker)
      val grouper = b.add(new FprEventGrouping(max_batch, advanceSavepoints))
      // Broadcast moves on only when both branches accept an element, so a slow downstream also
      // holds back the feedback.
      val bcaster = b.add(Broadcast[(Seq[R], Seq[(Int, String, Long)])](2))
      val toRecSeq = b.add(toRecordSeqFlow)
      val toExpSeq = b.add(toExploreSeqFlow)

      sanitizer ~>  grouper ~> consumer ~> bcaster ~> toRecSeq
                    grouper <~  expander <~ toExpSeq <~ bcaster

      FlowShape(sanitizer.in, toRecSeq.out)
    })

    // Flattens each batch's record sequence into single records.
    Flow[(Int, String, Long)].via(crawler).mapConcat(x => x)
      .recover { case e: Throwable => throw e }.named("fpr-person-events-crawler")
  }

  /**
   * POSTs the envelope as a strict soap+xml UTF-8 entity and unmarshals the response entity to a
   * String. Logging never changes the result: responseDescription runs inside Try. A failed call,
   * a throwing description or a None logs '[done]', and the HTTP log shows the whole Try.
   */
  def doRequest(
    methodName: String,
    body: String,
    description: String,
    responseDescription: String => Option[Any] = _ => None
  ): Future[String] = {
    flow_logger.debug(s"$methodName $description")
    http_logger.debug(s"REQUEST:\n$body")
    val httpRequest = HttpRequest(HttpMethods.POST, uri = Uri(uri), headers = headers, entity = HttpEntity.Strict(contentType, ByteString(body)))
    client.doRequest(httpRequest).flatMap(Unmarshal(_).to[String]).andThen {
      case response =>
        flow_logger.debug(s"  ${response.toOption.flatMap(r => Try(responseDescription(r)).toOption.getOrElse(None)).getOrElse("[done]")}")
        http_logger.debug(s"RESPONSE:\n$response")
    }
  }

  /**
   * Sends the request's prebuilt RequestAsync envelope.
   */
  def doRequest(request: PmlpRequest, responseDescription: String => Option[Any]): Future[String] =
    doRequest(request.methodName, request.soapEnvelope, request.description, responseDescription)

  /**
   * Groups events per code into sets of person codes and emits (code, codes, minimum row number)
   * batches, reading one inlet at a time. It reads main input until a group fills, then only
   * feedback until every emitted batch's FeedbackChunkEnd arrives, then main again. After main
   * ends, or with advanceSavepoints whenever partial groups remain after feedback, it flushes
   * groups one by one in table order.
   */
  class FprEventGrouping(maxGroupSize: Int, advanceSavepoints: Boolean) extends GraphStage[UniformFanInShape[(Int, String, Long), (Int, Set[String], Long)]] {

    val mainIn: Inlet[(Int, String, Long)] = Inlet("FprEventGrouping.main-in")
    val feedbackIn: Inlet[(Int, String, Long)] = Inlet("FprEventGrouping.feedback-in")
    val out: Outlet[(Int, Set[String], Long)] = Outlet("FprEventGrouping.out")

    override val shape: UniformFanInShape[(Int, String, Long), (Int, Set[String], Long)] = UniformFanInShape(out, mainIn, feedbackIn)

    override def createLogic(inheritedAttributes: Attributes): GraphStageLogic = new GraphStageLogic(shape) {
      // Keyed by event code in personEventCodeOrdering, so headOption gives the group earliest in
      // the table. Each value holds the person codes and their smallest row number.
      val groups = new scala.collection.mutable.TreeMap[Int, (Set[String], Long)]()(personEventCodeOrdering)
      var finalizing = false
      // The only inlet ever pulled; onPull reads whichever one is current.
      var in: Inlet[(Int, String, Long)] = mainIn
      // Emitted batches whose FeedbackChunkEnd has not arrived yet.
      var feedbackExpected: Int = 0
      setHandler(mainIn, new InHandler {
        override def onPush(): Unit = {
          sharedOnPush()
        }
        // Sets finalizing and flushes the next group, or completes when neither groups nor awaited
        // feedback remain.
        override def onUpstreamFinish(): Unit = {
          finalizing = true
          emitOrComplete()
        }
      })
      setHandler(feedbackIn, new InHandler {
        override def onPush(): Unit = {
          sharedOnPush()
        }
        // Feedback may end only after main input has ended and every group was sent; a breach of
        // either rule fails the stage.
        override def onUpstreamFinish(): Unit = {
          if (!finalizing)
            sys.error("Unexpected state - feedback inlet finished before main inlet")
          if (groups.nonEmpty)
            sys.error("Unexpected state - feedback inlet finished before all values where processed")
          complete(out)
        }
      })
      setHandler(out, new OutHandler {
        override def onPull(): Unit = {
          pull(in)
        }
      })

      // Each emitted batch adds one marker to wait for before main input is read again.
      def emitOut(eventCode: Int, personCodes: Set[String], minRownum: Long): Unit = {
        in = feedbackIn // the feedback of the emitted group is read next
        feedbackExpected = feedbackExpected + 1
        emit(out, (eventCode, personCodes, minRownum))
      }

      // Emits the first group in table order, using the minimum row number over all pending
      // groups, so no batch reports a row beyond rows still waiting elsewhere. Example: groups 40
      // → ({a}, 5) and 41 → ({b}, 3) emit code 40 with {a} and row 3.
      def emitOrComplete(): Unit = {
        if (groups.nonEmpty) {
          val minRownum = groups.map(_._2._2).min
          groups.headOption.foreach { case (eventCode, (personCodes, savedMinRownum)) =>
            groups -= eventCode
            emitOut(eventCode, personCodes, minRownum)
          }
        } else if (feedbackExpected == 0) complete(out)
      }

      // A marker lowers the count. At zero, finalizing or advanceSavepoints with pending groups
      // flushes the next group; otherwise main input resumes. A person code joins its group, and a
      // group reaching maxGroupSize is emitted at once.
      def sharedOnPush(): Unit = {
        val (eventCode, notificationOrPersonCode, rownum) = grab(in)
        if (notificationOrPersonCode == FeedbackChunkEnd) {
          feedbackExpected = feedbackExpected - 1
          if (feedbackExpected == 0) {
            if (finalizing || (advanceSavepoints && groups.nonEmpty)) {
              emitOrComplete()
            } else { // continue reading the main inlet
              in = mainIn
              pull(in)
            }
          } else pull(in)
        } else {
          val personCode = notificationOrPersonCode
          if (!personEventCodeToRequestFactory.contains(eventCode)) {
            sys.error(s"Unexpected person event type code: $eventCode")
          }
          // A new group starts at Long.MaxValue so its first row number becomes the minimum;
          // adding a code already present leaves the set size unchanged.
          val oldSetAndMinRow = groups.getOrElse(eventCode, (Set.empty[String], Long.MaxValue))
          val newSetAndMinRow = oldSetAndMinRow.copy(oldSetAndMinRow._1 + personCode, math.min(oldSetAndMinRow._2, rownum))
          // Example with maxGroupSize 2: (41, a, 0), (42, b, 1), (41, c, 2) emits (41, {a, c}, 0),
          // taking the minimum over 41's rows and the pending 42 group.
          if (newSetAndMinRow._1.size >= maxGroupSize) {
            groups -= eventCode
            val minRownum = math.min(newSetAndMinRow._2, if (groups.isEmpty) Long.MaxValue else groups.values.map(_._2).min)
            emitOut(eventCode, newSetAndMinRow._1, minRownum)
          } else {
            groups += ((eventCode, newSetAndMinRow))
            pull(in)
          }
        }
      }
    }
  }
}
