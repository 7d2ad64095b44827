/*
 * Streams the rows of a Querease view from a JDBC database as records. At construction it resolves
 * the view and picks a dialect from the JDBC URL. For each complex-typed child field joined by a
 * simple equality, it prepares a separate child query and removes that field from the main query.
 * Each source call opens a connection, loads every child query once into an in-memory map keyed by
 * its join column, and runs the main query (raw SQL or generated). It then attaches children to
 * each parent row, renders records concurrently and closes the connection when the stream ends.
 */
package dagr

import org.apache.pekko.stream.scaladsl.Source

import java.sql.Connection
import com.typesafe.config.Config
import org.slf4j.LoggerFactory
import org.tresql.ThreadLocalResources
import org.tresql.dialects.ANSISQLDialect
import org.tresql.dialects.OracleDialect
import org.tresql.dialects.PostgresqlDialect
import org.tresql.LogTopic
import org.tresql.Query
import org.tresql.Resources

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import org.mojoz.metadata.FieldDef
import org.mojoz.metadata.ViewDef
import org.mojoz.querease.Querease
import org.mojoz.querease.TresqlMetadata

class DataFromJdbc(override val config: Config,
                   qe: Querease,
                   view_name: String,
                   dataset_name: String,
                   dbAccess: DbAccess) extends ConnectorData {

  val logger = LoggerFactory.getLogger("dagr.jdbc")
  val sqlLogger = LoggerFactory.getLogger("dagr.jdbc.sql")
  val tqlLogger = LoggerFactory.getLogger("dagr.jdbc.tql")
  val othLogger = LoggerFactory.getLogger("dagr.jdbc.oth")
  private val jdbcUrl  = config.getString("jdbc.data.jdbcUrl")
  // matches joins of the form [alias1.col1 = alias2.col2], whitespace optional
  private val SimpleJoinPattern =
    "^\\[ (\\w+)\\.(\\w+) = (\\w+)\\.(\\w+) \\]$".replace(" ", "\\s*").r

  /**
   * Routes tresql log topics to three debug loggers; sql_with_params and ort messages are
   * discarded.
   */
  val TresqlLogger: org.tresql.Logging#TresqlLogger = (msg, _, topic) => topic match {
    case LogTopic.sql_with_params =>
    case LogTopic.sql    => sqlLogger.debug(msg)
    case LogTopic.tresql => tqlLogger.debug(msg)
    case LogTopic.params => othLogger.debug(msg)
    case LogTopic.info   => othLogger.debug(msg)
    case LogTopic.ort    =>
  }

  /**
   * One shared resources instance; getEnv sets its dialect and metadata again on every call.
   */
  val Env = new ThreadLocalResources {
    override def logger = TresqlLogger
  }

  val dialect: org.tresql.CoreTypes.Dialect =
    if (jdbcUrl.contains("postgresql")) PostgresqlDialect
    else if (jdbcUrl.contains("oracle")) OracleDialect
    else ANSISQLDialect

  val viewDef: ViewDef = qe.viewDef(view_name)

  /**
   * Holds the two sides of a parsed join, whether the child view already exposes the join column,
   * the child view that is queried and its prepared query and params.
   */
  case class ChildCacheMetadata(parentField: FieldDef, childField: FieldDef, parentTableAlias: String, parentCol: String,
    tableAlias: String, col: String, hasChildJoinProp: Boolean, extendedChildView: ViewDef, child_q: String, child_p: Map[String, Any])
  val childFields =
    viewDef.fields.filter(_.type_.isComplexType)
  /**
   * Returns None when the join is not of the form [a.x = b.y] or when the parent column is not a
   * field of this view. For example, "[p.id = c.parent_id]" yields parent alias p, parent column
   * id, child alias c and child column parent_id.
   */
  def buildChildCacheMetadata(childField: FieldDef): Option[ChildCacheMetadata] = {
    val (parentTableAlias, parentCol, tableAlias, col, isJoinTypeSupported) = childField.joinToParent match {
      case SimpleJoinPattern(ta1, c1, ta2, c2) =>
        (ta1, c1, ta2, c2, true)
      case x =>
        logger.debug(s"Not caching child data for field '${childField.name}' - unsupported join to parent expression format: ${childField.joinToParent}")
        (null, null, null, null, false)
    }
    if (isJoinTypeSupported) {
      val childView = qe.nameToViewDef(childField.type_.name)
      val hasChildJoinProp = childView.fields.exists(_.name == col)
      val parentFieldOpt = viewDef.fields.find(_.name == parentCol)
      val extendedChildViewOpt =
        // When the child view lacks the join column, a field of that name is appended, typed like
        // the parent field and bound to the child alias, so each child row carries the key needed
        // for grouping.
        if (hasChildJoinProp && parentFieldOpt.nonEmpty) Option(childView)
        else parentFieldOpt.map(_.type_).map { colType =>
          val newField = new FieldDef(col, colType).copy(table = tableAlias)
          childView.copy(fields = childView.fields :+ newField)
        }.orElse {
          logger.debug(s"Not caching child data for field '${childField.name}' - Parent field ${parentCol} not found")
          None
        }
      extendedChildViewOpt.map { extendedChildView =>
        // params is a lazy val declared further down, so this call, made while the constructor
        // runs, still sees it initialized.
        val (q, p) = qe.queryStringAndParams(extendedChildView, params)
        // parentFieldOpt is defined whenever this map runs, because both branches that produce a
        // child view require it.
        val parentField = parentFieldOpt.get
        ChildCacheMetadata(parentField, childField, parentTableAlias,
          parentCol, tableAlias, col,
          hasChildJoinProp, extendedChildView, q, p)
      }
    } else None
  }
  val childCacheMetadata = childFields.map(buildChildCacheMetadata).filter(_.isDefined).map(_.get)

  /**
   * Cached child fields are removed so the generated main query does not fetch them; complex
   * fields without cache metadata stay in it.
   */
  val level1_viewDef = viewDef.copy(fields = viewDef.fields.filterNot { field =>
    childCacheMetadata.exists(_.childField == field)
  })

  lazy val params: Map[String, Any] = Map("dataset_name" -> dataset_name)

  val sqlQueryOpt = Option(viewDef.extras)
    .flatMap(_.get("query"))
    .filter(_ != null)
    .map(_.toString)
    .filter(_.trim != "")
  val isSqlQuery: Boolean = sqlQueryOpt.nonEmpty
  /**
   * Raw SQL gets null params and is run unbound; level1_viewDef is then unused.
   */
  val (main_q, main_p) = sqlQueryOpt.map((_, null)).getOrElse {
    qe.queryStringAndParams(level1_viewDef, params)
  }
  val keyFieldNames = qe.viewNameToKeyFieldNames(view_name)
  val renderer = new Renderer(config, qe, view_name)

  implicit val ec: ExecutionContext = ExecutionContext.global

  /**
   * Turns autocommit off on the connection before binding the shared resources to it together with
   * Macros.
   */
  def getEnv(conn: Connection) = {
    val env = Env
    conn.setAutoCommit(false)
    env.dialect = dialect
    env.metadata = new TresqlMetadata(qe.tableMetadata.tableDefs)
    env.withConn(conn)
      .withMacros(Macros)
  }

  def loadChildCache(childCacheMetadata: ChildCacheMetadata)(implicit resources: Resources) = {
    logger.debug(s"Caching data for child field '${childCacheMetadata.childField.fieldName}'")
    // Groups converted child rows by their join column value, e.g. rows with parent_id 1, 1 and 2
    // give keys 1 (two rows) and 2. The column is stripped from each row if it was only added for
    // grouping.
    childCacheMetadata -> Query(childCacheMetadata.child_q, childCacheMetadata.child_p)
      .map(qe.toCompatibleMap(_, childCacheMetadata.extendedChildView))
      .toSeq
      .groupMap(_.apply(childCacheMetadata.col)) { m =>
        if (childCacheMetadata.hasChildJoinProp) m else m - childCacheMetadata.col
      }
  }

  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = Future {
    def keyValueIterator(conn: Connection): Iterator[Map[String, Any]] = {
      implicit val env = getEnv(conn)
      // load child data to cache
      val childCaches = childCacheMetadata.map { childCacheMetadata =>
        loadChildCache(childCacheMetadata)
      }

      logger.debug(s"Executing main query for $dataset_name")
      val result =
        if (isSqlQuery) {
          sqlLogger.debug(main_q)
          val st = conn.prepareStatement(main_q,
            java.sql.ResultSet.TYPE_FORWARD_ONLY,
            java.sql.ResultSet.CONCUR_READ_ONLY)
          // Only positive timeout and fetch size values are applied; otherwise driver defaults
          // remain.
          if (env.queryTimeout > 0) st.setQueryTimeout(env.queryTimeout)
          if (env.fetchSize > 0) st.setFetchSize(env.fetchSize)
          // Wraps the JDBC ResultSet as a tresql Result so both branches are mapped the same way.
          org.tresql.given_Conversion_ResultSet_Result(st.executeQuery())
        } else
          Query(main_q, main_p)
      if (childCaches.isEmpty)
        result
          .map(qe.toCompatibleMap(_, viewDef))
          .iterator
      else
        result
          .map { row =>
            val parent = qe.toCompatibleMap(row, viewDef)
            // Each child field is looked up by the parent's join value, and a missing key gives an
            // empty list. For a single child field, zero matches give null, one gives that child,
            // and more raise an error that fails the stream.
            parent ++ childCaches.map { case (metadata, cache) =>
              val key = parent(metadata.parentField.fieldName)
              val children = cache.getOrElse(key, Nil)
              metadata.childField.fieldName ->
                (if (metadata.childField.isCollection) children
                 else children match {
                   case Seq() => null
                   case Seq(child) => child
                   case _ => sys.error(s"Too many children for view $view_name field ${metadata.childField.fieldName}")
                 })
            }
          }
          .iterator
    }

    logger.info(s"Preparing data from jdbc for $dataset_name")
    // The connection is taken when source is called, but the queries run only when the stream is
    // materialized and pulls its iterator.
    val conn = dbAccess.getConnection
    Some((
      SourceInfo(null),
      Source
        .fromIterator(() => keyValueIterator(conn))
        .mapAsync(3)(m => Future(renderer.buildRecord(m)))
        .mapMaterializedValue(_ => (_: Try[_]) => ())
        .watchTermination() { (prevMatValue, futureDone) =>
          // The connection is closed whether the stream completes or fails.
          futureDone.onComplete {
            case Success(_) =>
              conn.close()
            case Failure(_) =>
              conn.close()
          }
          prevMatValue
        }
    ))
  }
}
