// Stand-in for the YAML view and table loaders of the package org.mojoz.metadata (org.mojoz.metadata.in.YamlViewDefLoader and the
// table-document reader behind Querease.tableMetadata). Written only from the dagr callers; the YAML shapes below are
// this stand-in's own.
//
// ---------------------------------------------------------------------------------------------------------------
// YAML shapes read from `metadata_file` (and from a dataset `structure`). Documents are separated by `---` lines.
//
// View document (has `name`):
//   name: person                  # view (dataset) name, required
//   table: person p               # base table and optional alias; `table:` (empty) or no `table` = no table
//   key: code                     # key field(s): `code`, `id, code` or a list; default: the table's `pk` columns
//   query: select ...             # any other key is a view extra; DataFromJdbc reads `query` (plain SQL to run)
//   fields:
//     - code                      # name only; or "name type", e.g. "amount decimal(10, 2)"
//     - name: birth_date          # full form
//       type: date                # string, boolean, short, int, long, integer, float, double, decimal, date, time,
//                                 #   dateTime, json, filename; `string(50)`, `decimal(10, 2)`; any other name is
//                                 #   a complex type: the name of another view (a child view)
//       nullable: false           # default true (or the table column's nullability)
//       collection: true          # a list of values / of child views
//       enum: [M, F]              # allowed values (compared as strings)
//       table: org                # column of another table; its data key is org_<name>
//       save-to: codif(countries, country_code)   # an expression field (not read from files, not selected);
//                                 #   DataFromCsv decodes codif(<codif name>, <source column>)
//       join: "[p.id = c.parent_id]"   # child view field: join of the parent's alias to the child view's alias
//                                 #   (DataFromJdbc reads children in one query and groups them by c.parent_id)
//       pattern: "^[0-9]{11}$"    # any other key is a field extra (pattern, file-location, target-uri, ...)
//   A field without `type` takes the type and nullability of its table's column of that name, else `string`.
//   Generated SQL (Querease.queryStringAndParams): select <alias>.<column> ... from <table> <alias>;
//   complex-typed and expression fields are not selected.
//
// Table document (has `columns`):
//   table: person                 # table name, required
//   columns:
//     - id long                   # "name type" or just "name" (string)
//     - name: org_id              # full form
//       type: long
//       nullable: false
//       ref: org.id               # a one-column reference (foreign key) ...
//       on-delete: cascade        #   ... and its on-delete action
//   pk: id                        # primary key column(s)
//   idx:                          # indexes: each a column or "a, b" or a list
//     - code
//
// Documents with an `anonymizer` key are skipped here (YamlAnonymizerRulesLoader reads them).
// The view DataFromRandom writes in code (name, empty table, `key: code`, `fields: [code]`) is a view document.
// ---------------------------------------------------------------------------------------------------------------
package org.mojoz.metadata.in

import java.{util => ju}

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

import org.mojoz.metadata._

private[mojoz] object YamlDocs {
  /** The documents of the given kind as (document, its top-level map with string keys). */
  def docs(yamlMd: Seq[YamlMd], kind: String): Seq[(YamlMd, Map[String, Any])] =
    yamlMd.flatMap { d =>
      YamlMd.load(d) match {
        case null => None
        case m: ju.Map[?, ?] =>
          val dm = map(m, "document")
          val docKind =
            if (dm.contains("anonymizer")) "anonymizer"
            else if (dm.contains("columns")) "table"
            else if (dm.contains("name")) "view"
            else sys.error(s"Unknown metadata document at ${YamlMd.location(d)}: expecting a view (name), " +
              "a table (table, columns) or an anonymizer")
          if (docKind == kind) Some(d -> dm) else None
        case x => sys.error(s"Unexpected metadata document at ${YamlMd.location(d)}: expecting a map, got $x")
      }
    }

  def str(v: Any): String = v match {
    case null => null
    case s => String.valueOf(s)
  }

  /** A list, or a scalar holding comma-separated names. */
  def names(v: Any): Seq[String] = v match {
    case null => Nil
    case l: ju.List[?] => l.asScala.toList.map(String.valueOf).map(_.trim).filter(_ != "")
    case s => String.valueOf(s).split(",").toList.map(_.trim).filter(_ != "")
  }

  def list(v: Any): Seq[Any] = v match {
    case null => Nil
    case l: ju.List[?] => l.asScala.toList
    case x => List(x)
  }

  def map(v: Any, what: String): Map[String, Any] = v match {
    case m: ju.Map[?, ?] => m.asScala.toSeq.map { case (k, v) => String.valueOf(k) -> v }.toMap
    case x => sys.error(s"Unexpected $what: $x")
  }

  def bool(v: Any, what: String): Boolean = v match {
    case b: java.lang.Boolean => b
    case x => sys.error(s"Unexpected $what: $x, expecting true or false")
  }

  /** A map, or "name" or "name type" as a map of the name and the type. */
  def nameAndTypeMap(v: Any, what: String): Map[String, Any] = v match {
    case s: String => s.trim.split("\\s+", 2).toList match {
      case List(n) => Map("name" -> n)
      case List(n, t) => Map("name" -> n, "type" -> t)
      case _ => sys.error(s"Unexpected name: '$s'")
    }
    case x => map(x, what)
  }

  def withLocation[T](d: YamlMd, what: => String)(f: => T): T =
    try f catch {
      case NonFatal(e) => throw new RuntimeException(s"Failed to load $what at ${YamlMd.location(d)}: ${e.getMessage}", e)
    }
}

import YamlDocs._

/** Reads the table documents. */
class YamlTableDefLoader(yamlMd: Seq[YamlMd], conventions: MdConventions, typeDefs: Seq[TypeDef]) {
  private val tableKeys = Set("table", "columns", "pk", "idx")
  private val columnKeys = Set("name", "type", "nullable", "ref", "on-delete")

  lazy val tableDefs: Seq[TableDef] = docs(yamlMd, "table").map { case (d, m) =>
    val name = str(m.getOrElse("table", null))
    withLocation(d, s"table ${Option(name).getOrElse("")}") {
      if (name == null || name.trim == "") sys.error("Missing table name")
      val unknownKeys = m.keySet -- tableKeys
      if (unknownKeys.nonEmpty) sys.error(s"Unknown table keys: ${unknownKeys.mkString(", ")}")
      val colsAndRefs = list(m("columns")).map { c =>
        val cm = nameAndTypeMap(c, "column")
        val unknownKeys = cm.keySet -- columnKeys
        if (unknownKeys.nonEmpty) sys.error(s"Unknown column keys: ${unknownKeys.mkString(", ")}")
        val n = Option(str(cm.getOrElse("name", null))).getOrElse(sys.error(s"Missing column name: $cm"))
        val col = ColumnDef(
          n,
          Type.parse(Option(str(cm.getOrElse("type", null))).getOrElse("string"), typeDefs),
          cm.get("nullable").forall(bool(_, "nullable")))
        val ref = Option(str(cm.getOrElse("ref", null))).map { r =>
          r.split("\\.").toList match {
            case List(refTable, refCol) =>
              RefDef(s"fk_${name}_$n", List(n), refTable.trim, List(refCol.trim), str(cm.getOrElse("on-delete", null)))
            case _ => sys.error(s"Unexpected ref '$r', expecting table.column")
          }
        }
        (col, ref)
      }
      val cols = colsAndRefs.map(_._1)
      val colNames = cols.map(_.name).toSet
      def checkCols(cs: Seq[String], what: String) = {
        val unknown = cs.filterNot(colNames)
        if (unknown.nonEmpty) sys.error(s"Unknown columns in $what: ${unknown.mkString(", ")}")
        cs
      }
      val pk = Option(names(m.getOrElse("pk", null))).filter(_.nonEmpty)
        .map(cs => IndexDef(s"pk_$name", checkCols(cs, "pk")))
      val idx = list(m.getOrElse("idx", null)).map(names).map(cs =>
        IndexDef(s"idx_${name}_${cs.mkString("_")}", checkCols(cs, "idx")))
      TableDef(name, cols, pk, idx, colsAndRefs.flatMap(_._2))
    }
  }
}

/** Reads the view documents: raw views are passed through `transformRawViewDefs`, then checked. */
class YamlViewDefLoader(
  tableMetadata: TableMetadata,
  yamlMd: Seq[YamlMd],
  joinsParser: JoinsParser,
  conventions: MdConventions,
  uninheritableExtras: Seq[String],
  typeDefs: Seq[TypeDef],
) {
  private val viewKeys = Set("name", "table", "key", "fields")
  private val fieldKeys = Set("name", "type", "table", "nullable", "collection", "enum", "save-to", "join")

  /** Hook for subclasses: called with the views as read, before they are checked. */
  def transformRawViewDefs(raw: Seq[ViewDef]): Seq[ViewDef] = raw

  lazy val rawViewDefs: Seq[ViewDef] = docs(yamlMd, "view").map { case (d, m) =>
    val name = str(m("name"))
    withLocation(d, s"view ${Option(name).getOrElse("")}") {
      if (name == null || name.trim == "") sys.error("Missing view name")
      val (table, tableAlias) = Option(str(m.getOrElse("table", null))).map(_.trim.split("\\s+").toList) match {
        case None => (null, null)
        case Some(List("")) => ("", null)
        case Some(List(t)) => (t, null)
        case Some(List(t, a)) => (t, a)
        case Some(x) => sys.error(s"Unexpected table: ${x.mkString(" ")}, expecting table name and optional alias")
      }
      val columns = Option(table).filter(_ != "").flatMap(tableMetadata.tableDefOption).map(_.cols).getOrElse(Nil)
      def column(fieldTable: String, fieldName: String) =
        if (fieldTable == null || fieldTable == table || fieldTable == tableAlias) columns.find(_.name == fieldName)
        else tableMetadata.tableDefOption(fieldTable).flatMap(_.cols.find(_.name == fieldName))
      def typeOf(t: String) = Type.parse(t, typeDefs)
      val fields = list(m.getOrElse("fields", null)).map { f =>
        val fm = nameAndTypeMap(f, "field")
        val n = Option(str(fm.getOrElse("name", null))).getOrElse(sys.error(s"Missing field name: $fm"))
        val fTable = Option(str(fm.getOrElse("table", null))).getOrElse(table)
        val col = column(fTable, n)
        val isOtherTable = fTable != null && fTable != table && fTable != tableAlias
        FieldDef(
          name = n,
          type_ = Option(str(fm.getOrElse("type", null))).map(typeOf).orElse(col.map(_.type_))
            .getOrElse(typeOf("string")),
          table = fTable,
          alias = if (isOtherTable) s"${fTable}_$n" else null,
          nullable = fm.get("nullable").map(bool(_, "nullable")).getOrElse(col.forall(_.nullable)),
          isCollection = fm.get("collection").exists(bool(_, "collection")),
          enum_ = fm.get("enum").map(list(_).map(String.valueOf)).orNull,
          saveTo = str(fm.getOrElse("save-to", null)),
          joinToParent = str(fm.getOrElse("join", null)),
          extras = fm -- fieldKeys,
        )
      }
      val keyFieldNames = m.get("key").map(names).getOrElse {
        Option(table).filter(_ != "").flatMap(tableMetadata.tableDefOption).flatMap(_.pk)
          .map(_.cols).filter(_.forall(c => fields.exists(_.fieldName == c))).getOrElse(Nil)
      }
      ViewDef(name, table, tableAlias, keyFieldNames, fields, m -- viewKeys)
    }
  }

  lazy val viewDefs: Seq[ViewDef] = {
    val views = transformRawViewDefs(rawViewDefs)
    val duplicates = views.groupBy(_.name).filter(_._2.size > 1).keys
    if (duplicates.nonEmpty) sys.error(s"Duplicate view definitions: ${duplicates.mkString(", ")}")
    val viewNames = views.map(_.name).toSet
    views.foreach { v =>
      v.fields.filter(_.type_.isComplexType).filterNot(f => viewNames.contains(f.type_.name)).foreach { f =>
        sys.error(s"View '${v.name}' field '${f.name}': unknown type '${f.type_.name}' (neither a simple type nor a view)")
      }
      val unknownKeys = v.keyFieldNames.filterNot(k => v.fields.exists(_.fieldName == k))
      if (unknownKeys.nonEmpty) sys.error(s"View '${v.name}': key fields not in the view: ${unknownKeys.mkString(", ")}")
    }
    views
  }

  lazy val nameToViewDef: Map[String, ViewDef] = viewDefs.map(v => v.name -> v).toMap
}
