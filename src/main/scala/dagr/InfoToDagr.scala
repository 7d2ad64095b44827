package dagr

import com.typesafe.config.Config
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, HttpMethod, HttpMethods, HttpRequest, Uri}
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken}
import org.slf4j.LoggerFactory
import spray.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
 * Sends the collected log events (DagrLogbackEvents) to the target server, and asks the target
 * server to mail problem reports.
 */
class InfoToDagr(config: Config, http: HttpClient, sts: SecurityTokenServiceClient)(implicit system: ActorSystem, ec: ExecutionContext) {
  // Events of this logger are never collected, so failures to send do not feed the next send.
  private val logger = LoggerFactory.getLogger(DagrLogbackEvents.infoToDagrLoggerName)
  private val target_server_uri = config.getString("target_server_uri")

  private def send(method: HttpMethod, path: String, json: String): Future[Unit] =
    sts.getToken.flatMap { token =>
      http.doRequest(HttpRequest(
        method = method,
        uri = Uri(s"$target_server_uri/$path"),
        headers = List(Authorization(OAuth2BearerToken(token.access_token))),
        entity = HttpEntity(ContentTypes.`application/json`, json)))
    }.map(_.discardEntityBytes()).map(_ => ())

  /**
   * PUTs each package of events (a JSON array of the event objects) to `connector_log`, one after
   * another, and cleans each one the target accepts. The first failure stops the sending; the
   * packages left are sent next time.
   */
  def sendLog(printDebug: Boolean): Future[Unit] =
    DagrLogbackEvents.getData().foldLeft(Future.successful(())) { (prev, p) =>
      prev.flatMap { _ =>
        if (printDebug) println(s"log to DAGR: ${p.fileOpt.map(_.getName).getOrElse("cache")}\n${p.events.mkString("\n")}")
        (if (p.events.isEmpty) Future.successful(())
         else send(HttpMethods.PUT, "connector_log", p.events.mkString("[", ",", "]")))
          .map(_ => DagrLogbackEvents.clean(p))
      }
    }.recover { case NonFatal(ex) =>
      logger.error(s"Failed to send log to DAGR: ${ex.getMessage}", ex)
    }

  /** Asks the target server to mail a report: POST `connector_mail` with `{"subject", "body"}`. */
  def sendMail(subject: String, body: String): Future[Unit] =
    send(HttpMethods.POST, "connector_mail",
      JsObject("subject" -> JsString(subject), "body" -> JsString(body)).compactPrint)
      .recover { case NonFatal(ex) =>
        logger.error(s"Failed to send mail '$subject' to DAGR: ${ex.getMessage}", ex)
        throw ex
      }
}
