// Stand-in for the CSDD web service that CsddApi calls (remote.csdd.requestUrl = http://localhost:<port>/csdd). Not the
// real service. One URL taking GET requests with a JSON body {"SystemGUID", "SystemName", "ServiceName", "SessionID",
// "Params": {...}[, "response_schema": true]}; every answer is HTTP 200 with a JSON body.
//   Chk_web_Gliet              Params liet_vards, parole checked against csdd.json users -> {"sessionid": "<new id>"}
//   Qry_izsniegtas_apliecibas  live SessionID; rows.json rows whose pd_datums is at or after Params.pd_datums_no,
//                              ordered by pd_datums, page Params.lapa (from 1) -> {"lapa", "lapas_kopa", "rowset": [...]};
//                              with "response_schema": true -> schema.json as it is
//   Del_Fses                   live SessionID -> {} and the session ends
// Errors: {"Errors": [{"Code", "ClientMessage", "ClientMessageCode"}]}; codes 10001 wrong user or password,
// 10002 unknown or ended session, 10003 unknown service.
// Data folder <dataDir>/csdd, read at each request:
//   csdd.json  {"users": {"<liet_vards>": "<parole>"}, "page_size": 100, "error": {"Code": "20005", "ClientMessage": "..."}}
//              page_size defaults to 100; "error" (optional) is answered to every request, to play a service fault.
//   rows.json  [{"pd_datums": "2024-01-31T10:15:00", <any other fields>}, ...] (pd_datums as yyyy-MM-ddTHH:mm[:ss])
//   schema.json  the service's schema of the rows, whatever rows.json holds:
//              {"properties": {"rowset": {"items": {"properties": {"<field>": {"type": "string"}, ...}}}}}
package standin

import java.nio.file.{Files, Path}
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity}
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import spray.json._

object Csdd {
  private val sessions = ConcurrentHashMap.newKeySet[String]()

  private def read(file: Path, default: JsValue): JsValue =
    if (Files.exists(file)) new String(Files.readAllBytes(file), "UTF-8").parseJson else default

  private def error(code: String, message: String): JsObject =
    JsObject("Errors" -> JsArray(JsObject(
      "Code" -> JsString(code), "ClientMessage" -> JsString(message), "ClientMessageCode" -> JsString(code))))

  private def str(o: JsObject, name: String): Option[String] =
    o.fields.get(name).collect { case JsString(s) => s; case JsNumber(n) => n.toString }

  private def answer(dir: Path, req: JsObject): JsObject = {
    val conf = read(dir.resolve("csdd.json"), JsObject()).asJsObject
    val params = req.fields.get("Params").map(_.asJsObject).getOrElse(JsObject())
    val live = str(req, "SessionID").exists(sessions.contains)
    conf.fields.get("error").map(_.asJsObject) match {
      case Some(e) => JsObject("Errors" -> JsArray(e))
      case None => str(req, "ServiceName").getOrElse("") match {
        case "Chk_web_Gliet" =>
          val users = conf.fields.get("users").map(_.asJsObject.fields).getOrElse(Map.empty)
          val ok = str(params, "liet_vards").flatMap(users.get).exists(p => str(params, "parole").contains(
            p match { case JsString(s) => s; case x => x.toString }))
          if (!ok) error("10001", "Nepareizs lietotāja vārds vai parole")
          else {
            val id = UUID.randomUUID.toString
            sessions.add(id)
            JsObject("sessionid" -> JsString(id))
          }
        case _ if !live => error("10002", "Sesija nav atrasta")
        case "Del_Fses" =>
          sessions.remove(str(req, "SessionID").get)
          JsObject()
        case "Qry_izsniegtas_apliecibas" =>
          val rows = read(dir.resolve("rows.json"), JsArray()) match { case JsArray(a) => a.map(_.asJsObject); case _ => Vector() }
          def pdDatums(s: String) = LocalDateTime.parse(s)
          if (req.fields.get("response_schema").contains(JsTrue)) read(dir.resolve("schema.json"), JsObject()).asJsObject
          else {
            val from = str(params, "pd_datums_no").map(pdDatums)
            val selected = rows
              .filter(r => from.forall(f => str(r, "pd_datums").map(pdDatums).exists(!_.isBefore(f))))
              .sortBy(r => pdDatums(str(r, "pd_datums").get))
            val pageSize = conf.fields.get("page_size").collect { case JsNumber(n) => n.toInt }.getOrElse(100)
            val page = str(params, "lapa").map(_.toInt).getOrElse(1)
            JsObject(
              "lapa" -> JsNumber(page),
              "lapas_kopa" -> JsNumber((selected.size + pageSize - 1) / pageSize),
              "rowset" -> JsArray(selected.slice((page - 1) * pageSize, page * pageSize)))
          }
        case s => error("10003", s"Nezināms serviss: $s")
      }
    }
  }

  def route(dir: Path)(using system: ActorSystem): Route =
    pathEndOrSingleSlash {
      get {
        entity(as[String]) { body =>
          complete(HttpEntity(ContentTypes.`application/json`, answer(dir, body.parseJson.asJsObject).compactPrint))
        }
      }
    }
}
