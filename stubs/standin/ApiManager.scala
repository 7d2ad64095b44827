// Stand-in for the API manager ("API pārvaldnieks") that dagr.ApiParvaldnieks calls (remote.api-parvaldnieks.*), mounted
// at http://localhost:<port>/api. Not the real service. Every request but the token one needs "Authorization: Bearer <t>"
// with a token from POST /token (401 otherwise); errors are JSON {"error": {"code", "message"}}.
//   POST /token                    form grant_type=client_credentials, client_id, client_secret[, scope] ->
//                                  {"access_token", "expires_in"}; only the scope is read, and the token carries it
//   GET  /<kind>/changes           lastChangedAt, page (from 0), size[, changeType=NEW]: the entities of folder <kind>
//                                  whose last-change time is at or after lastChangedAt (with changeType=NEW only those
//                                  with "changeType": "NEW"), ordered by that time, as
//                                  {"_embedded": {"<kind>": [entity, ...]}, "page": {"totalPages"}}; a page past the
//                                  end has no "_embedded"
//   GET  /<kind>/<entityNr>        the entity file itself, or 404 {"error":{"code":"ENTITY_NOT_FOUND",...}}
//   GET  /files/<path>             the content of files/<path>
//   GET  /vdeavk                   startDate, endDate (dd.MM.yyyy), a token with a scope and the extra Basic header ->
//                                  {"queryResults": [the records of each day from startDate to endDate]}
//   GET  /virsis/permissions       isDAGR=true, a token with a scope -> permissions.json (through the manager)
//   GET  /virsis-direct/permissions isDAGR=true, any Bearer value -> permissions.json (VIRSIS called directly)
// Data folder <dataDir>/api, read at each request:
//   <kind>/<entityNr>.json         one entity (a JSON object) per file; <kind> is the name the changes list puts the
//                                  entities under (setting changes.entity_key_name_in_respone). The last-change time
//                                  is the entity's first field of lastModifiedAt, lastRegisteredAt,
//                                  entryLastModifiedAt (ISO time with offset; without one read as UTC); entities
//                                  without it are left out of the changes list.
//   files/<path>                   attachment contents (api-parvaldnieks:/files/<path>)
//   vdeavk/<yyyy-MM-dd>.json       the JSON array of that day's records
//   vdeavk/extra-header.txt        optional "<header name>: <username>:<password>" the vdeavk query must carry as Basic
//                                  credentials; without it the extra header is not checked
//   virsis/permissions.json        the JSON array of permissions
package standin

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDate, LocalDateTime, OffsetDateTime, ZoneOffset}
import java.util.{Base64, UUID}

import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.http.scaladsl.server.directives.ContentTypeResolver
import spray.json._

object ApiManager {
  private val Dmy = DateTimeFormatter.ofPattern("dd.MM.yyyy")
  private val changedAtFields = List("lastModifiedAt", "lastRegisteredAt", "entryLastModifiedAt")

  def route(dir: Path)(using system: ActorSystem): Route =
    toStrictEntity(10.seconds) {
      extractRequest { req =>
        extractUnmatchedPath { path =>
          complete(handle(dir, req, segments(path)))
        }
      }
    }

  private def segments(p: Uri.Path): List[String] = p match {
    case Uri.Path.Slash(tail) => segments(tail)
    case Uri.Path.Segment(head, tail) => head :: segments(tail)
    case _ => Nil
  }

  private def json(status: StatusCode, js: JsValue): HttpResponse =
    HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, js.compactPrint))

  private def error(status: StatusCode, code: String, message: String): HttpResponse =
    HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`,
      s"""{"error":{"code":"$code","message":${JsString(message).compactPrint}}}"""))

  private def read(file: Path): Option[JsValue] =
    Option(file).filter(Files.isRegularFile(_)).map(f => new String(Files.readAllBytes(f), UTF_8).parseJson)

  private def array(file: Path): Vector[JsValue] = read(file) match {
    case Some(JsArray(a)) => a
    case _ => Vector()
  }

  private def time(s: String): Option[Instant] =
    Try(OffsetDateTime.parse(s).toInstant).orElse(Try(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC))).toOption

  /** Tokens carry their scope: "apm.<base64url scope>.<uuid>". */
  private def tokenScope(req: HttpRequest): Option[String] = req.header[Authorization].map(_.credentials).collect {
    case OAuth2BearerToken(t) if t.startsWith("apm.") && t.count(_ == '.') == 2 =>
      new String(Base64.getUrlDecoder.decode(t.split('.')(1)), UTF_8)
  }

  private def handle(dir: Path, req: HttpRequest, segs: List[String]): HttpResponse = {
    val q = req.uri.query().toMap
    def authorized(needScope: Boolean)(res: => HttpResponse): HttpResponse = tokenScope(req) match {
      case Some(scope) if !needScope || scope.nonEmpty => res
      case Some(_) => error(StatusCodes.Forbidden, "SCOPE_MISSING", "The token has no scope")
      case None => error(StatusCodes.Unauthorized, "UNAUTHORIZED", "Bearer token of this API manager needed")
    }
    if (segs.exists(s => s.startsWith(".") || s.contains("/") || s.contains("\\")))
      error(StatusCodes.NotFound, "NOT_FOUND", req.uri.path.toString)
    else (req.method, segs) match {
      case (HttpMethods.POST, List("token")) => token(req)
      case (HttpMethods.GET, "files" :: rest) if rest.nonEmpty => authorized(false) {
        val file = rest.foldLeft(dir.resolve("files"))(_ resolve _)
        if (!Files.isRegularFile(file)) error(StatusCodes.NotFound, "FILE_NOT_FOUND", rest.mkString("/"))
        else HttpResponse(entity = HttpEntity.fromPath(ContentTypeResolver.Default(file.getFileName.toString), file))
      }
      case (HttpMethods.GET, List("vdeavk")) => authorized(true)(vdeavk(dir.resolve("vdeavk"), req, q))
      case (HttpMethods.GET, List("virsis", "permissions")) => authorized(true)(permissions(dir))
      case (HttpMethods.GET, List("virsis-direct", "permissions")) =>
        if (req.header[Authorization].exists(_.credentials.scheme.equalsIgnoreCase("bearer"))) permissions(dir)
        else error(StatusCodes.Unauthorized, "UNAUTHORIZED", "Bearer authorization needed")
      case (HttpMethods.GET, List(kind, "changes")) => authorized(false)(changes(dir.resolve(kind), kind, q))
      case (HttpMethods.GET, List(kind, nr)) => authorized(false) {
        Option(dir.resolve(kind).resolve(nr + ".json")).filter(Files.isRegularFile(_))
          .map(f => HttpResponse(entity = HttpEntity(ContentTypes.`application/json`, Files.readAllBytes(f))))
          .getOrElse(error(StatusCodes.NotFound, "ENTITY_NOT_FOUND", s"$kind $nr not found"))
      }
      case _ => error(StatusCodes.NotFound, "NOT_FOUND", req.uri.path.toString)
    }
  }

  private def token(req: HttpRequest): HttpResponse = {
    val scope = Uri.Query(req.entity.asInstanceOf[HttpEntity.Strict].data.utf8String).get("scope").getOrElse("")
    json(StatusCodes.OK, JsObject(
      "access_token" -> JsString(s"apm.${Base64.getUrlEncoder.withoutPadding.encodeToString(scope.getBytes(UTF_8))}.${UUID.randomUUID}"),
      "expires_in" -> JsNumber(3600)))
  }

  private def changes(kindDir: Path, kind: String, q: Map[String, String]): HttpResponse = {
    val since = time(q("lastChangedAt")).get
    val size = q("size").toInt
    val page = q("page").toInt
    val files = if (Files.isDirectory(kindDir)) Using.resource(Files.list(kindDir))(_.iterator.asScala.toList) else Nil
    val changed = files.filter(_.getFileName.toString.endsWith(".json")).flatMap(read).collect { case o: JsObject => o }
      .flatMap { e =>
        changedAtFields.flatMap(e.fields.get).collectFirst { case JsString(s) => s }.flatMap(time).map(_ -> e) }
      .filter { (t, e) => !t.isBefore(since) && q.get("changeType").forall(ct => e.fields.get("changeType").contains(JsString(ct))) }
      .sortBy((t, e) => (t.getEpochSecond, t.getNano, e.compactPrint))
    val items = changed.slice(page * size, page * size + size).map(_._2)
    json(StatusCodes.OK, JsObject(
      (if (items.isEmpty) Map.empty else Map("_embedded" -> JsObject(kind -> JsArray(items.toVector)))) +
        ("page" -> JsObject("totalPages" -> JsNumber((changed.size + size - 1) / size)))))
  }

  private def vdeavk(vdeavkDir: Path, req: HttpRequest, q: Map[String, String]): HttpResponse = {
    val expected = Option(vdeavkDir.resolve("extra-header.txt")).filter(Files.isRegularFile(_))
      .map(f => new String(Files.readAllBytes(f), UTF_8).trim.split(":\\s*", 2))
    val ok = expected.forall { case Array(name, userAndPassword) =>
      val (user, password) = (userAndPassword.takeWhile(_ != ':'), userAndPassword.dropWhile(_ != ':').drop(1))
      req.headers.find(_.is(name.toLowerCase)).map(_.value).contains(BasicHttpCredentials(user, password).toString)
    }
    val (start, end) = (LocalDate.parse(q("startDate"), Dmy), LocalDate.parse(q("endDate"), Dmy))
    if (!ok) error(StatusCodes.Unauthorized, "UNAUTHORIZED", "Basic credentials in the extra header needed")
    else json(StatusCodes.OK, JsObject("queryResults" -> JsArray(
      Iterator.iterate(start)(_.plusDays(1)).takeWhile(!_.isAfter(end)).flatMap(d => array(vdeavkDir.resolve(s"$d.json"))).toVector)))
  }

  private def permissions(dir: Path): HttpResponse =
    json(StatusCodes.OK, JsArray(array(dir.resolve("virsis").resolve("permissions.json"))))
}
