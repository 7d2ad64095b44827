package dagr

import com.typesafe.config.Config
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.{FormData, HttpMethods, HttpRequest, HttpResponse, Uri}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.slf4j.LoggerFactory
import spray.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/** An OAuth2 access token as a token service answers it. */
case class AccessToken(access_token: String, expires_in: Long)

object AccessToken {
  /** Reads `{"access_token": ..., "expires_in": <seconds>}`; a missing expires_in gives a token that is not kept. */
  def fromResponse(response: HttpResponse)(implicit system: ActorSystem, ec: ExecutionContext): Future[AccessToken] =
    Unmarshal(response.entity).to[String].map { body =>
      val fields = body.parseJson.asJsObject.fields
      AccessToken(
        fields.get("access_token") match {
          case Some(JsString(token)) => token
          case _ => sys.error("Token service answer has no access_token")
        },
        fields.get("expires_in").collect { case JsNumber(n) => n.toLong }.getOrElse(0L))
    }
}

/**
 * Keeps the token `fetch` gives until shortly before it expires, so callers asking for a token
 * every request share one; a failed fetch is not kept, the next call fetches again.
 */
class TokenKeeper(fetch: () => Future[AccessToken])(implicit ec: ExecutionContext) {
  private val renewBeforeExpiryMillis = 10 * 1000L
  /** The token with the time (epoch millis) from which it is renewed. */
  private var current: Future[(AccessToken, Long)] = null

  def get: Future[AccessToken] = synchronized {
    val reusable = current != null && (current.value match {
      case None => true // still being fetched
      case Some(Success((_, renewAt))) => System.currentTimeMillis < renewAt
      case Some(Failure(_)) => false
    })
    if (!reusable) {
      val requestedAt = System.currentTimeMillis
      current = fetch().map(t => (t, requestedAt + t.expires_in * 1000L - renewBeforeExpiryMillis))
    }
    current.map(_._1)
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

  private val keeper = new TokenKeeper(() => {
    logger.debug(s"Requesting token for $clientId from $stsUri")
    http.doRequest(HttpRequest(
      method = HttpMethods.POST,
      uri = Uri(stsUri),
      entity = FormData(
        "grant_type" -> "client_credentials",
        "client_id" -> clientId,
        "client_secret" -> clientSecret).toEntity
    )).flatMap(AccessToken.fromResponse)
  })

  def getToken: Future[AccessToken] = keeper.get
}
