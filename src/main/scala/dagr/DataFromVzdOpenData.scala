/*
 * Downloads the VZD open-data files named in the config into the input directory, then reports
 * which local files belong to each URL group. getVzdAddressFileNames runs one download per
 * address, history and metadata URL, one after another. Only when every download wrote bytes does
 * it prune older copies with deleteOutdated and list the remaining files with getRelatedFiles. All
 * file matching relies on a local name starting with the URL's last path segment.
 */
package dagr

import com.typesafe.config.Config
import org.apache.pekko.actor.ActorSystem
import org.slf4j.{Logger, LoggerFactory}

import java.nio.file.{Files, Path, Paths}
import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, ZoneId}
import org.apache.pekko.stream.IOResult

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Using
import scala.jdk.CollectionConverters.ListHasAsScala

class DataFromVzdOpenData(config: Config) {

  val logger: Logger = LoggerFactory.getLogger("dagr.vzd")
  implicit val system: ActorSystem = Connector.system
  implicit val ec: ExecutionContext = Connector.ec

  /**
   * A URL without a slash is returned whole, because lastIndexOf gives -1 and substring then
   * starts at 0.
   */
  private def fileNameFromUrl(url: String): String =
    url.substring(url.lastIndexOf("/") + 1)

  /**
   * The regex and the format must describe the same layout, since a timestamp is only parsed after
   * the regex matches the entire remainder.
   */
  private val formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd'T'HH_mm_ss")
  private val dateTimeRegex = "\\d{4}_\\d{2}_\\d{2}T\\d{2}_\\d{2}_\\d{2}".r

  /**
   * For each URL, keeps the newest matching file and deletes the rest; with zero or one match
   * nothing is deleted.
   */
  private def deleteOutdated(urls: List[String], directory: String, postfix: String): Unit = {
    urls.map(fileNameFromUrl)
      .foreach {
        fileNameInUrl =>
          // search in the directory all files starting with fileNameInUrl
          val paths = Using.resource(Files.list(Paths.get(directory)))(_
            .filter(_.getFileName.toString.startsWith(fileNameInUrl))
            .toArray())
            .map(_.asInstanceOf[Path])
          // extract the date time string between fileNameInUrl and postfix, parse date time string to LocalDateTime
          val withTimes: Array[(Path, Long)] =
            paths
              .map {
                p =>
                  p.getFileName.toString.
                    stripPrefix(fileNameInUrl).
                    stripSuffix(postfix) match {
                    // The remainder is read as system-local time and turned into epoch
                    // milliseconds so that files sort chronologically.
                    case dt: String if dateTimeRegex.matches(dt) =>
                      p -> LocalDateTime.parse(dt, formatter).
                        atZone(ZoneId.systemDefault()).
                        toInstant.toEpochMilli
                    // A name with no valid timestamp gets 0, so it sorts first and is deleted
                    // whenever another matching file exists.
                    case _ => p -> 0L
                  }
              }
          // keep the newest, delete the rest
          withTimes
            .sortBy(_._2)
            .dropRight(1)
            .foreach {
              case (p, _) =>
                // A failed delete is only logged and does not stop the remaining deletions.
                if (!p.toFile.delete()) {
                  logger.warn(s"Unable to delete file: $p")
                } else {
                  logger.debug(s"Outdated file $p deleted")
                }
            }
      }
  }

  /**
   * Each matching file is paired with the upper-cased URL file name, so one URL with several local
   * copies yields several entries.
   */
  private def getRelatedFiles(urls: List[String], directory: String): List[(String, Path)] =
    urls.map(fileNameFromUrl)
      .flatMap {
        fileNameInUrl =>
          // search in the directory all files starting with fileNameInUrl
          Using.resource(Files.list(Paths.get(directory)))(_
            .filter(_.getFileName.toString.startsWith(fileNameInUrl))
            .toArray())
            .map(_.asInstanceOf[Path])
            .map(p => fileNameInUrl.toUpperCase -> p)
      }

  /**
   * The tuple holds address, history and metadata files in that order.
   */
  def getVzdAddressFileNames: Future[(List[(String, Path)], List[(String, Path)], List[(String, Path)])] = {
    // prepare download of VZD data
    val AddressUrls = config.getStringList("VZD.open-data.urls").asScala.toList
    val AddressHistoryUrls = config.getStringList("VZD.open-data.history-urls").asScala.toList
    val AddressMdUrls = config.getStringList("VZD.open-data.metadata-urls").asScala.toList
    val directory = config.getString("input-files")
    val downloader = new Downloader()

    (AddressUrls.map(url => (url, directory, fileNameFromUrl(url), ".csv")) ++
      AddressHistoryUrls.map(url => (url, directory, fileNameFromUrl(url), "_his.csv")) ++
      AddressMdUrls.map(url => (url, directory, fileNameFromUrl(url), ".csv")))
      .foldLeft(Future.successful(Nil: List[Option[IOResult]])) {
        // Each download starts only after the previous Future completes, and its result is
        // appended in the same order as the URLs.
        case (resF, (url, dir, file, postfix)) =>
          resF.flatMap(res => downloader.download(url, dir, file, postfix).map(r => res ++ List(r)))
      }
      .map {
        case Nil =>
          // download did not start - return empty lists
          (Nil, Nil, Nil)
        case list if list.forall(_.isEmpty) =>
          // there were no files to download & store - return empty lists
          (Nil, Nil, Nil)
        // Every result must be Some with a positive byte count, or the match falls through to the
        // error case.
        case list if list.forall(_.exists(_.count > 0)) =>
          // all files downloaded & stored - treat locally available files as normal input & delete older versions
          deleteOutdated(AddressUrls, directory, ".csv")
          deleteOutdated(AddressHistoryUrls, directory, "_his.csv")
          deleteOutdated(AddressMdUrls, directory, ".csv")
          (getRelatedFiles(AddressUrls, directory),
            getRelatedFiles(AddressHistoryUrls, directory),
            getRelatedFiles(AddressMdUrls, directory))
        // Mixed outcomes, such as some None results or a zero-byte write, fail the Future with the
        // whole result list in the message.
        case other => sys.error(s"Download failed: $other")
      }
  }
}
