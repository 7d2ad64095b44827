/*
 * Streams records as one JSON array in a single PUT to the dataset's update endpoint, authorised
 * by a bearer token fetched on each call. It can first send a probe PUT with an empty array. Every
 * read and write of the mutable state goes through this instance's lock: the in-progress flag, the
 * last streamed record and the last call time. After a successful response, the last record
 * streamed is passed to onBatchSuccess.
 */
package dagr

import scala.concurrent.{ExecutionContext, Future}
import org.apache.pekko.http.scaladsl.model.*
import com.typesafe.config.Config
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.headers.Authorization
import org.apache.pekko.http.scaladsl.model.headers.OAuth2BearerToken
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import spray.json.JsString

import scala.util.Failure
import scala.util.Success

final case class DataUpdateRecord(key: String, value: String)

class Updater(
               config: Config,
               http: HttpClient,
               tokenS: SecurityTokenServiceClient,
               dataset_full_name: String,
               onBatchSuccess: Record => Unit
             )(implicit system: ActorSystem, ec: ExecutionContext) {

  /**
   * For "sandbox/team/sales/daily" the name becomes "sales/daily", and the next line yields
   * "/sandbox/team", which is appended to the server URI.
   */
  private val dataset_name = if (dataset_full_name.startsWith("sandbox/")) dataset_full_name.split("/").drop(2).mkString("/") else dataset_full_name
  private val maybe_sandbox = if (dataset_full_name.startsWith("sandbox/")) dataset_full_name.split("/").take(2).mkString("/", "/", "") else ""
  private val target_server_uri = config.getString("target_server_uri") + maybe_sandbox

  private val do_connection_test            = config.getBoolean("do_connection_test")
  private val connection_test_interval_ms   = config.getDuration("connection_test_interval").toMillis

  /**
   * Set before each upload and cleared only on success, so after a failure
   * incompleteOrFailedUpdates stays true until a later update succeeds.
   */
  private var doingUpdates: Boolean = false
  private var lastRecord: Option[Record] = None
  private var lastUpdate: Long = 0L

  private def setDoingUpdates(): Unit =
    synchronized(this.doingUpdates = true)
  private def setUpdatesSuccess(): Unit =
    synchronized(this.doingUpdates = false)

  private def setLastRecord(last: Option[Record]): Unit =
    synchronized(this.lastRecord = last)
  private def getLastRecord(): Option[Record] =
    synchronized(lastRecord)

  private def setLastUpdate(epochMs: Long): Unit =
    synchronized(this.lastUpdate = epochMs)
  private def getLastUpdate(): Long =
    synchronized(lastUpdate)

  def incompleteOrFailedUpdates: Boolean = synchronized(doingUpdates)

  /**
   * Completed future used when the probe is skipped, so the upload step runs at once.
   */
  private val futureSuccessful = Future.successful(())

  // template for request
  private val requestTemplate = HttpRequest(
    method = HttpMethods.PUT,
    uri = Uri(s"$target_server_uri/update/$dataset_name"),
    entity = HttpEntity(ContentTypes.`application/json`, ByteString("[]"))
  )
  private def headers(access_token: String): Seq[Authorization] =
    Seq(Authorization(OAuth2BearerToken(access_token)))

  def update(source: Source[Record, NotUsed]): Future[HttpResponse] = {

    // The probe and the upload both reuse the same fetched token.
    tokenS.getToken.flatMap { token =>
      {
        if (do_connection_test) {
          val now_ms = System.currentTimeMillis()
          val last = getLastUpdate()
          // The stored time is refreshed on every call, not only when a probe is sent. So a probe
          // goes out only when the gap since the previous update call exceeds the interval. Its
          // response is not inspected; only a failed future stops the upload.
          setLastUpdate(now_ms)
          if (last + connection_test_interval_ms < now_ms)
            http.doRequest(requestTemplate.withHeaders(headers(token.access_token)))
          else
            futureSuccessful
        }
        else
          futureSuccessful
      }.flatMap { _ =>
        setDoingUpdates()
        // The body is streamed, not built in memory. intersperse adds "[" before the objects,
        // ",\n" between them and "]\n" after, so an empty source still sends "[]\n".
        http.doRequest(requestTemplate
          .withHeaders(headers(token.access_token))
          .withEntity(HttpEntity(ContentTypes.`application/json`,
            source.statefulMap[Option[Record], ByteString](() => None)(
              (last, record) => {
                val jsKey = JsString(String.valueOf(record.key)).compactPrint
                // A null timestamp or value is concatenated as the bare word null, giving JSON
                // null.
                val jsTs = if (record.timestamp != null) JsString(record.timestamp).compactPrint else null
                val jsValue = if (record.value != null) JsString(record.value).compactPrint else null
                (Option(record), ByteString("{\"key\": " + jsKey + ", \"timestamp\": " + jsTs + ", \"value\": " + jsValue + "}"))
              },
              last => {
                // Runs when the stream completes and stores the final state, the last record sent.
                // Returning None emits nothing more.
                setLastRecord(last)
                None
              }
            ).intersperse(ByteString("["), ByteString(",\n"), ByteString("]\n"))
          )))
      }.andThen {
        case Success(_) =>
          setUpdatesSuccess()
          getLastRecord().foreach(onBatchSuccess)
        // doingUpdates stays true and onBatchSuccess is not called.
        case Failure(_) =>
        // stays incomplete
      }
    }
  }
}
