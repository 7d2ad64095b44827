// Stand-in for the package org.mojoz.querease (org.mojoz.querease: Querease, ValueConverter, TresqlMetadata). Written only from
// how the dagr code uses it: view lookup, data maps shaped and typed by a view, SQL for a view, value conversions.
// All conversions go through convertToType, parseDateTimeString and typedValue, so that subclass overrides
// (ConnectorQuerease) take effect.
package org.mojoz.querease

import java.time._

import scala.collection.immutable.ListMap
import scala.util.Try
import scala.util.control.NonFatal

import org.mojoz.metadata._
import org.mojoz.metadata.in.YamlMd
import org.mojoz.metadata.in.YamlTableDefLoader
import org.mojoz.metadata.in.YamlViewDefLoader
import org.tresql.RowLike

/** Value conversions to a target class. */
trait ValueConverter {
  import ValueConverter._

  /** Parses ISO dates (LocalDate), times (LocalTime), date-times with an offset or zone (OffsetDateTime) and
    * without (LocalDateTime; a space may stand for the `T`). */
  protected def parseDateTimeString(d: String): Any = {
    val s = d.trim
    val iso = if (s.length > 10 && s.charAt(10) == ' ') s.substring(0, 10) + "T" + s.substring(11) else s
    Try(LocalDate.parse(iso))
      .orElse(Try(LocalTime.parse(iso)))
      .orElse(Try(OffsetDateTime.parse(iso)))
      .orElse(Try(ZonedDateTime.parse(iso).toOffsetDateTime))
      .orElse(Try(LocalDateTime.parse(iso)))
      .getOrElse(throw new IllegalArgumentException(s"Unsupported date or time: '$d'"))
  }

  def convertToType(value: Any, cls: Class[?]): Any = {
    value match {
      case null => null
      case v if cls == classOf[Object] || cls.isInstance(v) => v
      case s: String if s.trim == "" => null
      case v if cls == classOf[String] => v match {
        case b: java.math.BigDecimal => b.toPlainString
        case b: BigDecimal => b.bigDecimal.toPlainString
        case x => x.toString
      }
      case v if cls == ClassOfJavaLangBoolean => v match {
        case b: Boolean => b
        case s: String if s.trim.equalsIgnoreCase("true") => true
        case s: String if s.trim.equalsIgnoreCase("false") => false
        case n: Number if n.toString == "0" || n.toString == "1" => n.toString == "1"
        case x => sys.error(s"Can not convert '$x' to boolean")
      }
      case v if numberClasses.contains(cls) =>
        val d = v match {
          case n: BigDecimal => n.bigDecimal
          case n: Number => new java.math.BigDecimal(n.toString)
          case s: String => new java.math.BigDecimal(s.trim)
          case x => sys.error(s"Can not convert ${x.getClass.getName} '$x' to ${cls.getSimpleName}")
        }
        cls match {
          case c if c == classOf[java.lang.Integer] => d.intValueExact
          case c if c == classOf[java.lang.Long] => d.longValueExact
          case c if c == classOf[java.lang.Short] => d.shortValueExact
          case c if c == classOf[java.lang.Double] => d.doubleValue
          case c if c == classOf[java.lang.Float] => d.floatValue
          case c if c == classOf[java.math.BigInteger] => d.toBigIntegerExact
          case c if c == classOf[BigDecimal] => BigDecimal(d)
          case _ => d
        }
      case v if temporalClasses.contains(cls) =>
        val t = v match {
          case s: String => parseDateTimeString(s)
          case t: java.sql.Timestamp => t.toLocalDateTime
          case d: java.sql.Date => d.toLocalDate
          case t: java.sql.Time => t.toLocalTime
          case x => x
        }
        convertTemporal(t, cls)
      case v => sys.error(s"Can not convert ${v.getClass.getName} '$v' to ${cls.getName}")
    }
  }

  private def convertTemporal(t: Any, cls: Class[?]): Any = {
    def zone = ZoneId.systemDefault
    def unsupported = sys.error(s"Can not convert ${t.getClass.getName} '$t' to ${cls.getSimpleName}")
    if (t == null || cls.isInstance(t)) t
    else if (cls == classOf[LocalDate]) t match {
      case x: LocalDateTime => x.toLocalDate
      case x: OffsetDateTime => x.toLocalDate
      case _ => unsupported
    } else if (cls == classOf[LocalDateTime]) t match {
      case x: LocalDate => x.atStartOfDay
      case x: OffsetDateTime => x.atZoneSameInstant(zone).toLocalDateTime
      case _ => unsupported
    } else if (cls == classOf[LocalTime]) t match {
      case x: LocalDateTime => x.toLocalTime
      case x: OffsetDateTime => x.atZoneSameInstant(zone).toLocalTime
      case _ => unsupported
    } else {
      val i = t match {
        case x: Instant => x
        case x: OffsetDateTime => x.toInstant
        case x: LocalDateTime => x.atZone(zone).toInstant
        case x: LocalDate => x.atStartOfDay(zone).toInstant
        case _ => unsupported
      }
      if (cls == classOf[Instant]) i
      else i.atZone(zone).toOffsetDateTime
    }
  }
}

object ValueConverter {
  val ClassOfJavaLangBoolean: Class[java.lang.Boolean] = classOf[java.lang.Boolean]
  val ClassOfJavaTimeInstant: Class[java.time.Instant] = classOf[java.time.Instant]

  private val numberClasses: Set[Class[?]] = Set(
    classOf[java.lang.Integer], classOf[java.lang.Long], classOf[java.lang.Short], classOf[java.lang.Double],
    classOf[java.lang.Float], classOf[java.math.BigInteger], classOf[java.math.BigDecimal], classOf[BigDecimal])
  private val temporalClasses: Set[Class[?]] =
    Set(classOf[LocalDate], classOf[LocalDateTime], classOf[LocalTime], classOf[OffsetDateTime], classOf[Instant])
}

/** The table metadata handed to tresql resources. */
class TresqlMetadata(tableDefs: Seq[TableDef]) extends org.tresql.Metadata

/** Views and tables read from YAML metadata (see org.mojoz.metadata.in.YamlViewDefLoader for the shapes), and data
  * maps shaped by them. */
class Querease extends ValueConverter {
  lazy val yamlMetadata: Seq[YamlMd] = Nil
  lazy val typeDefs: Seq[TypeDef] = TypeDef.simpleTypes
  lazy val metadataConventions: MdConventions = MdConventions()
  lazy val joinsParser: JoinsParser = new JoinsParser
  lazy val uninheritableExtras: Seq[String] = Nil
  lazy val tableMetadata: TableMetadata =
    new TableMetadata(new YamlTableDefLoader(yamlMetadata, metadataConventions, typeDefs).tableDefs)
  lazy val viewDefLoader: YamlViewDefLoader =
    new YamlViewDefLoader(tableMetadata, yamlMetadata, joinsParser, metadataConventions, uninheritableExtras, typeDefs)

  lazy val nameToViewDef: Map[String, ViewDef] = viewDefLoader.nameToViewDef
  def viewDefOption(viewName: String): Option[ViewDef] = nameToViewDef.get(viewName)
  def viewDef(viewName: String): ViewDef =
    viewDefOption(viewName).getOrElse(throw new NoSuchElementException(s"View definition for '$viewName' not found"))

  lazy val viewNameToKeyFieldNames: Map[String, Seq[String]] =
    nameToViewDef.transform((_, v) => v.keyFieldNames)
  lazy val viewNameToKeyFields: Map[String, Seq[FieldDef]] =
    nameToViewDef.transform((_, v) => v.keyFieldNames.map(k => v.fields.find(_.fieldName == k).get))
  /** Every field of the view with a null value, in view order. */
  lazy val viewNameToMapZero: Map[String, Map[String, Any]] =
    nameToViewDef.transform((_, v) => ListMap(v.fields.map(_.fieldName -> (null: Any)): _*))

  /** Orders field names as in the view; other names come after them, alphabetically. */
  def fieldOrdering(viewName: String): Ordering[String] = {
    val nameToIndex = viewDef(viewName).fields.map(_.fieldName).zipWithIndex.toMap
    Ordering.by((n: String) => (nameToIndex.getOrElse(n, Int.MaxValue), n))
  }

  def convertToString(value: Any): String =
    if (value == null) null else String.valueOf(convertToType(value, classOf[String]))

  /** Converts a value to the class of a simple type (json values are left as they are). */
  def convertToType(value: Any, type_ : Type): Any =
    typeDefs.find(_.name == type_.name) match {
      case Some(td) => convertToType(value, td.targetClass)
      case None => sys.error(s"Can not convert to complex type '${type_.name}'")
    }

  /** The value of a row column converted to the type. */
  protected def typedValue(row: RowLike, index: Int, type_ : Type): Any =
    convertToType(row(index), type_)

  /** A map (or tresql row, or JSON object text) as a map of the view's fields in view order: absent fields are null,
    * values are converted to the field types, child views and lists are shaped by their views; other keys are
    * dropped. `fieldName` names the value in error messages. */
  def toCompatibleMap(value: Any, view: ViewDef, fieldName: String = null): Map[String, Any] = value match {
    case null => null
    case row: RowLike =>
      val labels = (0 until row.columnCount).map(i => String.valueOf(row.columnName(i)).toLowerCase)
      ListMap(view.fields.map { f =>
        val idx = labels.indexOf(f.fieldName.toLowerCase)
        f.fieldName -> (
          if (idx < 0) null
          else if (!f.type_.isComplexType && !f.isCollection)
            withField(view, f)(typedValue(row, idx, f.type_))
          else fieldValue(view, f, row(idx))
        )
      }: _*)
    case m: Map[?, ?] =>
      val map = m.asInstanceOf[Map[String, Any]]
      ListMap(view.fields.map(f => f.fieldName -> fieldValue(view, f, map.getOrElse(f.fieldName, null))): _*)
    case s: String => toCompatibleMap(parseJson(s), view, fieldName)
    case x => sys.error(s"${Option(fieldName).map(n => s"Field '$n': ").getOrElse("")}" +
      s"expecting an object of view '${view.name}', got ${x.getClass.getName}")
  }

  /** A list of maps (or a JSON array text) as a list of maps compatible with the view, see toCompatibleMap. */
  def toCompatibleSeqOfMaps(value: Any, view: ViewDef, fieldName: String = null): Seq[Map[String, Any]] =
    value match {
      case null => null
      case s: String => toCompatibleSeqOfMaps(parseJson(s), view, fieldName)
      case x => toSeq(x, view.name, fieldName).map(toCompatibleMap(_, view, fieldName))
    }

  /** SQL selecting the view's columns from its table; fields qualified by a name that is neither the view's table
    * nor a table name use that name as the table alias. The params are passed through. */
  def queryStringAndParams(view: ViewDef, params: Map[String, Any]): (String, Map[String, Any]) = {
    if (view.table == null || view.table == "")
      sys.error(s"View '${view.name}' has no table to query")
    val alias = Option(view.tableAlias).orElse {
      view.fields.map(_.table)
        .filter(t => t != null && t != view.table && tableMetadata.tableDefOption(t).isEmpty).distinct match {
          case Seq(a) => Some(a)
          case _ => None
        }
    }
    val qualifier = alias.getOrElse(view.table)
    val cols = view.fields.filterNot(f => f.type_.isComplexType || f.isExpression).map { f =>
      val q = if (f.table == null || f.table == view.table || alias.contains(f.table)) qualifier else f.table
      s"$q.${f.name}${if (f.fieldName == f.name) "" else s""" "${f.fieldName}""""}"
    }
    if (cols.isEmpty) sys.error(s"View '${view.name}' has no columns to query")
    (s"select ${cols.mkString(", ")} from ${view.table}" + alias.map(" " + _).getOrElse(""), params)
  }

  private def withField[T](view: ViewDef, f: FieldDef)(conversion: => T): T =
    try conversion catch {
      case NonFatal(e) =>
        throw new IllegalArgumentException(
          s"Failed to convert value of field '${view.name}.${f.fieldName}' to ${f.type_.name}: ${e.getMessage}", e)
    }

  private def fieldValue(view: ViewDef, f: FieldDef, v: Any): Any =
    if (v == null) null
    else if (f.type_.isComplexType) {
      val childView = viewDef(f.type_.name)
      if (f.isCollection) toCompatibleSeqOfMaps(v, childView, f.fieldName)
      else toCompatibleMap(v, childView, f.fieldName)
    } else if (f.isCollection) {
      val values = v match {
        case s: String if s.trim.startsWith("[") => parseJson(s)
        case x => x
      }
      toSeq(values, view.name, f.fieldName).map(x => withField(view, f)(convertToType(x, f.type_)))
    } else withField(view, f)(convertToType(v, f.type_))

  private def toSeq(value: Any, viewName: String, fieldName: String): Seq[Any] = value match {
    case i: Iterable[?] if !i.isInstanceOf[Map[?, ?]] => i.toList
    case x => sys.error(s"Field '${Option(fieldName).getOrElse(viewName)}': expecting a list, got ${x.getClass.getName}")
  }

  private def parseJson(s: String): Any = {
    import spray.json._
    def toAny(v: JsValue): Any = v match {
      case JsObject(fields) => ListMap(fields.toSeq.map { case (k, v) => k -> toAny(v) }: _*)
      case JsArray(elements) => elements.map(toAny).toList
      case JsString(s) => s
      case JsNumber(n) => n.bigDecimal
      case b: JsBoolean => b.value
      case JsNull => null
    }
    toAny(JsonParser(s))
  }
}
