/*
 * Runs the connector for the csdd source type against the servers that withStandIns starts on
 * port, then reads back the target's jsonl store for the dataset. csddConf writes the remote rows,
 * user and error settings, and schema files, plus the target structure and a metadata view, and
 * then builds settings through conf. stored turns each stored line into its key and timestamp. The
 * tests cover resuming from the last stored timestamp, a per-dataset starting point, an empty
 * result, a field mismatch, and an error code that sends mail and stops later runs.
 */
package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.jdk.CollectionConverters._

/** csdd through the connector against the CSDD and target stand-ins. */
class CsddJobTest {
  import TestSupport._

  /**
   * Four rows whose timestamps are out of file order; A2 has no seconds, and the expected store
   * shows it normalised to a full UTC timestamp.
   */
  private val Rows =
    """[{"apl_nr": "A1", "pd_datums": "2024-01-01T10:00:00", "vards": "Anna"},
      | {"apl_nr": "A2", "pd_datums": "2024-01-02T11:00", "vards": "Bruno"},
      | {"apl_nr": "A3", "pd_datums": "2024-01-05T08:30:00", "vards": "Cilda"},
      | {"apl_nr": "A4", "pd_datums": "2024-01-03T09:00:00", "vards": "Dace"}]""".stripMargin

  /**
   * Builds a view YAML for apliecibas keyed by apl_nr, with one list item per field.
   */
  private def view(fields: String*) =
    s"name: apliecibas\nkey: apl_nr\nfields:\n${fields.map("  - " + _).mkString("\n")}\n"

  /** Stand-in data and settings; the metadata file's view lacks `vards`, `structure` is the target's (empty: none). */
  private def csddConf(dir: Path, port: Int, structure: String, csddJson: String, more: String = "", rows: String = Rows) = {
    write(dir.resolve("csdd/csdd.json"), csddJson)
    write(dir.resolve("csdd/rows.json"), rows)
    write(dir.resolve("csdd/schema.json"), """{"properties": {"rowset": {"items": {"properties": """ +
      """{"apl_nr": {"type": "string"}, "pd_datums": {"type": "string"}, "vards": {"type": "string"}}}}}}""")
    write(dir.resolve("target/datasets/apliecibas.yaml"), structure)
    // This view lacks vards, so only a target structure that includes vards agrees with the remote
    // schema.
    val md = write(dir.resolve("metadata.yaml"), view("apl_nr", "pd_datums"))
    conf(port, dir.resolve("work"),
      s"""metadata_file = "$md"
         |provider.client_id = connector
         |datasource_type = csdd
         |dataset_names = [apliecibas]
         |remote.csdd.requestUrl = "http://localhost:$port/csdd"
         |remote.csdd.getSession.params { liet_vards = dagr, parole = slepens }
         |remote.csdd.last_changed_at = "2023-01-01T00:00:00"
         |$more""".stripMargin)
  }
  /**
   * page_size 2 delivers the four rows in pages of two.
   */
  private val Users = """{"users": {"dagr": "slepens"}, "page_size": 2}"""

  /**
   * Returns (key, timestamp) for each non-blank stored line in file order, or Nil when the store
   * file does not exist.
   */
  private def stored(dir: Path, dataset: String = "apliecibas"): Seq[(String, String)] = {
    val f = dir.resolve(s"target/store/$dataset.jsonl")
    if (!Files.exists(f)) Nil
    else Files.readAllLines(f, UTF_8).asScala.filter(_.trim.nonEmpty).map(_.parseJson.asJsObject.fields).toSeq
      .map(o => (o("key").asInstanceOf[JsString].value, o("timestamp").asInstanceOf[JsString].value))
  }

  @Test def csddJobSyncsPagesSinceTheLastTargetTimestamp(): Unit = withStandIns { (dir, port) =>
    // The stored A0 timestamp is the starting point: A1 is older and is not sent, and the
    // remaining rows arrive sorted by timestamp rather than in rows.json order.
    write(dir.resolve("target/store/apliecibas.jsonl"),
      """{"offset": 1, "key": "A0", "timestamp": "2024-01-02T10:00:00Z", "value": "{}"}""" + "\n")
    val (code, out) = runConnector(csddConf(dir, port, view("apl_nr", "pd_datums", "vards"), Users))
    assertEquals(0, code, out)
    assertEquals(Seq("A0" -> "2024-01-02T10:00:00Z", "A2" -> "2024-01-02T11:00:00Z",
      "A4" -> "2024-01-03T09:00:00Z", "A3" -> "2024-01-05T08:30:00Z"), stored(dir), out)
    assertTrue(out.contains("cache cleaned"), out) // Del_Fses ended the session
  }

  @Test def sandboxDatasetStartsFromItsOwnLastTimestamp(): Unit = withStandIns { (dir, port) =>
    // The sandbox store's own last timestamp sets the start; the main store's later A9 timestamp
    // would have excluded A2 and A4.
    write(dir.resolve("target/store/sandbox/dev/apliecibas.jsonl"),
      """{"offset": 1, "key": "A0", "timestamp": "2024-01-02T10:00:00Z", "value": "{}"}""" + "\n")
    write(dir.resolve("target/store/apliecibas.jsonl"),
      """{"offset": 1, "key": "A9", "timestamp": "2024-01-04T00:00:00Z", "value": "{}"}""" + "\n")
    val (_, out) = runConnector(csddConf(dir, port, view("apl_nr", "pd_datums", "vards"), Users,
      "dataset_names = [\"sandbox/dev/apliecibas\"]"))
    assertEquals(Seq("A0", "A2", "A4", "A3"), stored(dir, "sandbox/dev/apliecibas").map(_._1), out)
  }

  @Test def pagingEndsWhenNoRowIsNewSinceTheStart(): Unit = withStandIns { (dir, port) =>
    // With no rows, paging stops at once and no field mismatch is reported.
    val (code, out) = runConnector(csddConf(dir, port, view("apl_nr", "pd_datums", "vards"), Users, rows = "[]"))
    assertEquals(0, code, out)
    assertTrue(out.contains("no more pages") && !out.contains("nesakrīt datu lauki"), out)
    assertEquals(Nil, stored(dir))
  }

  // The target has no structure, or one without the view: the metadata file's view is checked.
  @Test def schemaMismatchStopsTheSync(): Unit = for (structure <- Seq("", "name: other\nkey: x\nfields: [x]\n")) withStandIns { (dir, port) =>
    val (code, out) = runConnector(csddConf(dir, port, structure, Users))
    assertEquals(0, code, out)
    assertTrue(out.contains("nesakrīt datu lauki ar 'Qry_izsniegtas_apliecibas' rezultāta datu struktūru. " +
      "fieldsNotInViewdef: Set(vards)"), out)
    assertEquals(Nil, stored(dir))
  }

  @Test def outOfOrderErrorMailsAndStopsFurtherRuns(): Unit = withStandIns { (dir, port) =>
    // The remote answers with an error whose code is listed in onErrorsWithCode, so a mail naming
    // the failed service is written to the target's mail log. The two-second schedule lets later
    // runs start within the ten-second timeout, and the out-of-order flag is expected to stop
    // them.
    val (_, out) = runConnector(csddConf(dir, port, view("apl_nr", "pd_datums", "vards"),
      """{"users": {"dagr": "slepens"}, "error": {"Code": "20005", "ClientMessage": "Serviss nav pieejams"}}""",
      """report_problems.by_email = true
        |remote.csdd.sendMail.onErrorsWithCode = ["20005"]
        |pekko.quartz.schedules.connector.expression = "*/2 * * * * ?"""".stripMargin), timeoutSec = 10)
    val mails = Files.readAllLines(dir.resolve("target/connector_mail.jsonl"), UTF_8).asScala
    assertTrue(mails.exists(m => m.contains("Servisa nosaukums: Chk_web_Gliet") && m.contains("20005")), mails.mkString("\n"))
    assertTrue(out.contains("Out of order flag has been raised"), out)
  }
}
