/*
 * Sends content with an HTTP PUT to a configured server after fetching a bearer token, and the
 * returned future fails if either step fails.
 */
package dagr

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.HttpMethods.PUT
import org.apache.pekko.http.scaladsl.model.headers.{ Authorization, OAuth2BearerToken }
import org.apache.pekko.http.scaladsl.model.{ HttpEntity, HttpRequest, HttpResponse, Uri }
import com.typesafe.config.Config
import scala.concurrent.{ ExecutionContext, Future }

class Uploader(config: Config, http: HttpClient, tokenS: SecurityTokenServiceClient)(implicit system: ActorSystem, ec: ExecutionContext) {
  /**
   * Read once at construction; Typesafe Config throws if the key is missing.
   */
  private val target_server_uri = config.getString("target_server_uri")

  def upload(path: String, content: HttpEntity): Future[HttpResponse] = {
    for {
      // A fresh token is fetched for every upload, before the request is built.
      token <- tokenS.getToken

      response <- http.doRequest(HttpRequest(
        PUT,
        uri = Uri(target_server_uri + "/" + {if (path != null && path.startsWith("/")) path.substring(1) else path}),
        headers = List(Authorization(OAuth2BearerToken(token.access_token))),
        entity = HttpEntity(content.contentType, content.dataBytes)))

    } yield response

  }

}
