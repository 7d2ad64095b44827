// Stand-in for the open-data servers the connector reads (not the real services): a CKAN API (remote.ckan_classifiers.ckan)
// and plain files over HTTP (remote.ckan_classifiers.rdf RDF/XML documents, VZD.open-data CSV files).
// Mounted at /files; data under <dataDir>/files:
//   api/3/action/<action>.json  a JSON array of objects, e.g. [{"id": "org1", "title": "Org 1"}].
//                               GET /files/api/3/action/<action> answers {"success": true, "result": <the array>},
//                               cut to the items offset..offset+limit-1 when `offset` / `limit` are given; other parameters are ignored.
//   any other file <path>       GET /files/<path> sends the file as it is, with Last-Modified = the file's modification time
//                               (no later than now; put a new copy or touch the file to make it new to the connector).
package standin

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import spray.json._

object OpenDataFiles {
  def route(dir: Path)(using system: ActorSystem): Route = get {
    path("api" / "3" / "action" / Segment) { action =>
      parameters("offset".as[Int].optional, "limit".as[Int].optional) { (offset, limit) =>
        val file = dir.resolve("api/3/action").resolve(action + ".json")
        if (!Files.isRegularFile(file)) complete(StatusCodes.NotFound)
        else {
          val all = new String(Files.readAllBytes(file), UTF_8).parseJson.asInstanceOf[JsArray].elements
          val from = offset.getOrElse(0)
          val page = all.slice(from, limit.fold(all.size)(from + _))
          complete(HttpEntity(ContentTypes.`application/json`, JsObject("success" -> JsTrue, "result" -> JsArray(page)).compactPrint))
        }
      }
    } ~ getFromDirectory(dir.toString)
  }
}
