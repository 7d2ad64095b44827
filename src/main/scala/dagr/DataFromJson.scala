/*
 * Streams records from the first JSON file in a configured directory whose name fully matches a
 * configured regex. The file is decoded as one JSON document into a stream of maps. Each map is
 * made compatible with the view and built into a record by the renderer. The stream's materialized
 * value becomes a callback that renames the file to a `.done` sibling after a successful run. When
 * no file matches, source yields None.
 */
package dagr

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success
import scala.util.Try
import scala.util.Using
import scala.util.matching.Regex

import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.common.JsonEntityStreamingSupport
import org.apache.pekko.http.scaladsl.model.ContentTypes
import org.apache.pekko.http.scaladsl.model.HttpEntity
import org.apache.pekko.http.scaladsl.unmarshalling.FromEntityUnmarshaller
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.stream.scaladsl.Source
import org.mojoz.querease.Querease
import org.slf4j.LoggerFactory

import com.typesafe.config.Config

import io.bullet.borer.Decoder
import io.bullet.borer.compat.pekkoHttp.borerStreamUnmarshaller

class DataFromJson(
  override val config: Config,
  qe: Querease,
  view_name: String)(implicit
  system: ActorSystem,
  ec: ExecutionContext) extends ConnectorData {

  private val logger = LoggerFactory.getLogger("dagr.json")
  private val viewDef = qe.viewDef(view_name)

  private val directory = config.getString("json.files.directory")
  private val filename_pattern = config.getString("json.files.filename_pattern")
  implicit val decoder: Decoder[Map[String, Any]] = JsonAnyValueDecoder.toMapDecoder[Map[String, Any]](using summon, () => Map.empty)

  val renderer = new Renderer(config, qe, view_name)

  /**
   * Each regex must match the whole file name, so ".*\\.json" picks "a.json" but not
   * "a.json.done". Matches are sorted within each pattern and concatenated in pattern order; Using
   * closes the directory stream.
   */
  def getFiles(dir: String, patterns: String*): Seq[Path] =
    patterns.map(new Regex(_)).flatMap { regex =>
      Using.resource(Files.list(Paths.get(dir)))(_
        .filter(p => regex.matches(p.getFileName.toString))
        .toArray)
        .map(_.asInstanceOf[Path])
        .sorted
        .toSeq
    }

  /**
   * Passing fromFileExists = true skips the existence check on the source.
   */
  def moveFile(from: Path, to: Path, fromFileExists: Boolean = false): Unit =
    if (fromFileExists || from.toFile.exists) {
      if (to.toFile.exists)
        // The old target is deleted first because Files.move without options fails when the target
        // already exists.
        Files.delete(to)
      Files.move(from, to)
    }

  /**
   * Single json document stream (not line by line, for example) unmarshaller.
   * NOTE: single document stream elements still must be read fully into memory.
   */
  def largeFrameJsonStreamUnmarshaller[T: Decoder]: FromEntityUnmarshaller[Source[T, NotUsed]] = {
    // maximum size of a single stream element
    implicit val streamingSupport: JsonEntityStreamingSupport =
      // 8 * 1024 * 1024 = 8388608 bytes is the limit for one stream element.
      new JsonEntityStreamingSupport(maxObjectSize = 8 * 1024 * 1024)
    borerStreamUnmarshaller[T]
  }

  private def onComplete(f: Path)(result: Try[_]): Unit = result match {
    // On failure the file keeps its name, so a later source call can find it again.
    case Success(_) => moveFile(f, f.resolveSibling(s"${f.getFileName}.done"))
    case Failure(_) =>
  }

  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo) =
      getFiles(directory, filename_pattern).headOption.map { f =>
        logger.info(s"Found file ${f.getFileName}")
        val entity = HttpEntity.fromPath(ContentTypes.`application/json`, f)
        Unmarshal(entity)
          .to[Source[Map[String, Any], NotUsed]](using largeFrameJsonStreamUnmarshaller, implicitly, implicitly)
          .map(_.map { m =>
            val compatible = qe.toCompatibleMap(m, viewDef)
            renderer.buildRecord(compatible)
          }.mapMaterializedValue(_ => onComplete(f)))
          .map(source => Some(SourceInfo(s"file ${f.getFileName}"), source))
      } getOrElse Future.successful(None)
}
