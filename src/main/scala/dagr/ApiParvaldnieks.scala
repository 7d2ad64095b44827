package dagr

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

import com.typesafe.config.Config
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken, RawHeader}
import org.apache.pekko.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshal}
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

/**
 * Client of the API manager (settings `remote.api-parvaldnieks.*`): tokens with client credentials
 * and scope, and data requests with them.
 */
class ApiParvaldnieks(config: Config, http: HttpClient)(implicit system: ActorSystem, ec: ExecutionContext) {
  private val logger = LoggerFactory.getLogger("dagr.api-parvaldnieks")
  private val tokenUrl = config.getString("remote.api-parvaldnieks.token_url")
  private val clientId = config.getString("remote.api-parvaldnieks.client_id")
  private val clientSecret = config.getString("remote.api-parvaldnieks.client_secret")
  private val changesUrl = config.getString("remote.api-parvaldnieks.changes.url")

  /** Prefix of `api-parvaldnieks:` attachment paths. */
  val apiParvaldnieksHost: String = config.getString("remote.api-parvaldnieks.host")
  val replaceEntityNrInTrackingLogWithHash: Boolean =
    config.getBoolean("remote.api-parvaldnieks.replaceEntityNrInTrackingLogWithHash")

  private def encode(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8)

  /**
   * A new token for the given scope parameters (name and an already URL-encoded value) on each call,
   * POSTed with the client credentials to the token URL.
   */
  def getToken(scopeParams: List[(String, String)] = Nil): Future[AccessToken] = {
    val form = (List("grant_type" -> "client_credentials", "client_id" -> encode(clientId),
      "client_secret" -> encode(clientSecret)) ++ scopeParams).map { case (k, v) => s"$k=$v" }.mkString("&")
    logger.debug(s"Requesting token from $tokenUrl${if (scopeParams.nonEmpty) " with scope" else ""}")
    http.doRequest(HttpRequest(
      method = HttpMethods.POST,
      uri = Uri(tokenUrl),
      entity = HttpEntity(ContentType(MediaTypes.`application/x-www-form-urlencoded`), form)
    )).flatMap(AccessToken.fromResponse)
  }

  /**
   * GETs `dataRequestUrl` with `params` added to its query and the bearer token, and unmarshals the
   * answer. The request id goes with the request as a header when `withTransactionId`; the log shows
   * `debugUriOpt` in place of the URL when given.
   */
  def getData[T](
      token: AccessToken,
      params: Map[String, String] = Map.empty,
      dataRequestUrl: String = changesUrl,
      withTransactionId: Boolean = false,
      extraHeaders: Seq[HttpHeader] = Nil,
      getDataUuid: UUID = UUID.randomUUID,
      debugUriOpt: Option[String] = None,
  )(implicit unmarshaller: FromEntityUnmarshaller[T]): Future[T] = {
    val uri = Uri(dataRequestUrl)
    val query = Uri.Query((uri.query().filterNot(p => params.contains(p._1)) ++ params)*)
    val headers = List(Authorization(OAuth2BearerToken(token.access_token))) ++
      (if (withTransactionId) List(RawHeader("X-Transaction-Id", getDataUuid.toString)) else Nil) ++
      extraHeaders
    http.doRequest(HttpRequest(uri = uri.withQuery(query), headers = headers), uuid = getDataUuid, debugUriOpt = debugUriOpt)
      .flatMap(response => Unmarshal(response.entity).to[T])
  }

  def entityNrHash(entityNr: String): String = DataParserUtils.entityNrHash(entityNr)

  /** A not-found answer of the API manager: nothing to fetch, not an error. */
  def isIgnorableException(ex: Throwable): Boolean = ex match {
    case ce: ClientException =>
      ce.status == StatusCodes.NotFound || Option(ce.responseContent).exists(_.contains("\"ENTITY_NOT_FOUND\""))
    case _ => false
  }
}
