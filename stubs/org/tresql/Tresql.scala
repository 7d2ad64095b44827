// Stand-in for the package org.tresql (package org.tresql), written only from how the dagr code calls it
// (DataFromJdbc, DataToJdbc, ConnectorQuerease, the querease stand-in): plain SQL with named `:name`
// parameters bound as JDBC parameters, rows read by index and name.
package org.tresql

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Timestamp
import java.sql.Types
import java.time.Instant

/** Table metadata given to the resources (querease's TresqlMetadata extends it). */
trait Metadata

/** One row of a query result. Values are read when the row is fetched, so a row stays valid after the next one. */
trait RowLike {
  def columnCount: Int
  /** 0-based; the column label as the driver gives it */
  def columnName(idx: Int): String
  /** 0-based */
  def apply(idx: Int): Any
  /** by column label, case-insensitive */
  def apply(name: String): Any
}

/** Rows of a query, read as they are iterated; the result set and its statement are closed at the end. */
trait Result extends Iterator[RowLike]

private class Row(names: IndexedSeq[String], values: IndexedSeq[Any]) extends RowLike {
  def columnCount: Int = names.size
  def columnName(idx: Int): String = names(idx)
  def apply(idx: Int): Any = values(idx)
  def apply(name: String): Any = names.indexWhere(_ equalsIgnoreCase name) match {
    case -1 => throw new NoSuchElementException(s"Column not found: $name")
    case idx => values(idx)
  }
  override def toString: String = names.zip(values).map { case (n, v) => s"$n = $v" }.mkString("Row(", ", ", ")")
}

private class ResultSetResult(rs: ResultSet) extends Result {
  private val md = rs.getMetaData
  private val names = (1 to md.getColumnCount).map(md.getColumnLabel)
  private var fetched = false
  private var hasRow = false

  private def value(v: Any): Any = v match {
    case c: java.sql.Clob => c.getSubString(1, c.length.toInt)
    case b: java.sql.Blob => b.getBytes(1, b.length.toInt)
    case x => x
  }
  private def close(): Unit = {
    val st = rs.getStatement
    rs.close()
    if (st != null) st.close()
  }
  def hasNext: Boolean = {
    if (!fetched) {
      hasRow = try rs.next() catch { case e: Throwable => close(); throw e }
      fetched = true
      if (!hasRow) close()
    }
    hasRow
  }
  def next(): RowLike = {
    if (!hasNext) throw new NoSuchElementException("No more rows")
    fetched = false
    new Row(names, names.indices.map(i => value(rs.getObject(i + 1))))
  }
}

given Conversion[ResultSet, Result] = (rs: ResultSet) => new ResultSetResult(rs)

object Query {
  private val NameStart = (c: Char) => c.isLetter || c == '_'
  private val NamePart = (c: Char) => c.isLetterOrDigit || c == '_'

  /** Replaces each `:name` outside literals and comments by `?`, giving the names in order. `::` casts are kept. */
  private def parse(sql: String): (String, List[String]) = {
    val b = new StringBuilder
    val names = List.newBuilder[String]
    // copies from start through the first `end` found after the opening `open` characters
    def copyThrough(start: Int, open: Int, end: String): Int = {
      val i = sql.indexOf(end, start + open)
      val to = if (i < 0) sql.length else i + end.length
      b.append(sql.substring(start, to))
      to
    }
    var i = 0
    while (i < sql.length) {
      val c = sql(i)
      val n = if (i + 1 < sql.length) sql(i + 1) else ' '
      i =
        if (c == '\'' || c == '"') copyThrough(i, 1, c.toString)
        else if (c == '-' && n == '-') copyThrough(i, 2, "\n")
        else if (c == '/' && n == '*') copyThrough(i, 2, "*/")
        else if (c == ':' && n == ':') { b.append("::"); i + 2 }
        else if (c == ':' && NameStart(n)) {
          val end = sql.indexWhere(!NamePart(_), i + 1) match { case -1 => sql.length case e => e }
          names += sql.substring(i + 1, end)
          b.append('?')
          end
        } else { b.append(c); i + 1 }
    }
    (b.toString, names.result())
  }

  def apply(sql: String, params: Map[String, Any])(implicit resources: Resources): Result = {
    val (jdbcSql, names) = parse(sql)
    val values = names.map { name =>
      if (params != null && params.contains(name)) params(name)
      else throw new IllegalArgumentException(s"Missing bind variable: $name")
    }
    resources.logger(jdbcSql, Nil, LogTopic.sql)
    if (names.nonEmpty) resources.logger(names.zip(values).map { case (n, v) => s"$n = $v" }.mkString(", "), Nil, LogTopic.params)
    val st = resources.conn.prepareStatement(jdbcSql)
    try {
      if (resources.queryTimeout > 0) st.setQueryTimeout(resources.queryTimeout)
      if (resources.fetchSize > 0) st.setFetchSize(resources.fetchSize)
      bind(st, values)
      new ResultSetResult(st.executeQuery())
    } catch { case e: Throwable => st.close(); throw e }
  }

  /** Binds the values to the statement's parameters in order. */
  def bind(st: PreparedStatement, values: Seq[Any]): Unit =
    values.zipWithIndex.foreach { case (v, i) =>
      v match {
        case null => st.setNull(i + 1, Types.NULL)
        case d: BigDecimal => st.setBigDecimal(i + 1, d.bigDecimal)
        case d: BigInt => st.setBigDecimal(i + 1, new java.math.BigDecimal(d.bigInteger))
        case t: Instant => st.setTimestamp(i + 1, Timestamp.from(t))
        case x => st.setObject(i + 1, x)
      }
    }
}

enum LogTopic {
  case info, params, sql, tresql, sql_with_params, ort
}

class Logging {
  /** message, its parameters, topic */
  type TresqlLogger = (String, Seq[(String, Any)], LogTopic) => Unit
}

object CoreTypes {
  /** The SQL dialect; queries here are plain SQL, so it only names the database kind. */
  trait Dialect
}

trait Resources {
  def conn: Connection
  def logger: Logging#TresqlLogger
  def dialect: CoreTypes.Dialect
  def metadata: Metadata
  /** seconds, 0 leaves the driver default */
  def queryTimeout: Int
  /** 0 leaves the driver default */
  def fetchSize: Int
  def withConn(conn: Connection): Resources
  def withMacros(macros: Any): Resources
}

private case class ResourcesValues(conn: Connection, logger: Logging#TresqlLogger, dialect: CoreTypes.Dialect,
    metadata: Metadata, queryTimeout: Int, fetchSize: Int, macros: Any) extends Resources {
  def withConn(conn: Connection): Resources = copy(conn = conn)
  def withMacros(macros: Any): Resources = copy(macros = macros)
}

/** Settings kept per thread; withConn and withMacros give fixed resources holding the calling thread's settings. */
trait ThreadLocalResources extends Resources {
  private val values = ThreadLocal.withInitial[ResourcesValues](() =>
    ResourcesValues(null, null, null, null, 0, 0, null))

  def logger: Logging#TresqlLogger = (_, _, _) => ()
  def conn: Connection = values.get.conn
  def dialect: CoreTypes.Dialect = values.get.dialect
  def dialect_=(dialect: CoreTypes.Dialect): Unit = values.set(values.get.copy(dialect = dialect))
  def metadata: Metadata = values.get.metadata
  def metadata_=(metadata: Metadata): Unit = values.set(values.get.copy(metadata = metadata))
  def queryTimeout: Int = values.get.queryTimeout
  def fetchSize: Int = values.get.fetchSize
  private def current = values.get.copy(logger = logger)
  def withConn(conn: Connection): Resources = current.copy(conn = conn)
  def withMacros(macros: Any): Resources = current.copy(macros = macros)
}
