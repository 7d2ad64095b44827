/*
 * Asks the target server for a dataset's description, sending the bearer token and any permission
 * headers, and keeps only a non-blank string `structure` field.
 */
package dagr

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.{HttpHeader, HttpMethods, HttpRequest, MediaRange, MediaTypes, StatusCodes, Uri}
import org.apache.pekko.http.scaladsl.model.headers.{Accept, Authorization, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.util.ByteString

import scala.concurrent.{ExecutionContext, Future}

object RemoteDatasetStructure {
  /**
   * The `structure` of the dataset as the target server describes it (`dataset/<name>`, or
   * `dataset_in_sandbox/<name>` for a `sandbox/<name>`); None when the target has none (no structure, or 404).
   */
  def getRemoteDatasetStructure(
      http: HttpClient,
      token: AccessToken,
      target_server_uri: String,
      permissionHeadersOpt: Option[Seq[HttpHeader]],
      dataset_name: String,
  )(implicit system: ActorSystem, ec: ExecutionContext): Future[Option[String]] = {
    // The prefix is cut at the first slash, so "sandbox/a/b" asks for `dataset_in_sandbox/a/b`. A
    // name such as "sandbox2" has no "sandbox/" prefix and stays under `dataset/`.
    val path =
      if (dataset_name.startsWith("sandbox/")) s"dataset_in_sandbox/${dataset_name.substring(dataset_name.indexOf("/") + 1)}"
      else s"dataset/$dataset_name"
    http.doRequest(HttpRequest(
      method = HttpMethods.GET,
      uri = Uri(s"$target_server_uri/$path"),
      headers = List(
        Accept(MediaRange(MediaTypes.`application/json`)),
        Authorization(OAuth2BearerToken(token.access_token))
      ) ++ permissionHeadersOpt.getOrElse(Nil)
    )).flatMap(response => Unmarshal(response).to[ByteString])
      .map(bytes => JsonAnyValueDecoder.decodeToMap[Map[String, Any]](bytes).get("structure") match {
        // A missing field, a non-string value or blank text gives None, as a 404 does. Any other
        // failed status or parse error fails the future.
        case Some(s: String) if s.trim.nonEmpty => Some(s)
        case _ => None
      })
      .recover { case e: ClientException if e.status == StatusCodes.NotFound => None }
  }
}
