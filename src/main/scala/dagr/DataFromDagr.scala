/*
 * Reads a JSON stream of records from a remote service over HTTP and turns each element into a
 * Record. A bearer token is fetched first, then a GET carries it plus an optional permission
 * header, and the response body is unmarshalled as a stream of maps. source maps toRecord over
 * that stream, swaps in a no-op completion callback and tags it "from-dagr".
 */
package dagr

import _root_.io.bullet.borer.compat.pekkoHttp._
import _root_.io.bullet.borer.Decoder
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.common._
import org.apache.pekko.http.scaladsl.model.headers._
import org.apache.pekko.http.scaladsl.model.{HttpMethods, HttpRequest, MediaRange, MediaTypes, Uri}
import org.apache.pekko.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshal}
import org.apache.pekko.stream.scaladsl.Source
import com.typesafe.config._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class DataFromDagr(override val config: Config, view_name: String, http: HttpClient)
                  (implicit system: ActorSystem, ec: ExecutionContext)
  extends ConnectorData {

  private val target_server_uri = config.getString("target_server_uri")
  /**
   * Keys under "consumer" override top-level ones for the token client; anything missing there
   * falls back to the top level.
   */
  val stsConfig = if(config.hasPath("consumer"))config.getConfig("consumer").withFallback(config) else config
  val stsClient = new SecurityTokenServiceClient(stsConfig, "consumer", http)
  val consumer_service_uri =
    // Without consumer_service_uri, a target "srv" and view "orders" give "srv/orders?offset=0".
    Option("consumer_service_uri")
      .filter(config.hasPath)
      .map(config.getString)
      .getOrElse(s"$target_server_uri/$view_name?offset=0")

  val permission_number_headers =
    // Holds zero or one header, so nothing extra is sent when the key is absent.
    Option("consumer_permission_number")
      .filter(config.hasPath)
      .map(config.getString)
      .map(RawHeader("X-DAGR-Permission", _))
      .toSeq

  override def syncType: SyncType = SyncTypeDiffAll

  def largeFrameJsonStreamUnmarshaller[T: Decoder]: FromEntityUnmarshaller[Source[T, NotUsed]] =
    // Accepts JSON frames up to 8 * 1024 * 1024 bytes (8 MiB); a larger element fails the stream.
    borerStreamUnmarshaller[T](
      new JsonEntityStreamingSupport(8 * 1024 * 1024))

  def sourceOfMapsFromChangesService(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Source[Map[String,Any], NotUsed]] = {

    implicit val decoder: Decoder[Map[String, Any]] = JsonAnyValueDecoder.toMapDecoder[Map[String, Any]](using summon, () => Map.empty)

    for {
      token <- stsClient.getToken
      request <- http.doRequest(HttpRequest(method = HttpMethods.GET,
        uri = Uri(consumer_service_uri),
        headers = Seq(
          Accept(MediaRange(MediaTypes.`application/json`)),
          Authorization(OAuth2BearerToken(token.access_token))) ++ permission_number_headers
      ))
      maps <- Unmarshal(request.entity).to[Source[Map[String, Any], NotUsed]](largeFrameJsonStreamUnmarshaller, implicitly, implicitly)
    } yield maps.recover {
      case e: Throwable =>
        throw e
    }.named(s"from-dagr-for-$view_name")
  }

  private val valueRenderer = new Renderer(config)

  def toRecord(record: Map[String,Any]): Record = {
    // Missing "key", "value" or "offset" throws NoSuchElementException, while null timestamp and
    // value become null fields; offset "42" gives position 42.
    Record(
      key = record("key").toString,
      timestamp = record.get("timestamp").filter(_ != null).map(_.toString).orNull,
      value = Option(record("value")).map(v => valueRenderer.renderValue(v)).orNull,
      position = record("offset").toString.toLong
    )
  }

  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo,Source[Record, Try[_] => Unit])]] = {
    sourceOfMapsFromChangesService(ts, schedulerInfo)
      .map(_.map(toRecord))
      .map(_.mapMaterializedValue(_ => (_: Try[_]) => {}))
      .map(Option(_).map(x => (SourceInfo("from-dagr"),x)))
  }

}
