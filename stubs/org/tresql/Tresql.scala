// Stand-in for the package org.tresql, written only from how the dagr code calls it
// (DataFromJdbc, DataToJdbc, ConnectorQuerease, the querease stand-in): plain SQL run as it is, rows read
// by index, values bound to JDBC parameters in order.
package org.tresql

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/** Table metadata given to the resources (querease's TresqlMetadata extends it). */
trait Metadata

/** One row of a query result. Values are read when the row is fetched, so a row stays valid after the next one. */
class RowLike private[tresql] (names: IndexedSeq[String], values: IndexedSeq[Any]) {
  def columnCount: Int = names.size
  /** 0-based; the column label as the driver gives it */
  def columnName(idx: Int): String = names(idx)
  /** 0-based */
  def apply(idx: Int): Any = values(idx)
}

/** Rows of a query, read as they are iterated; the result set and its statement are closed at the end. */
class Result private[tresql] (rs: ResultSet) extends Iterator[RowLike] {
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
    new RowLike(names, names.indices.map(i => value(rs.getObject(i + 1))))
  }
}

given Conversion[ResultSet, Result] = (rs: ResultSet) => new Result(rs)

object Query {
  /** Runs the SQL as it is: the SQL here comes from Querease.queryStringAndParams, which writes no parameters. */
  def apply(sql: String, params: Map[String, Any])(implicit resources: Resources): Result = {
    resources.logger(sql, Nil, LogTopic.sql)
    val st = resources.conn.prepareStatement(sql)
    try new Result(st.executeQuery())
    catch { case e: Throwable => st.close(); throw e }
  }

  /** Binds the values to the statement's parameters in order. */
  def bind(st: PreparedStatement, values: Seq[Any]): Unit =
    values.zipWithIndex.foreach {
      case (null, i) => st.setNull(i + 1, Types.NULL)
      case (v, i) => st.setObject(i + 1, v)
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
  def conn: Connection = null
  def logger: Logging#TresqlLogger = (_, _, _) => ()
  /** seconds; 0 leaves the driver default (nothing here sets it) */
  def queryTimeout: Int = 0
  /** 0 leaves the driver default (nothing here sets it) */
  def fetchSize: Int = 0
  /** These resources' logger with the connection. */
  def withConn(c: Connection): Resources = {
    val l = logger
    new Resources { override def conn = c; override def logger = l }
  }
  /** Queries here are plain SQL: the macros are not used. */
  def withMacros(macros: Any): Resources = this
}

/** The settings DataFromJdbc sets; nothing here reads them. */
trait ThreadLocalResources extends Resources {
  var dialect: CoreTypes.Dialect = null
  var metadata: Metadata = null
}
