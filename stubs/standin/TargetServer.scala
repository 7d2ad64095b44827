// Stand-in for the DAGR target server (target_server_uri) and its token service (sts.uri); not the real services.
// StandInServers mounts `route` at /target and `tokenRoute` at /sts. Data folder <dataDir>/target:
//   written by the stand-in (read back at start, plain text a user can read):
//     store/<dataset>.jsonl    each dataset's change log, one {"offset", "key", "timestamp", "value"} a line, the value
//                              text as received (null = delete); sandbox datasets under store/sandbox/<x>/<dataset>.jsonl
//     files/<path>             attachments PUT to <target>/<path>
//     connector_log.jsonl      log events PUT to <target>/connector_log
//     connector_mail.jsonl     mails POSTed to <target>/connector_mail
//   put there by a user:
//     anonymizer_tasks.json    JSON array of {"target_dataset", "created_at", "source_dataset", "key_field_names",
//                              "anonymizer_template", "registration_number", "status", "status_details"}
//     data_import_tasks.json   JSON array of {"uid", "created_at", "target_dataset", "status", "status_details", "conf": {...}}
//                              (a task waits while its status is "pievienots"; status PUTs rewrite these files)
//     data_import_files/<uid>.csv or <uid>.json   the file of a data import task
//     datasets/<name>.yaml     structure (YAML view definitions) of dataset <name>, for dataset/<name>;
//                              datasets/sandbox/<name>.yaml for dataset_in_sandbox/<name>
// Paths (dataset paths may start with sandbox/<x>/): GET updates_sha256/<ds>?offset=N, updates_sha256_applied/<ds>,
// updates_has_value/<ds>?offset=N, updates_last_timestamp/<ds>; PUT update/<ds>; GET <ds>?offset=N[&limit=M] (the
// consumer path: the latest entry of each key from offset N in offset order, value as JSON, with no deleted key at
// offset 0); PUT connector_log, POST connector_mail; PUT <other path>
// (attachment); anonymizer_task_by_status/<status>?limit=N, anonymizer_task/<ds>/<created_at> (GET, PUT),
// data_import_task_by_status/<status>?limit=N, data_import_task/<ds>/<uid> (GET, PUT),
// data_import_task_file/<ds>/<uid>/data.csv, dataset/<name>, dataset_in_sandbox/<name>. Token: POST /sts/token.
package standin

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardOpenOption}
import java.security.MessageDigest
import java.util.UUID

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.HttpMethods.{GET, POST, PUT}
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream.scaladsl.FileIO
import spray.json._

import scala.jdk.CollectionConverters._

object TargetServer {
  final case class Entry(offset: Long, key: String, timestamp: String, value: String)

  private def json(v: JsValue) = HttpEntity(ContentTypes.`application/json`, v.compactPrint)
  private def str(s: String): JsValue = if (s == null) JsNull else JsString(s)
  private def field(o: JsValue, name: String): String = o.asJsObject.fields.get(name) match {
    case Some(JsString(s)) => s
    case Some(JsNull) | None => null
    case Some(v) => v.compactPrint
  }
  private def sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)).map("%02x".format(_)).mkString
  private def entryJson(e: Entry) =
    JsObject("offset" -> JsNumber(e.offset), "key" -> JsString(e.key), "timestamp" -> str(e.timestamp), "value" -> str(e.value))

  def tokenRoute: Route = (post & path("token")) {
    complete(json(JsObject("access_token" -> JsString("standin-" + UUID.randomUUID), "expires_in" -> JsNumber(300))))
  }

  def route(dir: Path)(using system: ActorSystem): Route = {
    val logs = new java.util.concurrent.ConcurrentHashMap[String, Vector[Entry]]()
    def file(rel: String) = dir.resolve(rel)
    def append(f: Path, lines: Seq[JsValue]): Unit = if (lines.nonEmpty) {
      Files.createDirectories(f.getParent)
      Files.write(f, lines.map(_.compactPrint + "\n").mkString.getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
    def readLines(f: Path): Vector[JsValue] =
      if (Files.isRegularFile(f)) Files.readAllLines(f, UTF_8).asScala.filter(_.trim.nonEmpty).map(_.parseJson).toVector else Vector()
    def storeFile(ds: String) = file(s"store/$ds.jsonl")
    def log(ds: String): Vector[Entry] = logs.computeIfAbsent(ds, ds => readLines(storeFile(ds)).map(o =>
      Entry(field(o, "offset").toLong, field(o, "key"), field(o, "timestamp"), field(o, "value"))))
    def current(ds: String): Map[String, Entry] =
      log(ds).foldLeft(Map.empty[String, Entry])((m, e) => if (e.value == null) m - e.key else m + (e.key -> e))
    def update(ds: String, records: Vector[JsValue]): Unit = synchronized {
      val old = log(ds)
      val added = records.zipWithIndex.map { case (r, i) =>
        Entry(old.lastOption.map(_.offset).getOrElse(0L) + 1 + i, field(r, "key"), field(r, "timestamp"), field(r, "value"))
      }
      append(storeFile(ds), added.map(entryJson))
      logs.put(ds, old ++ added)
    }

    def tasksFile(kind: String) = file(s"${kind}_tasks.json")
    def tasks(kind: String): Vector[JsObject] = synchronized {
      if (Files.isRegularFile(tasksFile(kind)))
        new String(Files.readAllBytes(tasksFile(kind)), UTF_8).parseJson.asInstanceOf[JsArray].elements.map(_.asJsObject)
      else Vector()
    }
    def taskIdField(kind: String) = if (kind == "anonymizer") "created_at" else "uid"
    def findTask(kind: String, rest: List[String]): Option[JsObject] =
      tasks(kind).find(t => field(t, "target_dataset") == rest.init.mkString("/") && field(t, taskIdField(kind)) == rest.last)
    def tasksByStatus(kind: String, status: String, params: Map[String, String], fields: Seq[String]) = {
      val sorted = tasks(kind).filter(t => field(t, "status") == status).sortBy(field(_, "created_at"))
      JsArray(sorted.take(params.get("limit").map(_.toInt).getOrElse(Int.MaxValue))
        .map(t => JsObject(fields.map(f => f -> t.fields.getOrElse(f, JsNull)): _*)))
    }
    def setTaskStatus(kind: String, rest: List[String], body: JsValue): Boolean = synchronized {
      findTask(kind, rest).exists { task =>
        val changed = task.copy(fields = task.fields ++ body.asJsObject.fields.filter(f => Set("status", "status_details")(f._1)))
        Files.write(tasksFile(kind), JsArray(tasks(kind).map(t => if (t == task) changed else t)).prettyPrint.getBytes(UTF_8))
        true
      }
    }
    def flatten(v: JsValue): Vector[JsValue] = v match {
      case JsArray(elements) => elements
      case other => Vector(other)
    }

    // the connector streams each batch as one request body while records come: no size limit, no request timeout
    (withoutSizeLimit & withoutRequestTimeout & extractMethod & path(Segments) & parameterMap) { (method, segments, params) =>
      val (sandbox, segs) = segments match {
        case "sandbox" :: x :: rest => (s"sandbox/$x/", rest)
        case s => ("", s)
      }
      def ds(rest: List[String]) = sandbox + rest.mkString("/")
      val offset = params.get("offset").map(_.toLong).getOrElse(0L)
      def fromOffset(rest: List[String]) = log(ds(rest)).filter(_.offset >= offset)
      if (segments.isEmpty || segments.contains("..")) complete(StatusCodes.NotFound)
      else (method, segs) match {
        case (GET, "updates_sha256" :: rest) =>
          complete(json(JsArray(fromOffset(rest).map(e => JsObject("key" -> JsString(e.key), "offset" -> JsNumber(e.offset),
            "sha256" -> str(Option(e.value).map(sha256).orNull))))))
        case (GET, "updates_sha256_applied" :: rest) =>
          complete(json(JsArray(current(ds(rest)).values.toVector.sortBy(_.offset).map(e =>
            JsObject("key" -> JsString(e.key), "sha256" -> JsString(sha256(e.value)))))))
        case (GET, "updates_has_value" :: rest) =>
          complete(json(JsArray(fromOffset(rest).map(e => JsObject("key" -> JsString(e.key), "offset" -> JsNumber(e.offset),
            "has_value" -> JsBoolean(e.value != null))))))
        case (GET, "updates_last_timestamp" :: rest) =>
          complete(json(JsArray(log(ds(rest)).reverseIterator.find(_.timestamp != null).toVector.map(e =>
            JsObject("key" -> JsString(e.key), "offset" -> JsNumber(e.offset), "timestamp" -> JsString(e.timestamp))))))
        case (PUT, "update" :: rest) if rest.nonEmpty =>
          entity(as[String]) { body =>
            update(ds(rest), flatten(body.parseJson))
            complete(StatusCodes.NoContent)
          }
        case (PUT | POST, ("connector_log" | "connector_mail") :: Nil) =>
          entity(as[String]) { body =>
            synchronized(append(file(segs.head + ".jsonl"), flatten(body.parseJson)))
            complete(StatusCodes.NoContent)
          }
        case (GET, "anonymizer_task_by_status" :: status :: Nil) =>
          complete(json(tasksByStatus("anonymizer", status, params, Seq("status", "created_at", "target_dataset"))))
        case (GET, "data_import_task_by_status" :: status :: Nil) =>
          complete(json(tasksByStatus("data_import", status, params, Seq("status", "uid", "created_at", "target_dataset"))))
        case (_, (kind @ ("anonymizer_task" | "data_import_task")) :: rest) if rest.size >= 2 =>
          val k = kind.stripSuffix("_task")
          if (method == GET) findTask(k, rest).map(t => complete(json(t))).getOrElse(complete(StatusCodes.NotFound))
          else entity(as[String]) { body =>
            if (setTaskStatus(k, rest, body.parseJson)) complete(StatusCodes.NoContent) else complete(StatusCodes.NotFound)
          }
        case (GET, "data_import_task_file" :: rest) if rest.size >= 3 =>
          val uid = rest.init.last
          val csv = file(s"data_import_files/$uid.csv")
          val js = file(s"data_import_files/$uid.json")
          if (Files.isRegularFile(csv)) complete(HttpEntity(ContentTypes.`text/csv(UTF-8)`, Files.readAllBytes(csv)))
          else if (Files.isRegularFile(js)) complete(HttpEntity(ContentTypes.`application/json`, Files.readAllBytes(js)))
          else complete(StatusCodes.NotFound)
        case (GET, (kind @ ("dataset" | "dataset_in_sandbox")) :: rest) if rest.nonEmpty && sandbox == "" =>
          val f = file(s"datasets/${if (kind == "dataset") "" else "sandbox/"}${rest.mkString("/")}.yaml")
          if (Files.isRegularFile(f))
            complete(json(JsObject("name" -> JsString(rest.mkString("/")), "structure" -> JsString(new String(Files.readAllBytes(f), UTF_8)))))
          else complete(StatusCodes.NotFound)
        case (PUT, _) =>
          extractRequestEntity { e =>
            val attachment = file("files/" + segments.mkString("/"))
            Files.createDirectories(attachment.getParent)
            val written = e.dataBytes.runWith(FileIO.toPath(attachment))
            onSuccess(written) { _ => complete(StatusCodes.NoContent) }
          }
        case (GET, rest) =>
          val compacted = log(ds(rest)).reverse.distinctBy(_.key).reverse
            .filter(e => e.offset >= offset && (offset > 0 || e.value != null))
          complete(json(JsArray(compacted.take(params.get("limit").map(_.toInt).getOrElse(Int.MaxValue)).map(e =>
            JsObject("key" -> JsString(e.key), "timestamp" -> str(e.timestamp),
              "value" -> Option(e.value).map(v => scala.util.Try(v.parseJson).getOrElse(JsString(v))).getOrElse(JsNull),
              "offset" -> JsNumber(e.offset))))))
        case _ => complete(StatusCodes.MethodNotAllowed)
      }
    }
  }
}
