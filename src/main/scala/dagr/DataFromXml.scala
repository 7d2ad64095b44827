/*
 * Streams records out of XML files found in a configured directory, one file per call to source.
 * Matching files are listed and sorted, and only the first is read. It is parsed as a stream and
 * cut into subtrees at the configured element path. Each subtree becomes a nested map, is fitted
 * to the view and is rendered as a record. The stream's materialized value is a callback: on
 * Success it renames the file with a .done suffix, and on Failure it leaves the file in place.
 */
package dagr

import org.apache.pekko.actor.ActorSystem
import com.typesafe.config.Config
import org.mojoz.querease.Querease
import org.w3c.dom
import org.w3c.dom.Element

import scala.concurrent.{ ExecutionContext, Future }
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.matching.Regex
import scala.util.{ Failure, Success, Try, Using }

class DataFromXml(override val config: Config, qe: Querease, view_name: String)(
  implicit system: ActorSystem, ec: ExecutionContext) extends ConnectorData {
  import java.nio.file.{ Files, Path, Paths }
  import org.apache.pekko.stream.connectors.xml.scaladsl._
  import org.apache.pekko.stream.scaladsl._

  private val logger = org.slf4j.LoggerFactory.getLogger("dagr.xml")
  private val viewDef = qe.viewDef(view_name)
  private val directory = config.getString("xml.files.directory")
  private val filename_pattern = config.getString("xml.files.filename_pattern")
  private val records_path = config.getStringList("xml.files.records_path").asScala.toVector

  // reusable functions for file handling
  def getFiles(dir: String, patterns: String*): Seq[Path] =
    // Regex.matches needs the whole file name to match. Each pattern's hits are sorted on their
    // own and then joined, so a file that matches two patterns is listed twice. Using closes the
    // directory stream.
    patterns.map(new Regex(_)).flatMap { regex =>
      Using.resource(Files.list(Paths.get(dir)))(_
        .filter(p => regex.matches(p.getFileName.toString))
        .toArray())
        .map(_.asInstanceOf[Path])
        .sorted
        .toSeq
    }
  /**
   * Passing fromFileExists as true skips the existence check. An existing target is deleted first,
   * because Files.move with no options fails when the target exists.
   */
  def moveFile(from: Path, to: Path, fromFileExists: Boolean = false): Unit =
    if (fromFileExists || from.toFile.exists) {
      if (to.toFile.exists) Files.delete(to)
      Files.move(from, to)
    }
  private def onComplete(f: Path)(result: Try[_]): Unit = {
    result match {
      case Success(_) =>
        moveFile(f, f.resolveSibling(s"${f.getFileName}.done"))
      case Failure(_) =>
    }
  }

  // xml to map conversion
  def nodeListToMap(nodeList: dom.NodeList): Map[String, Any] = {
    val children = (0 until nodeList.getLength).map(i => nodeList.item(i))
    // Whitespace-only text nodes are dropped, and the rest are joined and trimmed.
    val textContent = children
      .filter(_.getNodeType == dom.Node.TEXT_NODE)
      .map(_.getTextContent)
      .filter(_.trim.nonEmpty)
      .mkString("")
      .trim
    val elementChildren = children.filter(_.getNodeType == dom.Node.ELEMENT_NODE)
    val elementsMap = elementChildren.foldLeft(Map[String, Any]()) { (acc, node) =>
      val elem = node.asInstanceOf[Element]
      val name = elem.getTagName
      val childMap = elementToMap(elem)
      // An element with only text and no attributes collapses to its string, so <b>x</b> gives
      // "x".
      val childValue =
        if (childMap.size == 1 && childMap.contains("#text")) childMap("#text")
        else childMap
      // For repeated tags, the first value is stored plainly, the second turns it into
      // Vector(first, second), and later ones are appended. So <a>1</a><a>2</a> gives "a" ->
      // Vector("1","2").
      acc.get(name) match {
        case Some(existing) =>
          existing match {
            case v: Vector[_] =>
              acc.updated(name, v :+ childValue)
            case _ =>
              acc.updated(name, Vector(existing, childValue))
          }
        case None => acc + (name -> childValue)
      }
    }
    if (textContent.nonEmpty)
      elementsMap + ("#text" -> textContent)
    else
      elementsMap
  }
  def attributesToMap(element: Element): Map[String, Any] = {
    val attributes = element.getAttributes
    if (null == attributes)
      Map.empty
    else
      (0 until attributes.getLength).map(attributes.item).map { attr =>
        attr.getNodeName -> attr.getNodeValue
      }.toMap
  }
  def elementToMap(element: Element): Map[String, Any] =
    // Child keys override attributes of the same name, because the right side of ++ wins.
    attributesToMap(element) ++ nodeListToMap(element.getChildNodes)

  val renderer = new Renderer(config, qe, view_name)

  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo)
  : Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    // Yields None when no file matches.
    Future(getFiles(directory, filename_pattern).headOption.map { f =>
      logger.info(s"Found file ${f.getFileName}")
      (
        SourceInfo(s"file ${f.getFileName}"),
        FileIO.fromPath(f)
          .via(XmlParsing.parser)
          .via(XmlParsing.subtree(records_path))
          .map(elementToMap)
          .map { m =>
            val r = qe.toCompatibleMap(m, viewDef)
            renderer.buildRecord(r)
          }
          .mapMaterializedValue(_ => (result: Try[_]) => onComplete(f)(result))
      )
    })
  }
}
