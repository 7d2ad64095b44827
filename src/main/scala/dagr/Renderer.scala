package dagr

import com.typesafe.config.Config
import org.mojoz.querease.Querease
import spray.json._

import java.nio.charset.StandardCharsets.UTF_8
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
import java.time.temporal.ChronoUnit

import scala.collection.immutable.VectorMap

/**
 * Provides rendering of multiple datum types to string:
 * <ul>
 * <li>{{{renderKeySegment(Any): String}}} renders single value used in key.
 *   Key value is usually part of path (e.g. directory or file name) and must
 *   be escaped.</li>
 * <li>{{{renderKey(Map[String, Any]): Record}}} renders whole key of map</li>
 * <li>{{{renderValue(Any): String}}} renders value as JSON</li>
 * <li>{{{renderKeyAndValue(Map[String, Any]): Record}}} renders key and value of map</li>
 * <li>{{{buildRecord(Map[String, Any]): Record}}} renders key and value of map and
 *   also collects attachment information</li>
 * </ul>
 *
 * Configuration key <code>data.datetime.truncate_to</code> truncates
 * date and time so that less detail is rendered.
 * By default date and time is not truncated.
 * Supported values are: nanos, micros, millis, seconds.
 *
 * @see java.time.temporal.ChronoUnit
 */
object Renderer {
  val truncateCfgKey = "data.datetime.truncate_to"
  val supportedTruncateTo: VectorMap[String, ChronoUnit] = VectorMap(
    "nanos"   -> ChronoUnit.NANOS,
    "micros"  -> ChronoUnit.MICROS,
    "millis"  -> ChronoUnit.MILLIS,
    "seconds" -> ChronoUnit.SECONDS,
  )

  /**
   * Characters allowed unencoded in URI path segment.
   */
  private val unreserved = (('A' to 'Z') ++ ('a' to 'z') ++ ('0' to '9') ++ Set('-', '.', '_', '~'))
  private val subDelims = Set('!', '$', '&', '\'', '(', ')', '*', '+', ',', ';', '=')
  private val otherAllowed = Set(':', '@')
  private val allowed = unreserved ++ subDelims ++ otherAllowed

  def encodeUriPathSegment(s: String): String = {
    @annotation.tailrec
    def firstToBeEncoded(ix: Int): Int =
      // Returns -1 when no character needs encoding.
      if (ix == s.length) -1 else if (allowed.contains(s.charAt(ix))) firstToBeEncoded(ix + 1) else ix

    // When every character is allowed, the same string is returned without building a new one.
    if (firstToBeEncoded(0) < 0) s
    else s.flatMap {
      case c if allowed.contains(c) => c.toString
      case c =>
        // Each character that is not allowed is percent-encoded byte by byte from its UTF-8 form.
        // For example, a space becomes "%20".
        c.toString.getBytes(UTF_8).map("%%%02X".format(_)).mkString
    }
  }

  /** Escapes '%' and '/' in key segment, leaves other characters as is */
  def escapeKeySegmentForData(k: String): String = {
    // '%' is escaped before '/', so the '%' brought in by "%2F" is not escaped again. For example,
    // "a/b%" becomes "a%2Fb%25". This keeps '/' free to act as the key segment separator.
    k.replace("%", "%25").replace("/", "%2F")
  }

  /**
   * Escape segment for URI.
   */
  def escapeKeySegmentForUri(k: String): String =
    encodeUriPathSegment(k) // TODO full unicode support

  def lvSingOrPl(count: Int, singular: String, plural: String): String =
    if (count % 10 == 1 && count % 100 != 11) singular else plural // Latvian: singular if count ends with 1, except 11
}

class Renderer(
  config: Config,
  val keyFieldNames: Seq[String],
  val nullableKeyFieldNames: Set[String],
  val filenameFieldsAndPaths: Seq[FieldAndPath],
  val dataset_name: String = null,
) {
  def this(config: Config) = this(config, Nil, Set.empty, Nil, null)
  def this(config: Config, qe: Querease, view_name: String) =
    this(
      config,
      keyFieldNames         = { qe.viewDef(view_name); qe.viewNameToKeyFieldNames(view_name) },
      nullableKeyFieldNames = Set.empty,
      filenameFieldsAndPaths = FileHandler.extractFilenameFieldsAndPaths(qe, view_name),
      dataset_name          = view_name,
    )

  import Renderer._
  /**
   * The "data.timezone" setting is required, and an unknown zone id fails at construction.
   */
  val zoneId = ZoneId.of(config.getString("data.timezone"))
  /**
   * An absent key leaves truncateTo null, so no truncation happens. An unsupported value fails at
   * construction.
   */
  val truncateTo: ChronoUnit = Option(truncateCfgKey)
    .filter(config.hasPath)
    .map(config.getString)
    .map(s => if (supportedTruncateTo contains s) supportedTruncateTo(s) else sys.error(
      s"""Unsupported value for configuration key '${truncateCfgKey}': "${s}".""" +
      s""" Supported values are: null, ${supportedTruncateTo.keys.map(renderValue).mkString(", ")}"""))
    .orNull
  private val truncate = truncateTo != null
  val filenameFieldPaths = filenameFieldsAndPaths.map(_.fieldPath)
  val filenameFieldPathToFieldAndPath: Map[Seq[String], FieldAndPath] =
    filenameFieldsAndPaths.map(fp => fp.fieldPath -> fp).toMap
  val filenameAutoPrefix = config.getString("attachment.filename.auto-prefix")
  val dataset_name_for_uri =
    // A placeholder is used when no dataset name is given.
    if (dataset_name ne null) encodeUriPathSegment(dataset_name) else "[dataset_name?]"

  /**
   * Renders key segment escaping it for URI / filename.
   */
  def renderKeySegment(k: Any): String =
    renderKeySegment(k, escapeKeySegmentForUri)

  /**
   * Renders key segment escaping it by given escape function.
   */
  def renderKeySegment(k: Any, escape: String => String): String = k match {
    // Date and time segments are never passed to the escape function. Their ISO text has no '/' or
    // '%'.
    case d: LocalDate    => d.toString
    case t: LocalDateTime =>
      // The local time is read in the configured zone, and the offset is the one that zone has at
      // that instant.
      ZonedDateTime.of(
        if (truncate) t.truncatedTo(truncateTo) else t,
        zoneId)
        .toOffsetDateTime
        .format(ISO_OFFSET_DATE_TIME)
    case t: OffsetDateTime =>
      (if (truncate) t.truncatedTo(truncateTo) else t)
        .format(ISO_OFFSET_DATE_TIME)
    case _ => escape(k.toString)
  }

  @inline private def maybeSubst(v: Any, subst: Map[Seq[String], Any]) =
    // A substitution applies here only when it is the sole one left and its path is empty. When
    // more remain, the value is rendered as is.
    if (subst.size == 1) subst.getOrElse(Nil, v) else v

  def renderValue(v: Any): String = renderValue(v, Map.empty)

  /**
   * Renders value in JSON format.
   * <br>
   * Date and time is rendered as ISO 8601 string with time zone offset,
   * truncated if configured.
   * Map entries with value None are not rendered.
   * <br>
   * Substitutions are keyed by path of the value inside of rendered value.
   * Where the only remaining substitution has an empty path, its value is
   * rendered in place of the original value.
   */
  def renderValue(v: Any, subst: Map[Seq[String], Any]): String = maybeSubst(v, subst) match {
    // null is matched first because the type patterns below never match null.
    case null            => "null"
    case b: Boolean      => b.toString
    case n: Number       => n.toString
    case j: Json         => j.json
    case d: LocalDate    => s""""$d""""
    case t: LocalDateTime =>
      "\"" +
      ZonedDateTime.of(
        if (truncate) t.truncatedTo(truncateTo) else t,
        zoneId)
        .toOffsetDateTime
        .format(ISO_OFFSET_DATE_TIME) +
      "\""
    case t: OffsetDateTime =>
      "\"" +
      (if (truncate) t.truncatedTo(truncateTo) else t)
        .format(ISO_OFFSET_DATE_TIME) +
      "\""
    case ""              => "\"\""
    // A Some is unwrapped and rendered with the same substitutions.
    case Some(v)         => renderValue(v, subst)
    case m:  Map[String @unchecked, _]               =>
      // Entries whose value is None are left out of the JSON object.
      m.toSeq.filter(_._2 != None).map { case (k, v) => s""""$k":${renderValue(v, subSubst(k, subst))}""" }.mkString("{", ",", "}")
    case a: Seq[_]       =>
      // List indices become path segments such as "0" and "1". Without substitutions the indexing
      // is skipped.
      if (subst.isEmpty) a.map(renderValue(_)).mkString("[", ",", "]")
      else a.zipWithIndex.map { case (v, i) => renderValue(v, subSubst(i.toString, subst)) }.mkString("[", ",", "]")
    case x               => JsString(String.valueOf(x)).compactPrint
  }

  /** Returns sub-substitutions starting with given path head element, with head element removed */
  private def subSubst(segment: String, subst: Map[Seq[String], Any]): Map[Seq[String], Any] =
    // Keeps only the entries whose path starts with this segment, dropping that head. Empty paths
    // never match and are dropped.
    subst.collect { case (`segment` +: tail, v) => (tail, v) }

  /** Renders key of the map, escaping key segments for data */
  def renderKey(recordKey: Map[String, Any]): Record =
    new Record(
      renderKeyAsString(recordKey, escapeKeySegmentForData),
      value = null,
    )

  def renderKeyAsString(recordKey: Map[String, Any], escape: String => String): String =
    keyFieldNames.map{ f =>
      // A key field missing from the map throws. A null is allowed only for nullable key fields,
      // where it gives an empty segment, as in "a//b".
      recordKey(f) match {
        case null =>
          if (nullableKeyFieldNames.contains(f)) ""
          else sys.error(s"Null value in key field '$f'")
        case key  => renderKeySegment(key, escape)
      }
    }.mkString("/")

  /** Renders key and value of the map.
   */
  def renderKeyAndValue(record: Map[String, Any]): Record =
    new Record(
      renderKeyAsString(record, escapeKeySegmentForData),
      renderValue(record),
    )

  /** Renders key and value and collects attachment information.
   *  Attachment targets are prefixed with configured auto prefix, if any,
   *  and rendered in value in place of filename fields.
   *  Attachment information is set in {{{attachments}}} element of
   *  returned Record.
   */
  def buildRecord(
    record:          Map[String, Any],
    timestamp:       String  = null,
    withAttachments: Boolean = true,
    position:        Long    = 0L,
  ): Record = {
    val attachments =
      if (filenameFieldPaths != null && filenameFieldPaths.nonEmpty && withAttachments)
        FileHandler.extractAttachmentInfo(record, filenameFieldPaths, filenameFieldPathToFieldAndPath)
      else null
    val attachmentsPrefixed =
      if (attachments == null ||
          attachments.isEmpty ||
          filenameAutoPrefix == null || filenameAutoPrefix == "") attachments
      else {
        val keyForUri =
          if (attachments != null && attachments.nonEmpty)
            renderKeyAsString(record, escapeKeySegmentForUri)
          else "[key?]"
        // For example, with prefix "{{dataset_name}}/{{key}}/", dataset "files" and key fields 1
        // and "a", the prefix becomes "files/1/a/".
        val prefix = filenameAutoPrefix
          .replace("{{dataset_name}}", dataset_name_for_uri)
          .replace("{{key}}", keyForUri)
        attachments.map(attachment =>
          attachment.copy(target = prefix + attachment.target))
      }
    val subst =
      // Maps each attachment field path to its prefixed target, which then replaces that field's
      // value in the rendered JSON.
      if (attachmentsPrefixed == null) Map.empty[Seq[String], Any]
      else attachmentsPrefixed.map(a => a.fieldPath -> a.target).toMap
    Record(
      renderKeyAsString(record, escapeKeySegmentForData),
      timestamp,
      renderValue(record, subst),
      position = position,
      attachments = attachmentsPrefixed,
    )
  }
}
