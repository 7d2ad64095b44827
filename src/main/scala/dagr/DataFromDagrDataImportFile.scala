/*
 * Downloads a data import file over HTTP with a bearer token and turns it into a stream of Records
 * for a Querease view, or for one complex field within it. source calls
 * entityFromDagrDataImportFile, then sourceOfRecordsFromEntity, which runs sourceOfMapsFromEntity
 * to get typed, indexed row maps, then maybeGroupedMapsFlow, then mapsToRecordsFlow. The lazy
 * config values and view metadata are shared by all these stages. Setting target_field switches
 * the whole pipeline from the view's own rows to that field's values and changes the sync type.
 */
package dagr

import org.apache.pekko.NotUsed
import io.bullet.borer.Decoder
import io.bullet.borer.compat.pekkoHttp._

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.common.JsonEntityStreamingSupport
import org.apache.pekko.http.scaladsl.model.ContentTypes
import org.apache.pekko.http.scaladsl.model.HttpCharsets
import org.apache.pekko.http.scaladsl.model.HttpEntity
import org.apache.pekko.http.scaladsl.model.HttpMethods
import org.apache.pekko.http.scaladsl.model.HttpRequest
import org.apache.pekko.http.scaladsl.model.MediaRange
import org.apache.pekko.http.scaladsl.model.MediaTypes
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.model.headers.Accept
import org.apache.pekko.http.scaladsl.model.headers.Authorization
import org.apache.pekko.http.scaladsl.model.headers.OAuth2BearerToken
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.stream.connectors.csv.scaladsl.CsvParsing
import org.apache.pekko.stream.connectors.csv.scaladsl.CsvToMap
import org.apache.pekko.stream.scaladsl.Flow
import org.apache.pekko.stream.scaladsl.Source
import com.typesafe.config.Config

import org.mojoz.metadata.FieldDef
import org.mojoz.querease.Querease
import scala.collection.immutable.TreeMap
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Try
import scala.util.control.NonFatal

import dagr.Renderer.lvSingOrPl

class DataFromDagrDataImportFile(
  override val config: Config,
  dataset: String,
  qe: Querease,
  uid: String,
  http: HttpClient,
  tokenS: SecurityTokenServiceClient)(
  implicit
  system: ActorSystem,
  ec: ExecutionContext,
) extends ConnectorData {
  lazy val target_server_uri: String =
    config.getString("target_server_uri")
  lazy val import_file_uri: String =
    // With target_server_uri S, dataset "a/b" and uid u this gives
    // S/data_import_task_file/a/b/u/data.csv.
    target_server_uri + "/data_import_task_file/" + dataset + "/" + uid + "/data.csv"

  /**
   * The last '/'-separated segment of dataset, so "a/b" gives view "b".
   */
  lazy val view_name = dataset.split("/").toList.reverse.head
  /**
   * Tab, comma, colon and semicolon map to the CsvParsing constants. Any other one-character value
   * is used as that character's byte. Longer or empty values throw when the delimiter is first
   * used.
   */
  lazy val fields_delimiter =
    config.getString("csv.files.fields_delimiter") match {
      case "\t" => CsvParsing.Tab
      case "," => CsvParsing.Comma
      case ":" => CsvParsing.Colon
      case ";" => CsvParsing.SemiColon
      case d if d.length != 1 =>
        throw new RuntimeException(s"Unsupported fields delimiter: $d")
      case d => d.charAt(0).toByte
    }

  lazy val fail_on_missing_fields = config.getBoolean("fail_on_missing_fields")
  lazy val fail_on_unknown_fields = config.getBoolean("fail_on_unknown_fields")

  /**
   * Null when the config path is absent or set to an empty string, which means the whole view is
   * imported.
   */
  lazy val target_field_name = Option("target_field").filter(config.hasPath).map(config.getString).filter(_ != "").orNull
  lazy val viewDef = qe.viewDef(view_name)
  /**
   * Indexes only complex fields: those of the view at level 1, and complex fields of their child
   * views at level 2. On a duplicate name the later entry wins in toMap.
   */
  lazy val supportedFieldNameToFieldAndLevel: Map[String, (FieldDef, Int)] = viewDef.fields.collect {
    case f if f.type_.isComplexType =>
      Seq(
        f.fieldName -> (f -> 1)
      ) ++ qe.viewDef(f.type_.name).fields.collect {
        case f if f.type_.isComplexType =>
          f.fieldName -> (f -> 2)
      }
  }.flatMap(identity).toMap
  /**
   * Map.apply throws if target_field_name does not name a complex field at level 1 or 2.
   */
  lazy val target_field =
    Option(target_field_name)
      .map(supportedFieldNameToFieldAndLevel)
      .map(_._1)
      .orNull
  lazy val childView =
    Option(target_field)
      .filter(_.type_.isComplexType)
      .map(cf => qe.viewDef(cf.type_.name))
      .orNull
  /**
   * At level 2 the key is the first field of the target type's view whose name ends in "Id". This
   * may be empty if none matches.
   */
  lazy val keyFields: Seq[FieldDef] =
    if (target_field == null)
      qe.viewNameToKeyFields(view_name)
    else supportedFieldNameToFieldAndLevel(target_field_name)._2 match {
      case 1 | 0 => // top level or complex field
        qe.viewNameToKeyFields(view_name)
      case _ => // complex field of complex field
        qe.viewDef(target_field.type_.name)
          .fields.find(_.fieldName.endsWith("Id"))
          .toSeq
    }
  lazy val keyFieldNames = keyFields.map(_.fieldName)

  /**
   * A target field forwards every record; a whole-view import compares all records.
   */
  override def syncType: SyncType = if (target_field_name != null) SyncTypeForwardAll else SyncTypeDiffAll

  /**
   * Allows JSON frames up to 8 MiB.
   */
  def largeFrameJsonStreamUnmarshaller[T: Decoder] = {
    borerStreamUnmarshaller[T](new JsonEntityStreamingSupport(8 * 1024 * 1024))
  }
  /**
   * At level 1 the key fields come first, so rows can be tied back to parent records. At level 2
   * only the child's non-complex fields are expected.
   */
  lazy val expectedFields: Seq[FieldDef] = if(target_field == null) {
    viewDef.fields
  } else {
    val childFields = if (target_field.type_.isComplexType)
      qe.viewDef(target_field.type_.name).fields.filterNot(_.type_.isComplexType)
    else List(target_field)
    supportedFieldNameToFieldAndLevel(target_field_name)._2 match {
      case 1 => keyFields ++ childFields
      case _ => childFields
    }
  }
  /**
   * Uses f.name, the name matched against CSV headers and JSON keys, while typed maps are keyed by
   * f.fieldName.
   */
  lazy val expectedFieldNamesSet: Set[String] = expectedFields.map(_.name).toSet

  /**
   * The token is fetched before the request, so a token failure fails the future without any
   * download.
   */
  def entityFromDagrDataImportFile(): Future[HttpEntity] = for {
    token <- tokenS.getToken
    response <- http.doRequest(
      HttpRequest(
        HttpMethods.GET,
        uri = Uri(import_file_uri),
        headers = Seq(
          Accept(
            MediaRange(MediaTypes.`application/json`),
            MediaRange(MediaTypes.`text/csv`),
          ),
          Authorization(OAuth2BearerToken(token.access_token))
        ),
      ))
  } yield response.entity

  /**
   * JSON arrives as a stream of maps, indexed but not checked or typed. CSV rows go through header
   * validation, type conversion and target wrapping. Each element is paired with its zero-based
   * row index.
   */
  def sourceOfMapsFromEntity(entity: HttpEntity): Future[Source[(Map[String, Any], Long), NotUsed]] = {
    implicit val decoder: Decoder[Map[String, Any]] = JsonAnyValueDecoder.toMapDecoder[Map[String, Any]](using summon, () => Map.empty)
    entity.contentType match {
      case ContentTypes.`application/json` =>
        Unmarshal(entity)
          .to[Source[Map[String, Any], NotUsed]](largeFrameJsonStreamUnmarshaller[Map[String, Any]], implicitly, implicitly)
          .map(_.zipWithIndex)
      case ct if ct.mediaType == MediaTypes.`text/csv` =>
        // CSV without a declared charset is decoded as UTF-8.
        val charset = ct.charsetOption.getOrElse(HttpCharsets.`UTF-8`)
        Future.successful(entity
          .dataBytes
          .via(CsvParsing.lineScanner(delimiter = fields_delimiter, maximumLineLength = 1024 * 1024))
          .via(CsvToMap.toMapAsStringsCombineAll(charset.nioCharset()))
          .zipWithIndex
          .mapAsync(3) {
            // mapAsync(3) converts up to three rows at once on ec but emits them in input order.
            case (m, idx) =>
              Future {
                // Headers are checked only on the first row. A throw here fails the stream.
                // Expected {a,b,c} with actual {a,d} reports 'b', 'c' as missing and 'd' as
                // unknown, sorted and quoted, with lvSingOrPl picking the word form for the count.
                if (idx == 0L) { // check on first map
                  lazy val actualFieldNamesSet = m.keySet
                  if (fail_on_missing_fields) {
                    val missingFieldNamesSet = expectedFieldNamesSet -- actualFieldNamesSet
                    missingFieldNamesSet.size match {
                      case 0 =>
                      case n => throw new RuntimeException(
                        lvSingOrPl(n, s"Trūkst $n lauks", s"Trūkst $n lauki") +
                          ": " + missingFieldNamesSet.toSeq.sorted.map("'" + _ + "'").mkString(", ")
                      )
                    }
                  }
                  if (fail_on_unknown_fields) {
                    val unknownFieldNamesSet = actualFieldNamesSet -- expectedFieldNamesSet
                    unknownFieldNamesSet.size match {
                      case 0 =>
                      case n => throw new RuntimeException(
                        lvSingOrPl(n, s"Lieks $n lauks", s"Lieki $n lauki") +
                          ": " + unknownFieldNamesSet.toSeq.sorted.map("'" + _ + "'").mkString(", ")
                      )
                    }
                  }
                }
                // Keeps only expected fields present in the row. Complex values become a map or a
                // sequence of maps for the field's view; others go through convertToType. A
                // failure names the field, row index and raw value.
                val typedMap: Map[String, Any] =
                  expectedFields.map { f =>
                    m.get(f.name).map { v =>
                      val typedV: Any =
                        try {
                          if (f.type_.isComplexType) {
                            if (f.isCollection) {
                              qe.toCompatibleSeqOfMaps(v, qe.viewDef(f.type_.name), f.name)
                            } else
                              qe.toCompatibleMap(v, qe.viewDef(f.type_.name), f.name)
                          } else
                            qe.convertToType(v, f.type_)
                        } catch {
                          case NonFatal(ex) =>
                            throw new RuntimeException(s"Failed to process field ${f.name} in row $idx (value $v): " + ex.getMessage, ex)
                        }
                      f.fieldName -> typedV
                    }
                  }.filter(_.isDefined).map(_.get).toMap
                // Key fields are ordered by qe.fieldOrdering, and a missing key becomes null. All
                // typed values, keys included, are shaped into the target field's map.
                val targetMap = if (target_field == null) typedMap else {
                  val keyFieldsMap = TreeMap[String, Any]()(qe.fieldOrdering(view_name)) ++
                    keyFieldNames.map(k => k -> typedMap.getOrElse(k, null))
                  keyFieldsMap + (target_field_name -> qe.toCompatibleMap(typedMap, childView))
                }
                (targetMap, idx)
              }
          }
          .mapMaterializedValue(_ => NotUsed)
        )
      // Throws at once rather than returning a failed future. Inside source's for-comprehension
      // this still fails the resulting future.
      case x =>
        sys.error(s"Unexpected content type: $x. Expecting '${ContentTypes.`application/json`}' or '${MediaTypes.`text/csv`}'")
    }
  }
  /**
   * Grouping happens only for a collection target field. Consecutive rows with equal key values
   * collapse into one map, with the target field set to a vector of their values and the first
   * row's index. Rows (k=1,t=a),(k=1,t=b),(k=2,t=c) yield (k=1,t=[a,b]) at index 0 when k=2
   * arrives, then (k=2,t=[c]) at index 2. The same key appearing again later starts a new group.
   */
  def maybeGroupedMapsFlow =
    if (target_field == null || !target_field.isCollection) {
      Flow[(Map[String, Any], Long)].map(identity)
    } else {
      Flow[(Map[String, Any], Long)].map { case (m, idx) =>
        (m, idx, false)
      }.concat(
        Source.single((Map.empty[String, Any], 0L, true))
      ).statefulMapConcat { () =>
        // This state is created per materialization by the statefulMapConcat factory.
        var lastKey: Option[Seq[Any]] = None
        var currentKeyMap: Map[String, Any] = Map.empty
        var currentGroup: Vector[Any] = Vector.empty
        var currentIdx: Long = 0L
        { case (m, idx, isEnd) =>
          // The appended end marker flushes the last open group. An empty input emits nothing.
          if (isEnd) {
            if (lastKey.isDefined && currentGroup.nonEmpty)
              List((currentKeyMap + (target_field_name -> currentGroup), currentIdx))
            else
              Seq.empty
          } else {
            val currKey = keyFieldNames.map(n => m.getOrElse(n, null)).toSeq
            if (lastKey.isDefined && lastKey.get != currKey) {
              val emitted = (currentKeyMap + (target_field_name -> currentGroup), currentIdx)
              currentKeyMap = m - target_field_name
              currentGroup = Vector(m.getOrElse(target_field_name, null))
              currentIdx = idx
              lastKey = Some(currKey)
              List(emitted)
            } else if (lastKey.isEmpty) {
              currentKeyMap = m - target_field_name
              currentGroup = Vector(m.getOrElse(target_field_name, null))
              currentIdx = idx
              lastKey = Some(currKey)
              Seq.empty
            } else {
              currentGroup = currentGroup :+ m.getOrElse(target_field_name, null)
              Seq.empty
            }
          }
      } }
    }
  /**
   * Level 0 and 1 rows use the renderer's normal record building. At level 2 the key is rendered
   * from the key fields and the value from the target field alone.
   */
  def mapsToRecordsFlow = {
    def buildRecord(m: Map[String, Any], idx: Long) =
      renderer.buildRecord(m, position = idx)
    Flow[(Map[String, Any], Long)].map { case (m, idx) => //to record
      if (target_field_name == null) {
        buildRecord(m, idx)
      } else {
        val record =
          supportedFieldNameToFieldAndLevel(target_field_name)._2 match {
            case 1 | 0 => // top level or complex field
              buildRecord(m, idx)
            case _ => // wrap value and use generic record building code
              Record(
                renderer.renderKeyAsString(m, k => Renderer.escapeKeySegmentForData(k)),
                null,
                renderer.renderValue(m(target_field_name)),
                idx,
              )
          }
        // A record key K becomes K/<target_field_name>, so target-field records never share keys
        // with whole-view records.
        record.copy(key = record.key + "/" + target_field_name)
      }
    }
  }
  def sourceOfRecordsFromEntity(entity: HttpEntity): Future[Source[Record, NotUsed]] =
    sourceOfMapsFromEntity(entity).map(_
      .via(maybeGroupedMapsFlow)
      .via(mapsToRecordsFlow)
      .recover { case ex: Throwable => throw ex }
      .named("from-dagr-for-" + dataset)
      .mapMaterializedValue(_ => NotUsed)
    )

  private lazy val renderer = new Renderer(
    config = config,
    keyFieldNames = keyFieldNames,
    nullableKeyFieldNames = Set.empty,
    filenameFieldsAndPaths = FileHandler.extractFilenameFieldsAndPaths(qe, view_name),
    dataset_name = view_name,
  )

  /**
   * Always yields Some. The materialized value becomes a no-op completion callback, and the source
   * name reads "<target_field_name>, from-dagr" or just "from-dagr".
   */
  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo) =
    for {
      entity <- entityFromDagrDataImportFile()
      records <- sourceOfRecordsFromEntity(entity).map(_.mapMaterializedValue(_ => (tr: Try[_]) => ()))
    } yield {
      val sourceName = Seq(target_field_name, "from-dagr").filter(_ != null).mkString(", ")
      Option(
        SourceInfo(sourceName),
        records
      )
    }
}
