/*
 * Streams the rows of a delimited text file into a Querease view as records. source picks the
 * first file in the configured directory whose name matches the pattern. It parses that file using
 * the view's file field names as column keys and converts each cell by its field type. Fields
 * whose saveTo is a codif expression are filled from a JSON lookup file, which is read lazily on
 * first use. When the caller reports success through the returned callback, the file is renamed
 * with a .done suffix.
 */
package dagr

import java.io.File
import java.math.{BigDecimal, BigInteger}
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.io.{Source => IOSource}
import scala.util.{Failure, Success, Try, Using}
import scala.util.control.NonFatal
import scala.util.matching.Regex

import org.apache.pekko.stream.connectors.csv.scaladsl.CsvParsing
import org.apache.pekko.stream.connectors.csv.scaladsl.CsvToMap
import org.apache.pekko.stream.scaladsl.FileIO
import org.apache.pekko.stream.scaladsl.Source
import com.typesafe.config.Config
import org.mojoz.querease.Querease
import spray.json._
import spray.json.DefaultJsonProtocol._

class DataFromCsv(
  override val config: Config,
  qe: Querease,
  view_name: String,
  renderValueFrom: Option[(String, String)] = None, // e.g. ("valueField1", "fieldWithValue1")
) extends ConnectorData {
  val logger = org.slf4j.LoggerFactory.getLogger("dagr.csv")
  private val directory = config.getString("csv.files.directory")
  private val filename_pattern = config.getString("csv.files.filename_pattern")
  private val encoding = config.getString("csv.files.encoding")
  private val has_header = config.getBoolean("csv.files.has_header")
  private val date_format = DateTimeFormatter.ofPattern(config.getString("csv.files.date_format"))
  private val datetime_format = DateTimeFormatter.ofPattern(config.getString("csv.files.datetime_format"))
  /**
   * The file must hold a JSON object of objects, such as {"c":{"1":"A"}}. A missing file therefore
   * fails only on the first codif lookup, not at construction.
   */
  private lazy val codifs: Map[String, Map[String, String]] = {
    val f = new File(config.getString("csv.codifs_file"))
    if (!f.exists || !f.isFile) sys.error(s"Codifs file ${f.getName} is not found")
    val source = IOSource.fromFile(f)
    try source.mkString.parseJson.convertTo[Map[String, Map[String, String]]]
    finally source.close()
  }
  /**
   * The four named separators map to the parser's constants. Any other single character is used as
   * its byte value, and a longer string stops construction.
   */
  private val fields_delimiter: Byte = config.getString("csv.files.fields_delimiter") match {
    case "\t" => CsvParsing.Tab
    case "," => CsvParsing.Comma
    case ":" => CsvParsing.Colon
    case ";" => CsvParsing.SemiColon
    case d if d.length == 1 => d.toCharArray.head.toByte
    case d => throw new RuntimeException(s"Unsupported fields delimiter: $d")
  }

  /**
   * Each regex must match the whole file name. Matches are sorted within each pattern and the
   * groups are joined in pattern order, so with one pattern the head is the alphabetically first
   * path.
   */
  def getFiles(dir: String, patterns: String*): Seq[Path] = {
    patterns.map(new Regex(_)).flatMap { regex =>
      Using.resource(Files.list(Paths.get(dir)))(_
        .filter(p => regex.matches(p.getFileName.toString))
        .toArray)
        .map(_.asInstanceOf[Path])
        .sorted
        .toSeq
    }
  }

  val mapZero: Map[String, Any] = qe.viewNameToMapZero(view_name)

  /**
   * The target is deleted first because Files.move without options throws if it already exists.
   * Passing fromFileExists skips the existence check on the source.
   */
  def moveFile(from: Path, to: Path, fromFileExists: Boolean = false) =
    if (fromFileExists || from.toFile.exists) {
      if (to.toFile.exists) Files.delete(to)
      Files.move(from, to)
    }

  def parseValue(f: org.mojoz.metadata.FieldDef, v: String): AnyRef =
    f.type_.name match {
      case "string" => v
      case "json" => v
      // This case comes after string and json, so those keep empty text as it is. For every later
      // type, an empty or null cell becomes null instead of failing to parse.
      case _ if v == null || v == "" => null
      case "boolean" => java.lang.Boolean.valueOf(v)
      case "short" => java.lang.Short.valueOf(v)
      case "int" => java.lang.Integer.valueOf(v)
      case "long" => java.lang.Long.valueOf(v)
      case "float" => java.lang.Float.valueOf(v)
      case "double" => java.lang.Double.valueOf(v)
      case "decimal" => new BigDecimal(v)
      case "date" => LocalDate.parse(v, date_format)
      case "dateTime" => LocalDateTime.parse(v, datetime_format)
      case "integer" => new BigInteger(v)
      case "filename" => v
      case t => sys.error(s"Unsupported type $t")
    }

  implicit val ec: ExecutionContext = ExecutionContext.global
  /**
   * Matches text such as codif(country, cc). Group one names a map in codifs, and group two names
   * the CSV column whose value is the lookup key.
   */
  private val CodifCall = """^codif\s*\(\s*(\w+)\s*,\s*(\w+)\s*\)$""".r

  val renderer = new Renderer(config, qe, view_name)

  override def source(
      ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo
  ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    Future {
      // Only one file is processed per call, and with no match the Future holds None.
      val fileOption = getFiles(directory, filename_pattern).headOption
      // CsvToMap gets its header names from the view, so a header line in the file arrives as an
      // ordinary row at index 0 and is dropped when has_header is set. mapAsync(3) keeps the rows
      // in order.
      fileOption.map { f =>
        logger.info(s"Found file ${f.getFileName}")
        val fields = qe.viewDef(view_name).fields
        val fromFileFields = DataParserUtils.getCsvFields(qe, view_name)
        val csvFieldNames  = fromFileFields.map(_.fieldName)
        val decodableFields = fields.filter(f => f.isExpression && f.saveTo != null)
        (
          SourceInfo(s"file ${f.getFileName}"),
          FileIO.fromPath(f)
          .via(CsvParsing.lineScanner(fields_delimiter, maximumLineLength = 1024 * 1024))
          .via(CsvToMap.withHeaders(csvFieldNames: _*))
          .map(m => m.view.mapValues(_.decodeString(encoding)))
          .zipWithIndex.filter({ case (_, idx) => (idx > 0 || !has_header) })
          .mapAsync(3) { case (m, idx) => Future {
            // With renderValueFrom set, each row becomes a Record of those two columns, and type
            // parsing and codifs are skipped.
            renderValueFrom.map { case (keyField, valueField) =>
              new Record(m(keyField), m(valueField))
            }.getOrElse {
              val parsed = fromFileFields.map { f =>
                val v = m(f.fieldName)
                val parsedV =
                  // The error names the field, its type and the zero-based row index. With a
                  // header, the first data row is index 1.
                  try parseValue(f, v)
                  catch {
                    case NonFatal(ex) =>
                      throw new RuntimeException(
                        s"Failed to parse field ${f.name} type ${f.type_.name} row $idx (value $v)", ex)
                  }
                f.fieldName -> parsedV
              }
              val decoded = decodableFields.map { f =>
                val decodedV = f.saveTo match {
                  case CodifCall(codif, field) =>
                    // An unknown code gives null, but an unknown codif name throws from the Map
                    // lookup.
                    codifs(codif).getOrElse(m(field), null)
                  case e => sys.error(
                    s"Unexpected expression type for field ${f.fieldName} - $e")
                }
                f.fieldName -> decodedV
              }
              // Later maps win on duplicate keys, so codif results override parsed values, which
              // in turn override the view's defaults.
              renderer.buildRecord(mapZero ++ parsed ++ decoded)
            }
          }}
          .mapMaterializedValue(_ => {
            // On success the file becomes name.done, replacing any older one. On failure it stays
            // in place, so a later call picks it up again.
            case Success(_) => moveFile(f, f.resolveSibling(s"${f.getFileName}.done"))
            case Failure(t) =>
          })
      )}
    }
  }
}
