// Stand-in for the metadata model in the package org.mojoz.metadata (org.mojoz.metadata: Type, FieldDef, ViewDef and the table
// metadata). Written only from how the dagr code uses it; the YAML shapes that fill it are described in
// in/YamlViewDefLoader.scala.
package org.mojoz.metadata

/** A field or column type. Simple types are the names in `TypeDef.simpleTypes`; any other name is a complex type,
  * that is the name of another view. */
case class Type(
  name: String,
  length: Option[Int] = None,
  totalDigits: Option[Int] = None,
  fractionDigits: Option[Int] = None,
  isComplexType: Boolean = false,
)

object Type {
  private val TypePattern = """^\s*(\w+)\s*(?:\(\s*(\d+)\s*(?:,\s*(\d+)\s*)?\))?\s*$""".r

  /** Parses `name`, `name(n)` or `name(p, s)`; a name that is not a simple type is a complex type (a view name). */
  def parse(s: String, typeDefs: Seq[TypeDef]): Type = s match {
    case TypePattern(name, n1, n2) =>
      val isSimple = typeDefs.exists(_.name == name)
      val p1 = Option(n1).map(_.toInt)
      val p2 = Option(n2).map(_.toInt)
      if (!isSimple) Type(name, isComplexType = true)
      else if (name == "decimal") Type(name, totalDigits = p1, fractionDigits = p2)
      else Type(name, length = p1)
    case _ => sys.error(s"Unsupported type: $s")
  }
}

/** A simple type: its name, the class its values are converted to and its PostgreSQL column type. */
case class TypeDef(name: String, targetClass: Class[?], sqlType: String)

object TypeDef {
  val simpleTypes: Seq[TypeDef] = Seq(
    TypeDef("string",   classOf[String],                   "varchar"),
    TypeDef("boolean",  classOf[java.lang.Boolean],        "bool"),
    TypeDef("short",    classOf[java.lang.Short],          "smallint"),
    TypeDef("int",      classOf[java.lang.Integer],        "integer"),
    TypeDef("long",     classOf[java.lang.Long],           "bigint"),
    TypeDef("integer",  classOf[java.math.BigInteger],     "numeric"),
    TypeDef("float",    classOf[java.lang.Float],          "real"),
    TypeDef("double",   classOf[java.lang.Double],         "double precision"),
    TypeDef("decimal",  classOf[java.math.BigDecimal],     "numeric"),
    TypeDef("date",     classOf[java.time.LocalDate],      "date"),
    TypeDef("time",     classOf[java.time.LocalTime],      "time"),
    TypeDef("dateTime", classOf[java.time.LocalDateTime],  "timestamp"),
    TypeDef("json",     classOf[Object],                   "jsonb"),
    TypeDef("filename", classOf[String],                   "varchar"),
  )
}

/** Handed to the loaders by callers; the loaders' defaults (type `string`, nullable) are fixed. */
class MdConventions

/** Handed to the view loader by callers; DataFromJdbc parses the `join` of child fields itself. */
class JoinsParser

/** A view field. `name` is the column name, `fieldName` the key in data maps (the alias if given), `table` the table
  * (or table alias) the column belongs to; a field with `saveTo` is an expression field. */
case class FieldDef(
  name: String,
  type_ : Type,
  table: String = null,
  alias: String = null,
  nullable: Boolean = true,
  isCollection: Boolean = false,
  enum_ : Seq[String] = null,
  saveTo: String = null,
  joinToParent: String = null,
  extras: Map[String, Any] = Map.empty,
) {
  def fieldName: String = if (alias != null) alias else name
  def isExpression: Boolean = saveTo != null
}

case class ViewDef(
  name: String,
  table: String = null,
  tableAlias: String = null,
  keyFieldNames: Seq[String] = Nil,
  fields: Seq[FieldDef] = Nil,
  extras: Map[String, Any] = Map.empty,
)

case class ColumnDef(name: String, type_ : Type, nullable: Boolean = true)
case class IndexDef(name: String, cols: Seq[String])
case class RefDef(name: String, cols: Seq[String], refTable: String, refCols: Seq[String], onDeleteAction: String = null)
case class TableDef(
  name: String,
  cols: Seq[ColumnDef],
  pk: Option[IndexDef] = None,
  idx: Seq[IndexDef] = Nil,
  refs: Seq[RefDef] = Nil,
)

class TableMetadata(val tableDefs: Seq[TableDef]) {
  private lazy val nameToTableDef = tableDefs.map(t => t.name -> t).toMap
  def tableDefOption(tableName: String): Option[TableDef] = nameToTableDef.get(tableName)
  def tableDef(view: ViewDef): TableDef =
    tableDefOption(view.table).getOrElse(
      sys.error(s"Table definition '${view.table}' for view '${view.name}' not found"))
}
