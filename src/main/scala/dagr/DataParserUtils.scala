/*
 * Helpers that turn fetched data into records and decide when a fetch should start. The string
 * helpers read fields from spray-json objects. parseDateTimeAsInstant reads timestamps through a
 * querease ValueConverter. determineVdeavkStart picks a start time, then uses schedulerNextRunCase
 * and minusOneTimeUnit to move that start back on a week boundary. parseVdeavkRecord turns a
 * checked JSON entity into a Record with a slash-joined key, convertLine splits delimited text
 * lines with quote handling, and toJsonString and entityNrHash produce JSON and hashed
 * identifiers. The config and the zone taken from "data.timezone" are read once, the first time
 * the object is used, and are shared by all methods.
 */
package dagr

import java.security.MessageDigest
import java.time.format.DateTimeFormatter
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Base64

import scala.collection.mutable.ListBuffer
import scala.util.matching.Regex

import org.mojoz.metadata.FieldDef
import org.mojoz.querease.Querease
import org.mojoz.querease.ValueConverter
import com.typesafe.config.ConfigFactory
import io.bullet.borer.Json
import io.bullet.borer.Encoder
import io.bullet.borer.Output
import spray.json._

object DataParserUtils {
  /** 31.12.2018 */
  val DATE_FORMAT_LV: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

  val config = ConfigFactory.load()
  /**
   * ZoneId.of throws if the configured id is not valid, so the object fails to initialise.
   */
  val zoneId: ZoneId = ZoneId.of(config.getString("data.timezone"))
  val valueConverter = new ValueConverter {}

  /**
   * Walks nested maps one key at a time. An empty path returns Some(map). For Map("a" -> Map("b"
   * -> 1)), the path a,b gives Some(1), and the path a,b,c gives None because 1 is not a map.
   */
  def getValueByPath(map: Map[String, Any], path: Seq[String]): Option[Any] = {
    def helper(value: Any, remainingPath: Seq[String]): Option[Any] = {
      if (remainingPath.isEmpty) {
        Some(value)
      } else {
        value match {
          case map: Map[String, Any] =>
            map.get(remainingPath.head) match {
              case Some(value) =>
                helper(value, remainingPath.tail)
              case None =>
                None
            }
          case _ =>
            None
        }
      }
    }

    helper(map, path)
  }

  /**
   * A missing key throws, but a present JsNull returns null. Numbers are printed from their
   * BigDecimal form. Objects and arrays throw.
   */
  def getStrFromJsValue(fields: Map[String, JsValue], key: String): String = {
    fields
      .get(key)
      .map {
        case JsString(v) => v
        case JsNumber(n) => n.toString
        case JsNull => null
        case b: JsBoolean =>
          b.value.toString
        case x =>
          sys.error(s"Unexpected value type ${x.getClass.getName} for key $key")
      }
      .getOrElse(sys.error(s"Missing field $key"))
  }

  /**
   * Returns None only when the key is absent, so a JsNull value gives Some(null).
   */
  def getStrFromJsValueOpt(fields: Map[String, JsValue], key: String): Option[String] = {
    fields
      .get(key)
      .map(_ => getStrFromJsValue(fields, key))
  }

  /**
   * Any result other than an Instant ends in sys.error, so callers get either an Instant or an
   * exception.
   */
  def parseDateTimeAsInstant(d: String): Instant = {
    valueConverter.convertToType(d, ValueConverter.ClassOfJavaTimeInstant) match {
      case i: Instant => i
      case x =>
        sys.error(s"Failed to convert string '$d' to java.time.Instant")
    }
  }

  /**
   * The second element is the "totalPages" entry of the "page" object. Each value inside "page" is
   * cast to JsNumber, so a non-numeric entry throws ClassCastException.
   */
  def hasEmbeddedWithTotalPages(fields: Map[String, JsValue]): (Boolean, Option[Int]) = {
    (
      fields.contains("_embedded"),
      fields
        .getOrElse("page", JsNull)
        .asJsObject
        .fields
        .map { case (k, v) =>
          k -> v.asInstanceOf[JsNumber].value.toInt
        }.get("totalPages")
    )
  }

  /**
   * Keeps only fields that are not expressions.
   */
  def getCsvFields(qe: Querease, view_name: String): Seq[FieldDef] =
    qe.viewDef(view_name).fields.filter(!_.isExpression)

  /**
   * The rules are checked in order, so a month change wins over a week change. A Sunday run
   * followed by a Monday run in a new month gives "nextMonth". Only the month number is compared,
   * and runs on the same weekday give "default" however far apart they are.
   */
  def schedulerNextRunCase(si: SchedulerInfo, zoneIdOpt: Option[ZoneId] = None): String = {
    val previousRunZoned = si.previousRun.atZone(zoneIdOpt.getOrElse(zoneId))
    val thisRunZoned = si.thisRun.atZone(zoneIdOpt.getOrElse(zoneId))

    if (previousRunZoned.getMonthValue != thisRunZoned.getMonthValue) "nextMonth"
    else if (previousRunZoned.getDayOfWeek.getValue != thisRunZoned.getDayOfWeek.getValue &&
      thisRunZoned.getDayOfWeek == DayOfWeek.MONDAY) "nextWeek"
    else if (previousRunZoned.getDayOfWeek.getValue != thisRunZoned.getDayOfWeek.getValue) "nextDay"
    else "default"
  }

  /**
   * Subtracts in UTC, then truncates to midnight UTC. A 15:30 UTC instant with "week" becomes
   * midnight UTC seven days earlier. Any other unit string just truncates the same day.
   */
  def minusOneTimeUnit(i: Instant, timeAmount: String): String = {
    val time = timeAmount match {
      case "day" => i.atZone(ZoneId.of("UTC")).minusDays(1)
      case "week" => i.atZone(ZoneId.of("UTC")).minusWeeks(1)
      case "month" => i.atZone(ZoneId.of("UTC")).minusMonths(1)
      case _ => i.atZone(ZoneId.of("UTC"))
    }

    time
      .toLocalDate
      .atStartOfDay(ZoneId.of("UTC")).toInstant.toString
  }

  def determineVdeavkStart(cachedStartLdtOpt: Option[LocalDateTime],
                           tsOpt: Option[String],
                           configLastChangedAt: String,
                           schedulerInfo: SchedulerInfo,
                           forceLastChangedAtOnStartup: Boolean,
                           zoneIdOpt: Option[ZoneId] = None,
                          ): (LocalDateTime, String) = {
    // The cached start is used as is. Otherwise tsOpt is moved back one day, and the config value
    // is used unchanged.
    val (normalStart, isStartDateFromConf) = cachedStartLdtOpt
      .map((_, false))
      .getOrElse {
        // On the first scheduler iteration with forcing on, tsOpt is dropped so the config value
        // wins.
        val (s, isFromConf) = tsOpt
          .map((_, false))
          //force last_changed_at from config if app first start on first scheduler iteration
          .filterNot(_ => schedulerInfo.count == 1 && forceLastChangedAtOnStartup)
          .getOrElse {
            (configLastChangedAt, true)
          }
        (parseDateTimeAsInstant(s)
          .atZone(ZoneOffset.UTC)
          .toLocalDateTime.minusDays(if (isFromConf) 0 else 1), isFromConf)
      }
    // Only a "nextWeek" case with a start that did not come from config can widen the window.
    schedulerNextRunCase(schedulerInfo, zoneIdOpt) match {
      case "nextWeek" if !isStartDateFromConf =>
        // Midnight UTC one week before thisRun replaces the normal start only if it is earlier,
        // and only then is the "nextWeek" tag returned.
        val weekAgoStart = parseDateTimeAsInstant(minusOneTimeUnit(schedulerInfo.thisRun, "week"))
          .atZone(ZoneOffset.UTC)
          .toLocalDateTime
        //return the furthest date
        if (weekAgoStart.isBefore(normalStart)) (weekAgoStart, "nextWeek") else (normalStart, null)
      case _ => (normalStart, null)
    }
  }

  def parseVdeavkRecord(entityJs: JsValue,
                        sLtd: LocalDateTime,
                        replaceEntityNrInTrackingLogWithHash: Boolean,
                        validationRegexPatterns: List[Regex],
                        renderer: Renderer,
                       ): (Record, Option[String]) = {
    val entity = entityJs.asJsObject

    // ISO_INSTANT prints the instant in UTC, so the string is sLtd taken as UTC with a Z suffix.
    val lastChangedAtStr = sLtd
      .toInstant(ZoneOffset.UTC) // LocalDateTime to Instant
      .atZone(zoneId)            // Instant to ZonedDateTime (for defined zone)
      .format(DateTimeFormatter.ISO_INSTANT) // ZonedDateTime to string
    val perPersKods = getStrFromJsValue(entity.fields, "perPersKods")

    // The possibly hashed value is used only inside error messages.
    val eNrEncoded =
      if (replaceEntityNrInTrackingLogWithHash) entityNrHash(perPersKods)
      else perPersKods

    // Regex.matches requires a full match, and an empty pattern list rejects every record.
    if (validationRegexPatterns.exists(_.matches(perPersKods))) {
      // perExpNumurs must not be null, while the two document fields fall back to "". With
      // perPersKods P, a rendered perExpNumurs E, a null transpPabDoks and a rendered
      // bernaInvKopsDoks B, the key is P/E//B.
      val key =
        Seq(
          perPersKods,
          Option(getStrFromJsValue(entity.fields, "perExpNumurs"))
            .map(renderer.renderKeySegment)
            .getOrElse(throw new Exception(s"Value of field 'perExpNumurs' can't be null (perPersKods encoded - $eNrEncoded)")),
          Option(getStrFromJsValue(entity.fields, "transpPabDoks"))
            .map(renderer.renderKeySegment)
            .getOrElse(""),
          Option(getStrFromJsValue(entity.fields, "bernaInvKopsDoks"))
            .map(renderer.renderKeySegment)
            .getOrElse("")
        ).mkString("/")

      val record = Record(key, lastChangedAtStr, entity.compactPrint)
      (record, None)
    } else {
      // A rejected record carries null fields and the reason, and the caller decides what to do
      // with it.
      val record = Record(null, null, null)
      (record, Some(s"Value of field 'perPersKods' encoded ($eNrEncoded) doesn't match pattern ${validationRegexPatterns}"))
    }
  }

  def convertLine[T](fileName: String,
                     idx: Int,
                     line: String,
                     struct: Map[String, Int],
                     expectedRowLength: Int,
                     fields_delimiter: Char,
                     lineFun: (Map[String, Int], Array[String]) => (T, Option[String]),
                    ): (T, Option[String]) = {
    def hasStartingAndClosingQuotes(s: String): Boolean = {
      val ss = s.replace("\"\"", "")
      ss.startsWith("\"") && ss.endsWith("\"")
    }

    val buffer = ListBuffer[String]()
    var startPosition = 0
    var isInQuotes = false

    // A quote flips the in-quotes state, so a doubled quote flips it twice. With ',' as delimiter,
    // the line a,"b,c",d splits into a, "b,c" and d.
    for (currentPosition <- 0 until line.length) {
      if (line.charAt(currentPosition) == '\"') isInQuotes = !isInQuotes
      else if (line.charAt(currentPosition) == fields_delimiter && !isInQuotes) {
        buffer += line.substring(startPosition, currentPosition)
        startPosition = currentPosition + 1
      }
    }

    // Text after the last delimiter is always added, so a line ending in a delimiter gains an
    // empty final field.
    val lastToken = line.substring(startPosition)
    if (lastToken == ",") buffer += ""
    else buffer += lastToken

    // Surrounding quotes are removed and doubled quotes become single ones, so "x""y" becomes x"y.
    val l = buffer
      .map(x => if (x.startsWith("\"") && x.endsWith("\"")) x.drop(1).dropRight(1).replace("\"\"", "\"") else x)
      .toArray

    // A wrong field count throws instead of being returned as an error message.
    if (expectedRowLength != l.length) {
      throw new Exception(s"expected row length of fileName $fileName is $expectedRowLength, " +
        s"length of parsed line is ${l.length} at idx $idx")
    }

    // An error from lineFun is extended with the file, the index, the raw line and each parsed
    // field on its own indented line.
    lineFun(struct, l) match {
      case (result, Some(e)) =>
        (result, Some(s"$e [fileName = $fileName at idx $idx]\nline = $line\nparse result:\n" + l.map(x => s"  $x").mkString("\n") + "\n"))
      case (result, None)    => (result, None)
    }
  }

  def toJsonString(map: Map[String, Any]): String = {
    // The encoder is a lazy val because it refers to itself for nested maps, arrays and Seqs.
    // Values other than null, Boolean, String, Int, Long, string-keyed maps, arrays and Seqs raise
    // a MatchError.
    lazy val encoderForAny: Encoder[Any] = Encoder[Any] { (w, x) =>
      x match {
        case null => w.writeNull()
        case x: Boolean => w.writeBoolean(x)
        case x: String => w.writeString(x)
        case x if x.isInstanceOf[Int] => w.writeInt(x.asInstanceOf[Int])
        case x if x.isInstanceOf[Long] => w.writeLong(x.asInstanceOf[Long])
        case x: Map[_, _] => w.write(x.asInstanceOf[Map[String, Any]])(using Encoder.forMap(Encoder.forString, encoderForAny))
        case x if x.isInstanceOf[Array[Any]] => w.write(x.asInstanceOf[Array[Any]])(using Encoder.forArray(encoderForAny))
        case x if x.isInstanceOf[Seq[Any]] => w.write(x.asInstanceOf[Seq[Any]].iterator)(using Encoder.forIterator(encoderForAny))
      }
    }

    new String(
      Json.encode(map)(using Encoder.forMap(Encoder.forString, encoderForAny))
        .to(using Output.ToByteArrayProvider)
        .result
      , "UTF-8")
  }

  /**
   * Takes the MD5 of the UTF-8 bytes and encodes it as URL-safe Base64 without padding, so every
   * result is 22 characters long.
   */
  def entityNrHash(entityNr: String): String = {
    Base64.getUrlEncoder.withoutPadding.encodeToString(
      MessageDigest.getInstance("md5").digest(entityNr.getBytes("UTF-8"))
    )
  }
}
