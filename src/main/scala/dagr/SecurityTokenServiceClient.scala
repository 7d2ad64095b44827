package dagr

import com.typesafe.config.Config
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.{FormData, HttpMethods, HttpRequest, HttpResponse, Uri}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.slf4j.LoggerFactory
import spray.json._

import scala.concurrent.{ExecutionContext, Future}

/** An OAuth2 access token as a token service answers it. */
case class AccessToken(access_token: String)

object AccessToken {
  /** Reads `{"access_token": ...}`. */
  def fromResponse(response: HttpResponse)(implicit system: ActorSystem, ec: ExecutionContext): Future[AccessToken] =
    Unmarshal(response.entity).to[String].map { body =>
      body.parseJson.asJsObject.fields.get("access_token") match {
        case Some(JsString(token)) => AccessToken(token)
        case _ => sys.error("Token service answer has no access_token")
      }
    }
}

/**
 * Client of the token service (setting `sts.uri`): gets a bearer token with the client credentials
 * at `<name>.client_id` and `<name>.client_secret`.
 */
class SecurityTokenServiceClient(config: Config, name: String, http: HttpClient)(implicit system: ActorSystem, ec: ExecutionContext) {
  private val logger = LoggerFactory.getLogger("dagr.sts")
  private val stsUri = config.getString("sts.uri")
  private val clientId = config.getString(s"$name.client_id")
  private val clientSecret = config.getString(s"$name.client_secret")

  /** A new token on each call. */
  def getToken: Future[AccessToken] = {
    logger.debug(s"Requesting token for $clientId from $stsUri")
    http.doRequest(HttpRequest(
      method = HttpMethods.POST,
      uri = Uri(stsUri),
      entity = FormData(
        "grant_type" -> "client_credentials",
        "client_id" -> clientId,
        "client_secret" -> clientSecret).toEntity
    )).flatMap(AccessToken.fromResponse)
  }
}
