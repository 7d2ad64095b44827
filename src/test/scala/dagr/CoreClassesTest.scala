/*
 * Tests core classes against a local Pekko HTTP server that withServer binds to a free port, or
 * against an in-memory H2 result set, and awaits every future for up to thirty seconds. The
 * download test counts requests and checks that fetching an unchanged resource again yields None
 * and stores no second file. The log test refuses one PUT and then accepts the next, checking that
 * events stay queued until delivered. The remaining tests follow a relative redirect and check
 * that a content stream failing mid-read fails its upload.
 */
package dagr

import java.nio.file.Files
import java.time.{ZoneId, ZonedDateTime}
import java.util.concurrent.atomic.AtomicInteger

import com.typesafe.config.ConfigFactory
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.{DateTime, HttpRequest, HttpResponse, StatusCodes, Uri}
import org.apache.pekko.http.scaladsl.model.headers.{Location, `Last-Modified`}
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.DurationInt

/** Rules of the download, log-sending, HTTP and SQL-content classes that the jobs rest on and no job test reaches. */
class CoreClassesTest {
  import TestSupport.system
  /**
   * Binding, unmarshalling and stream runs all execute on the dispatcher of the shared actor
   * system from TestSupport.
   */
  given ExecutionContext = system.dispatcher

  /**
   * Waits at most 30 seconds; a slower future throws TimeoutException, and a failed future
   * rethrows its own exception, which the assertThrows in the SQL test depends on.
   */
  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  private def withServer[T](route: Route)(body: Int => T): T = {
    // Port 0 lets the OS choose a free port, and the port actually bound is read back from the
    // binding's local address.
    val binding = await(Http().newServerAt("localhost", 0).bind(route))
    // Unbinding in finally releases the port even when an assertion inside body throws.
    try body(binding.localAddress.getPort) finally await(binding.unbind())
  }

  @Test def downloaderStoresEachVersionOnceUnderItsLastModifiedTime(): Unit = {
    val requests = new AtomicInteger
    val modified = ZonedDateTime.of(2024, 3, 5, 14, 7, 9, 0, ZoneId.systemDefault())
    val route = path("AW_CIEMS.CSV") {
      // The inner block is evaluated again for each matching request, so this counts requests; the
      // two expected below show that the second download still contacts the server.
      requests.incrementAndGet()
      respondWithHeader(`Last-Modified`(DateTime(modified.toInstant.toEpochMilli))) { complete("KODS;NOSAUKUMS\n1;Ciems\n") }
    }
    val dir = Files.createTempDirectory("download")
    withServer(route) { port =>
      val downloader = new Downloader()
      val url = s"http://localhost:$port/AW_CIEMS.CSV"
      // The first download stores the file and reports a byte count above zero.
      assertTrue(await(downloader.download(url, dir.toString, "AW_CIEMS.CSV", ".csv")).exists(_.count > 0))
      // The second sees the same Last-Modified value and yields None, adding no file.
      assertEquals(None, await(downloader.download(url, dir.toString, "AW_CIEMS.CSV", ".csv")))
    }
    assertEquals(2, requests.get)
    // The stored name is the base name, then the modified time with underscores in place of
    // separators, then the extension; splitting on either slash makes the check independent of the
    // OS path style.
    assertEquals(List("AW_CIEMS.CSV2024_03_05T14_07_09.csv"), Files.list(dir).toArray.map(_.toString.split("[/\\\\]").last).toList)
  }

  @Test def logEventsStayUntilTheTargetAcceptsThem(): Unit = {
    val accept = new java.util.concurrent.atomic.AtomicBoolean(false)
    val received = new java.util.concurrent.atomic.AtomicReference[String]
    val route = concat(
      path("token") { complete("""{"access_token": "t", "token_type": "Bearer", "expires_in": 3600}""") },
      path("target" / "connector_log") {
        put {
          entity(as[String]) { body =>
            // Until accept is set this answers 503, so the first sendLog cannot deliver the event.
            if (accept.get) { received.set(body); complete(StatusCodes.OK) }
            else complete(StatusCodes.ServiceUnavailable)
          }
        }
      })
    withServer(route) { port =>
      val config = ConfigFactory.parseString(
        s"""target_server_uri = "http://localhost:$port/target"
           |sts.uri = "http://localhost:$port/token"
           |provider { client_id = c, client_secret = s }""".stripMargin)
      val http = new HttpClient
      val infoToDagr = new InfoToDagr(config, http, new SecurityTokenServiceClient(config, "provider", http))
      // Logging through SLF4J places the event in DagrLogbackEvents, the queue that sendLog sends
      // from.
      org.slf4j.LoggerFactory.getLogger("dagr.test").error("broken {}", "pipe")
      val event = "\"msg\":\"broken pipe\"" // the message with its arguments in place
      await(infoToDagr.sendLog(false))
      // After the refused PUT the event is still queued.
      assertTrue(DagrLogbackEvents.getData().exists(_.events.exists(_.contains(event))))
      accept.set(true)
      await(infoToDagr.sendLog(false))
      assertTrue(received.get.contains(event), received.get)
      // Once the target accepts the PUT, the event leaves the queue.
      assertFalse(DagrLogbackEvents.getData().exists(_.events.exists(_.contains(event))))
    }
  }

  @Test def redirectToARelativeLocationIsFollowed(): Unit = {
    val route = concat(
      path("a" / "old") { complete(HttpResponse(StatusCodes.Found, List(Location(Uri("new"))))) },
      path("a" / "new") { complete("moved") })
    withServer(route) { port =>
      // The relative Location "new" resolves against /a/old to /a/new.
      val response = await(new HttpClient().doRequest(HttpRequest(uri = s"http://localhost:$port/a/old")))
      assertEquals("moved", await(Unmarshal(response).to[String]))
    }
  }

  @Test def sqlContentThatFailsToReadFailsItsUpload(): Unit = {
    val conn = java.sql.DriverManager.getConnection("jdbc:h2:mem:")
    try {
      val rs = conn.createStatement.executeQuery("select 1")
      rs.next()
      // Yields three bytes, then throws IOException on the fourth read.
      val content = new java.io.InputStream {
        private var n = 0
        def read(): Int = { n += 1; if (n > 3) throw new java.io.IOException("disk gone") else 'a' }
      }
      // The read failure must fail the materialized future instead of being swallowed; await
      // rethrows it for assertThrows.
      val upload = Source.fromGraph(new SqlFileHandler.SingleRowResultSetSource(rs, content)).runWith(Sink.ignore)
      assertThrows(classOf[java.io.IOException], () => await(upload))
    } finally conn.close()
  }
}
