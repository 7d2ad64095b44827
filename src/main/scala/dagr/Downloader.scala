package dagr

import java.nio.file.{Files, Paths, StandardCopyOption}
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.HttpRequest
import org.apache.pekko.http.scaladsl.model.headers.`Last-Modified`
import org.apache.pekko.stream.IOResult
import org.apache.pekko.stream.scaladsl.FileIO
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure

/** Downloads files, each version once, stored under a name with its Last-Modified time. */
class Downloader()(implicit system: ActorSystem, ec: ExecutionContext) {
  private val logger = LoggerFactory.getLogger("dagr.download")
  private val http = new HttpClient
  // The time part of the stored name; DataFromVzdOpenData reads it back in the same zone.
  private val formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd'T'HH_mm_ss").withZone(ZoneId.systemDefault())

  /**
   * GETs `url` into `<dir>/<fileName><Last-Modified time><postfix>` (the download time when the answer
   * has no Last-Modified). None when that file is already there: the answer is then not read.
   */
  def download(url: String, dir: String, fileName: String, postfix: String): Future[Option[IOResult]] =
    http.doRequest(HttpRequest(uri = url)).flatMap { response =>
      val modified = response.header[`Last-Modified`].map(h => Instant.ofEpochMilli(h.date.clicks)).getOrElse(Instant.now)
      val target = Paths.get(dir, fileName + formatter.format(modified) + postfix)
      if (Files.exists(target)) {
        logger.debug(s"$target is already stored, skipping download of $url")
        response.discardEntityBytes()
        Future.successful(None)
      } else {
        logger.info(s"Downloading $url to $target")
        // Written under a temporary name first, so a broken download is never taken for the file.
        val part = Files.createTempFile(Paths.get(dir), ".download-", ".part")
        response.entity.dataBytes.runWith(FileIO.toPath(part)).map { result =>
          Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
          Some(result)
        }.andThen { case Failure(_) => Files.deleteIfExists(part) }
      }
    }
}
