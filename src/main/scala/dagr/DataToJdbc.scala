/*
 * Exports a remote dataset's change stream into relational tables over JDBC. The constructor
 * validates configuration and view metadata. Each scheduled call to source opens a connection and,
 * once per instance, builds per-view insert and delete plans and reads the last exported position
 * from the root table. It then requests changes from that position. Each streamed record is
 * decoded into rows for the root table and nested child tables, batched, and deduplicated by key.
 * exportData writes each batch in one transaction as delete-by-key followed by inserts ordered by
 * nesting level. The plans and the last position persist across runs, while the prepared-statement
 * cache is cleared for each new connection.
 */
package dagr

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.Timestamp
import java.time.Instant

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.MapHasAsScala
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.common.JsonEntityStreamingSupport
import org.apache.pekko.http.scaladsl.model.HttpMethods
import org.apache.pekko.http.scaladsl.model.HttpRequest
import org.apache.pekko.http.scaladsl.model.MediaRange
import org.apache.pekko.http.scaladsl.model.MediaTypes
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.model.headers.Accept
import org.apache.pekko.http.scaladsl.model.headers.Authorization
import org.apache.pekko.http.scaladsl.model.headers.OAuth2BearerToken
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import org.apache.pekko.http.scaladsl.unmarshalling.FromEntityUnmarshaller
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.mojoz.metadata.FieldDef
import org.mojoz.metadata.ViewDef
import org.mojoz.metadata.out.DdlGenerator
import org.mojoz.querease.Querease
import org.slf4j.LoggerFactory
import org.tresql.Query

import com.typesafe.config.Config

import io.bullet.borer.Decoder
import io.bullet.borer.compat.pekkoHttp.borerStreamUnmarshaller

/**
 * Exports the view named by dataset_name; construction throws when any checked configuration or
 * metadata rule fails, so an instance exists only for a setup that passed them.
 */
class DataToJdbc(override val config: Config, qe: Querease, dataset_name: String,
    dbAccess: DbAccess, http: HttpClient)(implicit system: ActorSystem, ec: ExecutionContext) extends ConnectorData {
  private val logger = LoggerFactory.getLogger("dagr.jdbcExport")

  private val jdbcUrl = config.getString("jdbc.data.jdbcUrl")

  private val target_server_uri = config.getString("target_server_uri")

  /**
   * Keys under "consumer" override top-level keys for the token client; without that section the
   * whole config is used.
   */
  private val stsConfig = if (config.hasPath("consumer")) config.getConfig("consumer").withFallback(config) else config
  private val stsClient = new SecurityTokenServiceClient(stsConfig, "consumer", http)
  private val consumer_service_uri = config.getString("consumer_service_uri")
  private val rootDagrKeyField = config.getString("export.root_dagr_key_field")
  private val rootElementsBatchSize = config.getInt("export.root_elements_batch_size")
  /**
   * Values are unwrapped and turned into strings, so a numeric limit of 100 becomes the query
   * parameter "100".
   */
  private val initialParams: Map[String, String] = config.getObject("export.initial_params").asScala.map {
    case (k, v) => k -> v.unwrapped.toString }.toMap
  private val maxIdQueryFromRootTableOpt = Option("export.max_id_query_from_root_table").filter(config.hasPath).map(config.getString)
  private val commonIdSeqQueryOpt = Option("export.common_id_seq_query").filter(config.hasPath).map(config.getString)
  /**
   * Sequence queries keyed by child view name; a child absent here falls back to
   * export.common_id_seq_query in getPreCheckData.
   */
  private val childTableIdSeqQuery = config.getObject("export.child_table_id_seq_query").asScala.map {
    case (k, v) => k -> v.unwrapped.toString }.toMap

  /**
   * Statements are cached by table name plus "_seq", "_del" or "_ins". They belong to one
   * connection, which is why source clears the cache.
   */
  private val preparedStatements = new java.util.concurrent.ConcurrentHashMap[String, PreparedStatement]()
  import java.util.concurrent.atomic.AtomicReference
  /**
   * Filled by the first source call and reused by getViewAndData for every later record and run.
   */
  private val preCheckData = new AtomicReference[Seq[PreCheckData]](Nil)
  /**
   * Highest exported position. It is read from the database only while empty, then advanced by
   * exportData after each commit, so later runs resume without another query.
   */
  private val lastDbOffsetOpt = new AtomicReference[Option[Long]](None)

  /**
   * Zero or one header, added to the structure request and the changes request.
   */
  private val permission_number_headers =
      Option("consumer_permission_number")
        .filter(config.hasPath)
        .map(config.getString)
        .map(RawHeader("X-DAGR-Permission", _))
        .toSeq

  private val targetView =
    qe.viewDefOption(dataset_name)
    .getOrElse(throw new Exception(s"Neizdevās izgūt mērķa datu kopas '$dataset_name' definīciju no konfigurācijā " +
        s"norādītās `metadata_file` datnes"))

  // The exporter rejects both dry-run modes and data validation; each check throws during
  // construction.
  if (config.getBoolean("dry_run"))
    throw new Exception(s"Konfigurācijas atslēgai 'dry_run' jābūt definētai ar 'false' vērtību")
  if (config.getBoolean("dry_run_full"))
    throw new Exception(s"Konfigurācijas atslēgai 'dry_run_full' jābūt definētai ar 'false' vērtību")
  if ("off" != config.getString("data.validation"))
    throw new Exception(s"Konfigurācijas atslēgai 'data.validation' jābūt definētai ar 'off' vērtību")
  // The root key field receives each record's key and is the delete criterion, so the target view
  // must declare it.
  if (!targetView.fields.exists(_.name == rootDagrKeyField))
    throw new Exception(s"Eksporta datu kopai '${dataset_name}' jāsatur rezervētais lauks '${rootDagrKeyField}' " +
        s"(konfigurācijas atslēga 'export.root_dagr_key_field')")
  private val tDef = qe.tableMetadata.tableDef(targetView)
  // Only a single-column index on the root key satisfies this check; without one a warning is
  // logged and construction continues.
  if (!tDef.idx.exists(i => i.cols.size == 1 && i.cols.head == rootDagrKeyField))
    logger.warn(s"Konfigurācijā norādītā pamatskata '${targetView.name}' saistītās tabulas '${tDef.name}' " +
        s"definīcijā nav norādīts indeks '${rootDagrKeyField}' laukam")

  /**
   * PostgreSQL DDL for every table in the metadata, used only in the debug log below as a sample
   * schema.
   */
  private val sqlFromTableDefs = DdlGenerator.postgresql().schema(qe.tableMetadata.tableDefs)

  logger.debug(s"Konfigurācijā norādītajā 'metadata_file' datnē definētās tabulas: ${
    qe.tableMetadata.tableDefs.map(_.name).mkString(",")}\n" +
    s"tabulu sql definīcijas piemērs (uz Postgresql bāzes)\n" +
    s"--------------------------------\n$sqlFromTableDefs\n\ncreate sequence if not exists seq;\n" +
    s"--------------------------------")

  private val valueRenderer = new Renderer(config)

  override def syncType: SyncType = SyncTypeForwardAll

  /**
   * Prepares a query only to surface SQL errors at startup; with no connection nothing is checked.
   * On failure the connection is closed before rethrowing.
   */
  private def testPrepStatement(connOpt: Option[Connection], query: String, queryType: String) =
    try {
      logger.debug(s"Inicializācija: sintakses pārbaude '$queryType' SQL vaicājumam: $query")
      connOpt.foreach(_.prepareStatement(query))
    } catch { case ex: Throwable =>
      logger.error(s"Sintakses pārbaude '$queryType' SQL vaicājumam ($query) beidzās ar kļūdu", ex)
      connOpt.foreach(_.close)
      throw ex
    }

  private def childViewName(f: FieldDef, view: ViewDef) = view.name + "_" + f.name

  /**
   * Column roles of one view: its own id field, the field referencing the parent row, plain data
   * columns, and complex fields holding nested child views.
   */
  case class InsertCol(idFld: Option[FieldDef], refFldOpt: Option[FieldDef],
      dataCols: Seq[FieldDef], childView: Seq[FieldDef])
  private def getColsForInsertQuery(view: ViewDef) = {
    val (cols, childViewFld) =
      // A field is a column when it is scalar or a reference; any other complex field is a child
      // view exported to its own table.
      view.fields.partition(f => !f.type_.isComplexType || isKnownRefField(f, view) || isRefFieldByTableMetadata(f, view))
    val (idCols, restCols) =
      // The own id is a field named "id" in any case that belongs to the view's own table; an "id"
      // from another table is a parent reference instead.
      cols.partition(f => f.name.toLowerCase == "id" && !isKnownRefField(f, view))
    val (refCols, simpleCols) =
      restCols.partition(f => isKnownRefField(f, view) || isRefFieldByTableMetadata(f, view))
    // Only the first id field and the first reference field are kept; any further ones are left
    // out of the insert.
    InsertCol(idCols.headOption, refCols.headOption, simpleCols, childViewFld)
  }
  /**
   * Insert column order is id, parent reference, then data columns; exportData binds values
   * through this same method, so placeholders and values line up.
   */
  private def insertColsToSeq(ic: InsertCol, view: ViewDef): Seq[String] =
    (List(ic.idFld, ic.refFldOpt).flatten ++ ic.dataCols).map(f => fieldName(f, view))

  /**
   * Plan for one view: nesting level (0 for the root), next-id sequence query, whether its table
   * has any cascading reference, insert SQL, column roles and, for the root only, delete SQL.
   */
  case class PreCheckData(level: Int, view: ViewDef,
      nextIdSeq: Option[String], onDeleteCascadeOpt: Option[Boolean],
      insertQuery: String, insertCols: InsertCol, deleteQueryOpt: Option[String])
  /**
   * Walks the view tree depth-first with each parent before its children, so the first element is
   * the root at level 0.
   */
  private def preCheckExportStructure(
      view: ViewDef, rootKey: String, nextIdSeqOpt: Option[String], level: Int): Seq[PreCheckData] = {
    // None when the view's table is missing from the metadata; Some(true) when any of its
    // references has on delete cascade.
    val onDeleteCascadeOpt =
      qe.tableMetadata.tableDefs.find(_.name == view.table).map(tDef =>
        tDef.refs.exists(r => "cascade".equalsIgnoreCase(r.onDeleteAction)))
    val ic = getColsForInsertQuery(view)
    val iCols = insertColsToSeq(ic, view)
    // Example: columns id, parent_id and name give "INSERT INTO t (id,parent_id,name) VALUES
    // (?,?,?)".
    val insertQuery = s"INSERT INTO ${view.table} (${iCols
      .mkString(",")}) VALUES (${iCols.map(_ => "?").mkString(",")})"
    // Only the root table gets a delete; child rows are expected to go with it through on delete
    // cascade, which getPreCheckData warns about when it is absent.
    val deleteQueryOpt = if (level == 0)
        Some(s"DELETE from ${view.table} where $rootKey = ?")
      else None
    Seq(PreCheckData(level, view, nextIdSeqOpt, onDeleteCascadeOpt, insertQuery, ic, deleteQueryOpt)) ++
      ic.childView.flatMap { f =>
        val childView = qe.viewDefOption(f.type_.name).get
        // The child's own sequence query is looked up by child view name; None here is resolved in
        // getPreCheckData.
        preCheckExportStructure(childView, rootKey, childTableIdSeqQuery.get(childView.name), level + 1)
      }
  }
  def setPreCheckData(seqOfPCD: Seq[PreCheckData]) =
    preCheckData.set(seqOfPCD)
  /**
   * Builds and validates the plan; with a connection each delete and insert is prepared once to
   * check its syntax. It throws when the root lacks an id, a child lacks an id or parent
   * reference, or a child has neither its own nor a common sequence query.
   */
  def getPreCheckData(
      connOpt: Option[Connection], view: ViewDef = targetView, rootKey: String = rootDagrKeyField) = {
    preCheckExportStructure(view, rootKey, None, 0).map { pcd =>
      if (pcd.level == 0) {
        testPrepStatement(connOpt, pcd.deleteQueryOpt.get, "delete")
        testPrepStatement(connOpt, pcd.insertQuery, "insert")
        if (pcd.insertCols.idFld.isEmpty)
          throw new Exception(s"Eksporta datu kopai '${pcd.view.name}' nav norādīts 'id' lauks")
        pcd
      } else {
        testPrepStatement(connOpt, pcd.insertQuery, "insert")
        if (pcd.insertCols.idFld.isEmpty)
          throw new Exception(s"Pakārtotajai eksporta datu kopai '${pcd.view.name}' nav norādīts 'id' lauks")
        if (pcd.insertCols.refFldOpt.isEmpty)
          throw new Exception(s"Pakārtotajai eksporta datu kopai '${
            pcd.view.name}' nav norādīts saistītās tabulas references lauks")
        if (!pcd.onDeleteCascadeOpt.contains(true))
          logger.warn(s"Konfigurācijā norādītās 'metadata_file' tabulas '${
            pcd.view.table}' definīcija nesatur pazīmi 'on delete cascade'")
        // A blank sequence query counts as missing, so the common query is used, and if that is
        // blank too the export stops.
        if (pcd.nextIdSeq.isEmpty || pcd.nextIdSeq.exists(_.trim == "")) {
          if (commonIdSeqQueryOpt.isEmpty || commonIdSeqQueryOpt.exists(_.trim == ""))
            throw new Exception(
              s"Nav norādīta ne tabulai iespējāmā individuālā id lauka izgūšanas sekvence " +
              s"(konfigurācijas lauks 'export.child_table_id_seq_query.${pcd.view.name}'), " +
              s"ne iespējamā kopējā id izgūšanas sekvence (konfigurācijas lauks 'export.common_id_seq_query')")
          else
            pcd.copy(nextIdSeq = commonIdSeqQueryOpt)
        } else pcd // child level data
      }
    }
  }

  /**
   * Streams elements of a JSON entity as decoded values, allowing single elements up to 8 * 1024 *
   * 1024 = 8388608 bytes.
   */
  def largeFrameJsonStreamUnmarshaller[T: Decoder]: FromEntityUnmarshaller[Source[T, NotUsed]] =
    borerStreamUnmarshaller[T](JsonEntityStreamingSupport(maxObjectSize = 8 * 1024 * 1024))

  /**
   * Prepares and caches a statement under name; callers check the cache first, so each name is
   * prepared once per connection.
   */
  private def prepareStatement(name: String, query: String, conn: Connection) = {
    logger.debug("  prepare query for " + name + ": " + query)
    val st = conn.prepareStatement(query)
    preparedStatements.put(name, st)
    st
  }

  /**
   * Gets a token, then fetches the dataset structure as text; source calls this only on the first
   * scheduled run.
   */
  private def getRemoteDatasetStructure: Future[Option[String]] = {
      for {
        token <- stsClient.getToken
        remoteDatasetStructureOpt <-
          RemoteDatasetStructure.getRemoteDatasetStructure(
            http, token, target_server_uri, Some(permission_number_headers), dataset_name)
      } yield remoteDatasetStructureOpt
  }

  /**
   * Sends one authenticated GET to the changes service with reqParams as the query string and
   * yields a future stream of decoded maps; ts and schedulerInfo do not change the request.
   */
  private def sourceOfMapsFromChangesService(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo,
      reqParams: Map[String, String]) = {
    implicit val decoder: Decoder[Map[String, Any]] = JsonAnyValueDecoder.toMapDecoder[Map[String, Any]](using summon, () => Map.empty)
    stsClient.getToken.flatMap { token =>
      http.doRequest(
        HttpRequest(
          method = HttpMethods.GET,
          uri = Uri(consumer_service_uri).withQuery(Uri.Query(reqParams)),
          headers = List(
            Accept(MediaRange(MediaTypes.`application/json`)),
            Authorization(OAuth2BearerToken(token.access_token)),
          ) ++ permission_number_headers
        )
      )
    }.flatMap(response =>
      Unmarshal(response.entity).to(largeFrameJsonStreamUnmarshaller(using decoder), implicitly, implicitly)
    ) map { maps =>
      // A stream error is printed and rethrown, so the stream still fails instead of ending
      // normally.
      maps.recover {
        case e =>
          e.printStackTrace
          throw e
      } named("from-dagr-for-" + dataset_name)
    }
  }
  /**
   * key and offset are required and a missing one throws; a null or absent timestamp becomes null;
   * a non-null value is rendered by valueRenderer, and a null value stays null to mark a
   * delete-only record.
   */
  def toRecord(record: Map[String, Any]) = Record(
    key = record("key").toString,
    timestamp = record.get("timestamp").filter(_ != null).map(_.toString).orNull,
    value = Option(record("value")).map(valueRenderer.renderValue).orNull,
    position = record("offset").toString.toLong,
  )

  /**
   * Example: field id of table parent in a view over table child is a parent reference, and
   * fieldName turns it into column parent_id.
   */
  private def isKnownRefField(f: FieldDef, view: ViewDef): Boolean =
    f.table != view.table && f.name.toLowerCase == "id"
  /**
   * Matches when a single-column reference of the view's table goes from a column named like the
   * field to refTable_refCol, e.g. column person_id referring to person.id.
   */
  private def isRefFieldByTableMetadata(f: FieldDef, view: ViewDef): Boolean =
    qe.tableMetadata
      .tableDef(view)
      .refs
      .exists(ref =>
        ref.refCols.size == 1 &&
          ref.cols.size == 1 &&
             f.name == ref.refTable + "_" + ref.refCols.head &&
             f.name == ref.cols.head
      )
  def fieldName(f: FieldDef, viewDef: ViewDef): String =
     if (isKnownRefField(f, viewDef)) s"${f.table}_${f.name}" else f.name

  /**
   * One row to write: its plan, its column-to-value map, and whether the insert is skipped for the
   * root of a delete-only record.
   */
  case class QueryInfo(pcd: PreCheckData, data: Map[String, Any], skipInsert: Boolean)
  /**
   * Turns one record map into rows for the view and, recursively, its children: the view's own row
   * comes first, then each child subtree in field order. id is the row's own id and parentId goes
   * into its parent-reference column.
   */
  private def getViewAndData(
      m: Map[String, Any],
      view: ViewDef,
      id: Long,
      parentId: Long,
      level: Int,
      refToParentMap: Map[String, Long],
      connOpt: Option[Connection],
      skipInsert: Boolean = false,
      ): Seq[QueryInfo] = {

    // Throws when no plan has this view's name.
    val pcd = preCheckData.get.find(_.view.name == view.name).get
    // Builds the rows of one child map, writing the current row's id into the child's
    // parent-reference column.
    def getChild(id: Long, connOpt: Option[Connection], level: Int)(cF: FieldDef, cM: Map[String, Any]) = {
        val childView = qe.viewDefOption(cF.type_.name).get
        preCheckData.get.find(_.view.name == childView.name).map { childPcd =>
          val refM = childPcd.insertCols.refFldOpt.map(refF => Map(fieldName(refF, childView) -> id)).getOrElse(Map())
          val nextId = connOpt.map { conn =>
            val nextIdPrepStatement = {
              val prepStName = s"${childView.table}_seq"
              if (preparedStatements.containsKey(prepStName)) preparedStatements.get(prepStName) else {
                prepareStatement(prepStName, childPcd.nextIdSeq.get, conn)
              }
            }
            // The sequence query runs once per child row on the shared connection; the first
            // column of the first row is the id, and an empty result throws.
            val rs = nextIdPrepStatement.executeQuery
            try {
              if (rs.next()) rs.getLong(1)
              else throw new Exception(s"Neizdevās izgūt identifikācijas vērtību tabulas '${
                childView.table}' laukam 'id'")
            } finally rs.close
          }.getOrElse {
            // Without a connection every child id is 0.
            logger.error(
              "Nav norādīta konekcija ar SQL serveri, bērna tabulas lauka 'id' vērtība tiks uzstādīta uz '0'. " +
              "Pieļaujams tikai testa gadījumos!!!")
            0L
          }
          getViewAndData(cM, childView, nextId, id, level + 1, refM, connOpt)
        }.getOrElse(Nil)

    }
    (if (skipInsert)
      Seq(QueryInfo(pcd = pcd, data = Map.empty, skipInsert))
    else {
      // Values are matched to columns ignoring case, so key "NAME" fills column name; a column
      // with no matching key maps to None.
      val rawMap = pcd
        .insertCols
        .dataCols
        .map { f =>
          fieldName(f, view) ->
            m.find(_._1 equalsIgnoreCase fieldName(f, view)).map(_._2)
        }
        .toMap
      val missingFields = rawMap.filter(_._2.isEmpty)
      if (missingFields.nonEmpty)
        logger.warn(s"Neizdevās izgūt data vērtības ${
          if (missingFields.size == 1) "laukam" else "laukiem"}: ${
          missingFields.keySet.mkString(",")}. Atbilstošām kolonām uz datu bāzi tiks nodota 'null' vērtība")
      // Missing values become null, then the own id and parent reference are added; parseRecord
      // passes the record position as the root id and -1 as its parentId.
      val data =
          rawMap.map { case (k, vOpt) => (k, vOpt.orNull) } ++
          pcd.insertCols.idFld.map(f => Map(fieldName(f, view) -> id)).getOrElse(Map()) ++
          pcd.insertCols.refFldOpt.map(f => Map(fieldName(f, view) -> parentId)).getOrElse(Map())

        logger.debug(s"SQL 'insert' vaicājuma vērtības: $data")
        Seq(QueryInfo(pcd = pcd, data = data, skipInsert))
    }) ++ pcd.insertCols.childView.flatMap{f =>
        // A null child value gives no rows, a sequence gives one subtree per element, and any
        // other value is cast to a single child map. Children are visited even when this row's
        // insert is skipped.
        if (m(f.name) == null) Nil else (m(f.name) match {
          case maps: Seq[Map[String, Any] @unchecked] =>
            maps.flatMap(getChild(id, connOpt, level)(f, _))
          case child =>
            getChild(id, connOpt, level)(f, child.asInstanceOf[Map[String, Any]])
        })
      }
  }
  /**
   * Returns (record, rows), or (null, Nil) for the record at the ignored position, which the
   * stream filters out. The root key field is set from the record key and merged with the decoded
   * value, so a value field of the same name would override it. A null value yields a delete-only
   * record: old rows for the key are deleted and nothing is inserted.
   */
  def parseRecord(targetView: ViewDef, r: Record, connOpt: Option[Connection], ignoreRecordAtPositionOpt: Option[Long]) = try {
    if (ignoreRecordAtPositionOpt contains r.position) {
      logger.debug(s"Saņemtais ieraksts ar offset vērtību '${r.position
        }' tiks ignorēts, jo tas sakrīt ar pēdējo zināmo ekportēto offseta vērtību")
      (null, Nil)
    } else {
      val m = qe.toCompatibleMap(
        Map(rootDagrKeyField -> r.key) ++
          (if (r.value != null) JsonAnyValueDecoder.decodeToMap(ByteString(r.value)) else Map[String, Any]()),
        targetView)
      (r, getViewAndData(m, targetView, r.position, -1, 0, Map(), connOpt, skipInsert = r.value == null))
    }
  } catch { case ex: Throwable =>
    logger.error(s"Kļūda parsējot no DAGR saņemtos datus", ex)
    throw ex
  }

  /**
   * Writes one batch in a single transaction, handling row groups by ascending level so parent
   * rows are inserted before their children. Callers pass records unique by key and sorted by
   * position.
   */
  private def exportData(records: Seq[(Record, Seq[QueryInfo])], conn: Connection) = try {
    // Every key in the batch is deleted from the root table, including keys that are reinserted,
    // so an update becomes delete plus insert.
    val delKeys = records.map(_._1).map(_.key) // NOTE beware of null
    val data = records.flatMap(_._2)
    // The level in the grouping key drives the sort; groups on the same level have no fixed order
    // among themselves.
    data.groupBy(qd => (qd.pcd.level, qd.pcd)).toSeq.sortBy(_._1._1).foreach { case ((_, pcd), data) =>
      // Only the root plan has a delete, and it runs before that plan's inserts.
      pcd.deleteQueryOpt.foreach { delQuery =>
        val delStName = pcd.view.table + "_del"
        val delStatement =
          if (preparedStatements.containsKey(delStName)) preparedStatements.get(delStName)
          else prepareStatement(delStName, delQuery, conn)
        logger.debug(s"Ierakstu kopsakaits, kas tiks dzēsts no tabulas ${pcd.view.table} - ${delKeys.count(_ != null)}")
        // Each non-null key is bound as the only parameter; one executeBatch sends all of them.
        delKeys.filter(_ != null).foreach { delKey =>
          Query.bind(delStatement, List(delKey))
          delStatement.addBatch
        }
        delStatement.executeBatch
      }

      val insStName = pcd.view.table + "_ins"
      val insertStatement =
        if (preparedStatements.containsKey(insStName)) preparedStatements.get(insStName)
        else prepareStatement(insStName, pcd.insertQuery, conn)
      logger.debug(s"Ierakstu kopskaits, kas tiks ievietots tabulā ${pcd.view.table} - ${data.count(!_.skipInsert)}")
      // Values are bound in insertColsToSeq order, matching the placeholders; an Instant is
      // converted to a Timestamp for JDBC.
      data.filter(!_.skipInsert).foreach { qd =>
        Query.bind(
          insertStatement,
          insertColsToSeq(qd.pcd.insertCols, qd.pcd.view).map(col =>
            qd.data(col) match {
              case t: Instant => Timestamp.from(t)
              case t => t
            }).toList)
        insertStatement.addBatch
      }
      insertStatement.executeBatch
    }
    logger.debug(s"SQL konekcijas 'commit'")
    // Deletes and inserts for every table in the batch are committed together, or rolled back
    // together on failure: source turns auto-commit off on this connection.
    conn.commit
    // After the sort in source, the last record has the highest position in the batch. The offset
    // advances only after the commit, so a batch that is rolled back is read again.
    records.lastOption.foreach { r =>
      logger.debug(s"Jaunā pēdējā zināmā eksporta offset vērtība - ${r._1.position
      }")
      lastDbOffsetOpt.set(Some(r._1.position))
    }
  } catch { case ex: Throwable =>
    // The whole batch is rolled back and the exception rethrown, which fails the stream; the
    // offset keeps its last committed value.
    ex.printStackTrace
    logger.error(s"Eksporta kļūda", ex)
    conn.rollback
    throw ex
  }

  /**
   * Root ids are record positions, so max(id) of the root table, or the configured query, gives
   * the last exported position: 0 for an empty table with the default query, None with no
   * connection or no result row. On failure the connection is closed and the error rethrown.
   */
  private def getLastDbOffset(connOpt: Option[Connection]) = {
    try connOpt
    .flatMap { conn =>
      val st = conn.createStatement
      val maxIdQuery = maxIdQueryFromRootTableOpt.getOrElse(s"select coalesce(max(id),0) from ${targetView.table}")
      logger.debug(s"Pēdējā zināma eksporta offset vērtības izgūšana no DB: ${maxIdQuery}")
      val rs = st.executeQuery(maxIdQuery)
      try if (rs.next) Some(rs.getLong(1)) else None finally { rs.close; st.close }
    } catch {
      case ex: Throwable =>
        logger.error(s"Neizdevās nolasīt pamattabulas '${targetView.table
          }' max(id) vērtību. Pamattabulā id lauks representē atbilstošo Kafka ieraksta offset vērtību. " +
          s"Neizgūstot max(id) vērtību, nevar noteikt, no kuras vietas jāsāk ielādēt dati", ex)
        connOpt.foreach(_.close)
        throw ex
    }
   }

  /**
   * Starts from initial_params and, when the last position is above 0, replaces an existing
   * "offset" entry with it; a missing "offset" key is not added. Example: offset "0" and last
   * position 500 give offset "500". A limit of 1 or less only logs a warning.
   */
  private def getRequestParams(lastDbOffset: Option[Long] = lastDbOffsetOpt.get) = {
    if (initialParams
      .exists(kv => kv._1 == "limit" && Try(kv._2.toLong).toOption.exists(_ <= 1L))) {
      logger.warn(s"Konfigurācijas iniciālā parametra 'limit' vērtībai jābūt lielākai par 1")
    }
    lastDbOffset
    .filter(_ > 0).map { leo =>
      initialParams.map {
        case ("offset", v) =>
          logger.info(s"Konfigurācijas iniciālā parametra 'offset' vērtība '$v' tiks ignorēta un aizstāta ar pēdējo zināmo ekportēto offseta vērtību '$leo'")
          "offset" -> leo.toString
        case kv => kv
      }
    }
    .getOrElse(initialParams)
  }

  /* If repeating last offset, ignore record at this position */
  def getIgnoreRecordAtPositionOpt(lastDbOffset: Option[Long] = lastDbOffsetOpt.get, params: Map[String,String] = initialParams) = {
    // Example: configured offset "0" and last position 500 give Some(500), so the already written
    // record at 500 is skipped when the request resumes there. A configured offset equal to the
    // last position, or no known position, gives None.
    lastDbOffset
      .filter(offset => !Try(params.getOrElse("offset", "0").toLong).toOption.contains(offset))
  }

  /**
   * Order of steps: open a connection with auto-commit off, build the plan on first use, read the
   * last position when unknown, check the remote structure on the first run, then request changes
   * from the resume point. A failure before the stream exists closes the connection through
   * andThen.
   */
  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo) = {
    logger.debug(s"Tiek uzsākts nākamais plānotais eksporta darbs (${schedulerInfo.count})")
    // Closed here when no stream is built; the stream's termination closes it otherwise.
    val conn = dbAccess.getConnection
    conn.setAutoCommit(false)
    // if connection gets recreated prepared statements will not work
    preparedStatements.clear()

    // The plan is built once per instance; if validation throws, the connection is closed and the
    // exception rethrown.
    if (preCheckData.get.isEmpty)
      setPreCheckData(try getPreCheckData(Option(conn)) catch { case ex: Throwable => conn.close(); throw ex })
    // Read only while nothing is cached: on the first run, or while earlier reads gave None.
    if (lastDbOffsetOpt.get.isEmpty)
      lastDbOffsetOpt.set(getLastDbOffset(Option(conn)))

    (if (schedulerInfo.count == 1)
      getRemoteDatasetStructure
    else
      Future.successful(Option.empty[String])
    ).flatMap { remoteDsStrOpt =>
      remoteDsStrOpt.foreach { remoteDsStr =>
        logger.debug(s"$dataset_name struktūra DAGR-ī\n********************************\n${
          remoteDsStr}\n********************************")
        // An unparsable remote structure is ignored; a parsed view that contains the reserved root
        // key field fails the run.
        Try(new DataImportTaskQuerease(remoteDsStr).viewDefOption(dataset_name))
          .toOption
          .map { rmtViewOpt =>
            if (rmtViewOpt.exists(_.fields.exists(_.name == rootDagrKeyField)))
              throw new Exception(s"Datu kopa '$dataset_name' DAGR-ī satur lauku '$rootDagrKeyField', kas rezervēts eksporta " +
                s"struktūras vajadzībām (konfigurācijas atslēga 'export.root_dagr_key_field')")
          }
      }
      // Derived from the same cached position that getRequestParams uses for the request's offset.
      val ignoreRecordAtPositionOpt = getIgnoreRecordAtPositionOpt()
      sourceOfMapsFromChangesService(ts, schedulerInfo, getRequestParams())
        .map(_.map(toRecord))
         // replace materialized value - not used
        .map(_.mapMaterializedValue(_ => (t: Try[_]) => ()))
        .map(Option(_).map {
          // Parallelism 1 keeps records in order and runs sequence queries on the shared
          // connection one at a time.
          _.mapAsync(1) { record =>
            Future(parseRecord(targetView, record, Option(conn), ignoreRecordAtPositionOpt))
          }
          .filter(_._1 != null) // filter out records to be ignored
          .groupedWithin(rootElementsBatchSize, 1.seconds)
          .map { records =>
              // A batch holds at most rootElementsBatchSize records, or those that arrived within
              // one second. Only the last record per key is kept, then sorted by position: A@10,
              // B@11, A@12 becomes B@11, A@12, so the highest position is last for the offset
              // update.
              val uniqueRecordsByKey = records.groupBy(_._1.key).map(_._2.last).toSeq.sortBy(_._1.position)
              exportData(uniqueRecordsByKey, conn)
              uniqueRecordsByKey.map(_._1)
          }
          .mapConcat(identity)
          .watchTermination() { case (matVal, futureDone) =>
            futureDone.onComplete {
              case Failure(exception) =>
                if (null != conn) conn.close()
              case Success(value) =>
                if (null != conn) conn.close()
            }
            matVal
          }
        }
        .map(SourceInfo("from-dagr-for-" + dataset_name) -> _)
      )
    }.andThen { case Failure(_) => conn.close() }
  }
}
