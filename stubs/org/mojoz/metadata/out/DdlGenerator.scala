// Stand-in for the DDL generator of the package org.mojoz.metadata (org.mojoz.metadata.out.DdlGenerator): renders table
// definitions as PostgreSQL DDL text. Written only from the dagr caller (DataToJdbc logs it as an example schema).
package org.mojoz.metadata.out

import org.mojoz.metadata._

class DdlGenerator private {
  private def sqlType(t: Type): String =
    TypeDef.simpleTypes.find(_.name == t.name).map { td =>
      (td.name, t.length, t.totalDigits, t.fractionDigits) match {
        case ("string" | "filename", None, _, _) => "text"
        case ("string" | "filename", Some(n), _, _) => s"varchar($n)"
        case ("decimal", _, Some(p), Some(s)) => s"numeric($p, $s)"
        case ("decimal", _, Some(p), None) => s"numeric($p)"
        case _ => td.sqlType
      }
    }.getOrElse(sys.error(s"No SQL type for type '${t.name}'"))

  def schema(tableDefs: Seq[TableDef]): String = {
    val tables = tableDefs.map { t =>
      val cols = t.cols.map(c => s"  ${c.name} ${sqlType(c.type_)}${if (c.nullable) "" else " not null"}")
      val pk = t.pk.map(pk => s"  constraint ${pk.name} primary key (${pk.cols.mkString(", ")})").toList
      s"create table ${t.name}(\n${(cols ++ pk).mkString(",\n")}\n);"
    }
    val indexes = tableDefs.flatMap(t => t.idx.map(i => s"create index ${i.name} on ${t.name}(${i.cols.mkString(", ")});"))
    val refs = tableDefs.flatMap(t => t.refs.map { r =>
      s"alter table ${t.name} add constraint ${r.name} foreign key (${r.cols.mkString(", ")}) " +
        s"references ${r.refTable}(${r.refCols.mkString(", ")})" +
        Option(r.onDeleteAction).map(" on delete " + _).getOrElse("") + ";"
    })
    (tables ++ indexes ++ refs).mkString("\n")
  }
}

object DdlGenerator {
  def postgresql(): DdlGenerator = new DdlGenerator
}
