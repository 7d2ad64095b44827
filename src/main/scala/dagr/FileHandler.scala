/*
 * Finds fields typed "filename" in view definitions, locates their values inside nested record
 * maps, and turns each value into an Attachment whose source and target URIs come from templates
 * in the field's extras. extractFilenameFieldsAndPaths yields the declared field paths.
 * extractMapsAndValuesAndPathsByPaths walks a record along those paths. extractAttachmentInfo
 * builds the attachments from the matches. uploadAttachments then runs uploadAttachment for each
 * one, which gets the content from an api-parvaldnieks, sql, file or HTTP source and passes it to
 * the uploader. SQL content is streamed from a single result row by SingleRowResultSetSource, and
 * the JDBC connection stays open until that stream terminates.
 */
package dagr

import java.io.InputStream
import java.io.Reader
import java.net.URI
import java.nio.file.Paths
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.util.UUID

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success
import scala.util.Try
import scala.util.control.NonFatal

import org.mojoz.metadata.FieldDef
import org.mojoz.querease.Querease
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.ContentType
import org.apache.pekko.http.scaladsl.model.ContentTypes
import org.apache.pekko.http.scaladsl.model.HttpEntity
import org.apache.pekko.http.scaladsl.model.HttpMethods
import org.apache.pekko.http.scaladsl.model.HttpRequest
import org.apache.pekko.http.scaladsl.model.HttpResponse
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.server.directives.ContentTypeResolver
import org.apache.pekko.stream.Attributes
import org.apache.pekko.stream.Outlet
import org.apache.pekko.stream.SourceShape
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.stream.stage.GraphStage
import org.apache.pekko.stream.stage.GraphStageLogic
import org.apache.pekko.stream.stage.OutHandler
import org.apache.pekko.util.ByteString
import com.typesafe.config.ConfigFactory
import org.slf4j.LoggerFactory

/**
 * Pairs a filename field with its field-name path from the root view; extractAttachmentInfo looks
 * these up by that path.
 */
case class FieldAndPath(field: FieldDef, fieldPath: Vector[String])
object FileHandler {

  // Maximum recursion depth for traversing view structures
  val MaxDepth = 20

  private val logger = LoggerFactory.getLogger("dagr.file")
  /**
   * Read once, when the object is first used; a missing "datasource_type" key makes ConfigFactory
   * throw at that point, and the value also names the tracking logger.
   */
  private val datasource_type = ConfigFactory.load.getString("datasource_type")
  private val loggerTracking = LoggerFactory.getLogger(s"Tracking[$datasource_type]")

  /** extracts filename fields from viewDef recursively */
  def extractFilenameFieldsAndPaths(qe: Querease, view_name: String): Vector[FieldAndPath] = {
    // root is the path walked so far, so a path of MaxDepth names stops the descent with an empty
    // result; this bounds views that refer back to themselves. For example, a complex field "docs"
    // of view type "doc" holding filename field "file" yields the path Vector("docs", "file").
    def extractRecursively(root: Vector[String], view_name: String): Vector[FieldAndPath] =
      if (root.size >= MaxDepth) Vector()
      else
        qe.viewDef(view_name)
          .fields
          .flatMap {
            // Filename type is tested before complexity, so a filename field is always a leaf and
            // is never descended into.
            case field if field.type_.name == "filename" =>
              Vector(FieldAndPath(field, root :+ field.fieldName))
            case field if field.type_.isComplexType =>
              extractRecursively(root :+ field.fieldName, field.type_.name)
            case _ => Vector()
          }
          .toVector

    extractRecursively(Vector(), view_name);
  }

  /*
    Returns a Vector of Tuples with 4 elements each:
     - matched field path
     - List[Map[String, Any]], maps passed on the way to the value
     - the value found
     - actual path to the value, including array indexes
  */
  def extractMapsAndValuesAndPathsByPaths(m: Map[String, Any], paths: Seq[Seq[String]]) = {
    // A map advances the path by one key and is appended to mapsSoFar, root first. A sequence
    // leaves the path unchanged and only adds its index to actualPath. For Map("docs" ->
    // List(Map("file" -> "a.pdf"))) and path (docs, file), the result is ((docs, file), List(root,
    // elem0), "a.pdf", (docs, 0, file)).
    def extractValueWithPath(
      current: Any,
      path: Seq[String],
      mapsSoFar: List[Map[String, Any]],
      actualPath: Seq[String],
    ): Seq[(Seq[String], List[Map[String, Any]], Any, Seq[String])] =
      // At the end of the path, a sequence value yields one result per element, each carrying its
      // index. A String is not matched as a Seq, so it comes back as a single value.
      if (path.isEmpty) {
        current match {
          case s: Seq[_] =>
            s.zipWithIndex.map { case (elem, index) =>
              (Seq.empty[String], mapsSoFar, elem, actualPath :+ index.toString) // return immediately
            }
          case _ =>
            Seq((Seq.empty[String], mapsSoFar, current, actualPath)) // return immediately
        }
      } else {
        current match {
          // The key type is erased at runtime, so any Map is accepted here as Map[String, Any].
          case map: Map[String, Any] @unchecked =>
            val updatedMaps = mapsSoFar :+ map
            // A missing key gives an empty Option and so no result, which drops this branch
            // silently.
            map.get(path.head).toSeq.flatMap { value =>
              val newActualPath = actualPath :+ path.head
              extractValueWithPath(value, path.tail, updatedMaps, newActualPath).map {
                // Rebuilds the matched declared path from the bottom up; indexes go only into
                // actualPath.
                case (subPath, maps, v, ap) => (path.head +: subPath, maps, v, ap)
              }
            }

          case s: Seq[_] =>
            // Unwrapping a sequence at the current level: index goes to actualPath, path is not advanced
            s.zipWithIndex.flatMap { case (elem, index) =>
              val newActualPath = actualPath :+ index.toString
              extractValueWithPath(elem, path, mapsSoFar, newActualPath)
            }

          // A scalar reached before the path ends cannot match the remaining keys.
          case _ =>
            Seq.empty // Return an empty sequence if the path doesn't match
        }
      }

    paths.flatMap { path =>
      extractValueWithPath(m, path, List.empty, Seq.empty)
    }.toVector
  }

  // content may be prepended with one or more "^" to signify one of the ancestors
  // (parents) for value lookup. "^" refers to immediate parent (one level up),
  // "^^" refers to "grandparent" (2 levels up), etc.
  def parsePlaceholder(content: String): (Int, String, Boolean) = {
    // "^^.id|hash" gives n = 2, then drop(3) leaves "id|hash", and clearing the suffix leaves
    // "id", so the result is (2, "id", true). Plain "name" gives (0, "name", false). With carets,
    // one character after them is always dropped as the period.
    val n = content.takeWhile(_ == '^').length
    val isHashable =  content.endsWith("|hash")
    def clear(s: String) = if (isHashable) s.substring(0, s.length - "|hash".length) else s
    if (n > 0)
      (n, clear(content.drop(n + 1)), isHashable) // + 1 for period
    else
      (0, clear(content), isHashable)
  }

  /**
   * Replaces each {{...}} with a value from the map at the placeholder's caret depth, where index
   * 0 is the nearest map. With List(Map("name" -> "a.pdf"), Map("id" -> 7)), "x/{{^.id}}/{{name}}"
   * becomes "x/7/a.pdf". Missing maps, missing keys and null values become an empty string.
   * Hashing needs both the |hash suffix and applyHashes.
   */
  def applyTemplate(
    template: String,
    valuesAndParentValues: List[Map[String, Any]],
    applyHashes: Boolean = false,
  ): String = {
    // Replace each match with the corresponding value extracted from valuesAndParentValues
    pattern.replaceAllIn(template, m => {
      val content = m.group(1)
      val (mapIndex, key, isHashable) = parsePlaceholder(content)
      valuesAndParentValues
        .lift(mapIndex)
        .flatMap(_.get(key))
        .filter(_ != null)
        .map(_.toString)
        .map(s => if (isHashable && applyHashes) DataParserUtils.entityNrHash(s) else s)
        .getOrElse("")
    })
  }

  /**
   * Returns one value per placeholder, in template order, with null where nothing is found; these
   * become the positional SQL parameters. The hash suffix is parsed but not applied.
   */
  def extractValues(template: String, values: List[Map[String, Any]]): Vector[Any] =
    pattern.findAllIn(template).matchData.map { m =>
      val content = m.group(1)
      val (mapIndex, key, _) = parsePlaceholder(content)
      values.lift(mapIndex)
        .flatMap(_.get(key))
        .orNull
    }.toVector

  def fieldAndValuesToAttachment(
    field: FieldDef,
    fieldPath: Seq[String],
    value: String,
    valuesAndParentValues: List[Map[String, Any]],
  ): Attachment = {
    // Without a string "target-uri" extra, the filename value itself is the upload target.
    val targetUriString =
      field
        .extras.get("target-uri")
        .map({
          case s: String => s
          case _ => null
        })
        .filter(_ != null)
        .map(applyTemplate(_, valuesAndParentValues))
        .getOrElse(value)

    val sourceTemplate =
      String.valueOf(field
        .extras("file-location"))

    // "sql: select c from t where id = {{^.id}}" becomes the query "select c from t where id = ?"
    // with params Vector(parent's id). The prefix holds no placeholder, so extracting values from
    // the full template keeps the order.
    if (sourceTemplate.startsWith("sql:")) {
      val sql =
        pattern
          .replaceAllIn(sourceTemplate.substring("sql:".length).trim, "?")

      val params = extractValues(sourceTemplate, valuesAndParentValues)
      Attachment("sql", sql, targetUriString, params, null, fieldPath)
    } else {
      var uriString = applyTemplate(sourceTemplate, valuesAndParentValues)
      if (uriString.startsWith("file:///./"))
        // NOTE resolve non-absolute paths against working directory
        uriString =
          Paths
            .get(uriString.substring("file:///./".length))
            .toAbsolutePath
            .normalize
            .toUri
            .toString
      // The scheme is the text before the first colon; an empty scheme or no colon at all is
      // rejected with an error.
      val indexOf = uriString.indexOf(":")
      if (indexOf == -1 || indexOf == 0) sys.error(s"URI scheme missing for '$uriString'")
      val scheme = uriString.substring(0, indexOf)
      // For this scheme the tracking URI is built a second time with hashed values; for other
      // schemes it equals the source.
      val trackingUri = if ("api-parvaldnieks" == scheme) {
        // hashes shall be visible in tracking log, but not when downloading content
        applyTemplate(sourceTemplate, valuesAndParentValues, applyHashes = true)
      } else uriString
      Attachment(scheme, uriString, targetUriString, Nil, trackingUri, fieldPath)
    }
  }

  def extractAttachmentInfo(
    m: Map[String, Any],
    filenameFieldPaths: Seq[Seq[String]],
    filenameFieldPathToFieldAndPath: Map[Seq[String], FieldAndPath],
  ): Seq[Attachment] = {
    // mapsInPath is root first, so it is reversed to make index 0 the nearest map, as
    // applyTemplate expects. The declared path is a key of the lookup map, and non-string filename
    // values produce no attachment.
    extractMapsAndValuesAndPathsByPaths(m, filenameFieldPaths).flatMap {
      case (path, mapsInPath, filenameValue, actualPath) =>
        filenameValue match {
          case value: String =>
            val fieldAndPath = filenameFieldPathToFieldAndPath(path)
            List(fieldAndValuesToAttachment(fieldAndPath.field, actualPath, value, mapsInPath.reverse))
          case _ => Nil
        }
    }
  }

  /** Downloads attachment content from its source and uploads it to its target */
  def uploadAttachment(tools: FileHandlerTools, dataset_name: String, attachment: Attachment, dry_run: Boolean)(implicit
    as: ActorSystem,
    ec: ExecutionContext,
  ): Future[Option[HttpResponse]] = {
    val doAttachmentAction = if (dry_run) "fake attachment upload" else "upload attachment"
    logger.debug(
      s"About to $doAttachmentAction from ${attachment.source}" +
        (if (attachment.params.nonEmpty) s"; (${attachment.params.mkString(", ")})" else ""))
    // Tags every log line of this attachment's download and upload so they can be correlated.
    val getEntityDataUuid = UUID.randomUUID()
    def uploadEntity(entity: HttpEntity): Future[Option[HttpResponse]] = {
      logger.debug(s"[$getEntityDataUuid] upload ${attachment.target} ready to start")
      tools
        .uploader
        .upload(attachment.target, entity)
        .map { r =>
          logger.debug(s"[$getEntityDataUuid] upload ${attachment.target} ended with ${r.status}")
          Some(r)
        }.recover { case e =>
          logger.error(s"[$getEntityDataUuid] upload ${attachment.target} ended with error", e)
          throw e
        }
    }
    // "api-parvaldnieks:/docs/1" drops the scheme and the colon, giving the configured host
    // followed by "/docs/1".
    def apHttpUri(apiParvaldnieksUri: String): String =
      tools.apiParvaldnieks.apiParvaldnieksHost +
        apiParvaldnieksUri.substring(attachment.scheme.length + 1) // 1 ":"
    val entityOptFuture = attachment.scheme match {
      case "api-parvaldnieks" =>
        tools
          .apiParvaldnieks
          .getToken()
          .flatMap { token =>
            val trackingUri = apHttpUri(
              if (tools.apiParvaldnieks.replaceEntityNrInTrackingLogWithHash) attachment.trackingUri
              else attachment.source
            )
            loggerTracking.info(s"[$getEntityDataUuid] req url: $trackingUri")
            val uri = apHttpUri(attachment.source)
            val trackingUriOpt = Some(trackingUri)
            // Lazy, so the message is built only on failure.
            lazy val errorMessage = s"[$datasource_type] Failed to download file content from $trackingUri"
            tools.apiParvaldnieks
              .getData[HttpEntity](token, Map.empty, uri, getDataUuid = getEntityDataUuid, debugUriOpt = trackingUriOpt)
              .recover {
                // An ignorable failure becomes null, which Option(_) below turns into None, so
                // nothing is uploaded. Any other failure is wrapped with the tracking URI and
                // fails the future.
                case NonFatal(ex) =>
                  if (!tools.apiParvaldnieks.isIgnorableException(ex))
                    throw new RuntimeException(s"[$getEntityDataUuid] - " + errorMessage, ex)
                  else {
                    logger.debug(s"[$getEntityDataUuid] - " + errorMessage, ex)
                    null
                  }
              }
              .map(Option(_))
          }
      case "sql" => {
        // This connection is closed by the termination hook below, after the content stream
        // finishes or fails, or at once when there is no content or the query fails.
        val conn = tools.dbAccess.getConnection
        (try SqlFileHandler.streamFromQuery(conn.prepareStatement(attachment.source), attachment.params)
        catch { case NonFatal(ex) => conn.close(); throw ex }) match {
          // Every branch closes conn exactly once: on stream termination, on no content, or when
          // the query throws.
          case Some((source, contentTypeStringOpt, isBinary)) =>
            // close the connection once the content stream terminates
            val closingSource = source.watchTermination() { (prevMatValue, futureDone) =>
              futureDone.onComplete {
                case Success(_) => conn.close()
                case Failure(_) => conn.close()
              }
              prevMatValue
            }
            // An explicit column-2 type wins. Otherwise the type comes from the target's extension
            // when a dot appears after its first character, then text/plain for character data
            // (the source encodes it as UTF-8), else octet-stream.
            val contentType = contentTypeStringOpt match {
              case Some(contentTypeString) =>
                ContentType
                  .parse(contentTypeString)
                  .getOrElse(sys.error(s"Failed to parse content type: $contentTypeString"))
              case None =>
                if (attachment.target.indexOf(".") > 0)
                  FileHandler.resolver(attachment.target)
                else if (!isBinary) ContentTypes.`text/plain(UTF-8)`
                else ContentTypes.`application/octet-stream`
            }
            Future.successful(Some(HttpEntity(contentType, closingSource)))
          case None =>
            conn.close()
            Future.successful(None)
        }
      }
      // Failures here are thrown synchronously from uploadAttachment rather than returned as a
      // failed future.
      case "file" =>
        try {
          val path = Paths.get(new URI(attachment.source))
          val contentType = FileHandler.resolver(path.toString)
          Future(Option(HttpEntity.fromPath(contentType, path)))
        } catch {
          case NonFatal(ex) =>
            throw new RuntimeException(s"Failed to get file from ${attachment.source}", ex)
        }
      // Any other scheme is sent as an HTTP GET to the source URI.
      case _ =>
        tools
          .httpClient
          .doRequest(HttpRequest(HttpMethods.GET, uri = Uri(attachment.source)))
          .map(response => Option(response.entity))
    }
    entityOptFuture
      .flatMap { entityOpt =>
        if (!dry_run)
          entityOpt.map(uploadEntity).getOrElse(Future.successful(None))
        else
          // A dry run still drains the entity, which lets the stream finish and releases an sql
          // connection via the termination hook; the result is None.
          entityOpt.map { entity =>
            entity
              .discardBytes()
              .future
              .map(_ => None)
          }.getOrElse(Future.successful(None))
      }
  }

  /** Processes all attachments and returns sequence of HttpResponse future options */
  def uploadAttachments(tools: FileHandlerTools, dataset_name: String, record: Record, dry_run: Boolean)(implicit
    as: ActorSystem,
    ec: ExecutionContext,
  ): Future[Seq[Option[HttpResponse]]] =
    // A null or empty list shares one completed empty future. Otherwise Future.sequence fails if
    // any single upload fails.
    if (record.attachments == null || record.attachments.isEmpty)
      NoAttachments
    else
      Future.sequence(record.attachments
        .map { attachment =>
          uploadAttachment(tools, dataset_name, attachment, dry_run)
        }
      )

  /**
   * Matches "{{", then one or more characters other than "}", then "}}"; group 1 is the
   * placeholder content.
   */
  private val pattern = "\\{\\{([^}]+)\\}\\}".r
  private val resolver = ContentTypeResolver.Default
  private val NoAttachments = Future.successful(Nil)
}

object SqlFileHandler {

  /**
   * Binds params 1-based, in order, and reads only the first row: column 1 holds the content and
   * an optional column 2 holds the content type, with an empty string treated as absent. No row or
   * null content closes the result set and returns None.
   */
  def streamFromQuery(ps: PreparedStatement, params: Seq[Any]): Option[(Source[ByteString, NotUsed], Option[String], Boolean)] = {
    params.zipWithIndex.foreach {
      case (param, index) =>
        val sqlIndex = index + 1
        ps.setObject(sqlIndex, param)
    }

    val rs = ps.executeQuery()

    if (rs.next()) {
      /* Expected return value from this code block:
       *  1. Source[ByteString, NotUsed] - stream of file content (required)
       *  2. Option[String]             - content-type string (optional)
       *  3. Boolean                    - isBinary flag (required)
       */
      val metaData = rs.getMetaData
      val columnCount = metaData.getColumnCount
      val columnType = metaData.getColumnType(1)
      // Only these JDBC types of column 1 are read as bytes; every other type is read as
      // characters.
      val isBinary =
        columnType == Types.BLOB ||
          columnType == Types.LONGVARBINARY ||
          columnType == Types.VARBINARY ||
          columnType == Types.BINARY
      val contentTypeOpt =
        if (columnCount >= 2)
          Option(rs.getString(2)).filter(_.nonEmpty)
        else None
      val stream =
        if (isBinary) rs.getBinaryStream(1)
        else rs.getCharacterStream(1)

      if (stream == null) {
        Try(rs.close())
        None
      } else {
        val source = Source.fromGraph(new SingleRowResultSetSource(rs, stream))
        Some((source, contentTypeOpt, isBinary))
      }
    } else {
      Try(rs.close())
      None
    }
  }

  /**
   * Emits column content in chunks of up to 8192 bytes or chars, one chunk per downstream pull. At
   * end of data it checks that the query produced no second row.
   */
  class SingleRowResultSetSource(rs: ResultSet, stream: Any) extends GraphStage[SourceShape[ByteString]] {
    val out: Outlet[ByteString] = Outlet("StreamingSource")
    override def shape: SourceShape[ByteString] = SourceShape(out)

    override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
      new GraphStageLogic(shape) {
        // Set to None once the stream is exhausted, so postStop does not close it twice and a
        // later pull fails.
        private var currentStream: Option[Any] = Option(stream)

        setHandler(out, new OutHandler {
          override def onPull(): Unit = {
            currentStream match {
              case Some(is: InputStream) =>
                // Handle binary data
                val buffer = new Array[Byte](8192) // Read in chunks of 8KB
                // A read error fails the stage, and postStop closes the stream and the result set.
                val numRead = is.read(buffer)
                if (numRead == -1) {
                  Try(is.close()) // Close current stream
                  currentStream = None
                  checkForAdditionalRows()
                } else {
                  push(out, ByteString.fromArray(buffer, 0, numRead))
                }

              case Some(reader: Reader) =>
                // Handle character data
                val buffer = new Array[Char](8192) // Read in chunks of 8KB
                val numRead = reader.read(buffer)
                if (numRead == -1) {
                  Try(reader.close()) // Close current stream
                  currentStream = None
                  checkForAdditionalRows()
                } else {
                  // Each chunk is encoded to UTF-8 on its own, so a 8192-char chunk can yield more
                  // than 8192 bytes.
                  val string = new String(buffer, 0, numRead)
                  push(out, ByteString(string.getBytes("UTF-8"))) // Convert chars to bytes
                }

              case Some(x) =>
                failStage(new Exception(s"Unexpected stream class: ${Option(x).map(_.getClass().getName()).orNull}"))

              case None =>
                failStage(new Exception("Stream already consumed"))
            }
          }
        })

        // A second row fails the stage instead of completing it, so the uploaded content never
        // silently comes from an ambiguous query.
        def checkForAdditionalRows(): Unit = {
          // Check for more rows
          if (rs.next()) {
            // If there are more rows, fail the stage
            failStage(new IllegalStateException("Query returned more than one row"))
          } else {
            // If no more rows, complete the stage
            completeStage()
          }
        }

        // Runs on completion, failure or downstream cancellation; the stream is still Some only
        // when reading stopped early.
        override def postStop(): Unit = {
          // Ensure all streams and ResultSet are closed when the stage is stopped
          currentStream.foreach {
            case is: InputStream => Try(is.close())
            case reader: Reader  => Try(reader.close())
          }
          Try(rs.close())
          super.postStop()
        }
      }
  }
}

/**
 * Supplies the clients that uploadAttachment uses: the api-parvaldnieks client, JDBC connections
 * for sql sources, the HTTP client for other schemes, and the uploader for targets.
 */
trait FileHandlerTools {
  lazy val apiParvaldnieks: ApiParvaldnieks
  lazy val dbAccess: DbAccess
  lazy val httpClient: HttpClient
  lazy val uploader: Uploader
}
