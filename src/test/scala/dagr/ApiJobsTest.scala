/*
 * Runs the connector for each API-manager datasource type (urLe, urNpLe, urAr, vdeavk, virsis)
 * with a config from apiConf, laying the API answers out as files under `<dir>/api`. It checks
 * what the target received in `<dir>/target/store/<dataset>.jsonl`: changes reads that log in
 * order, and current folds it into the present state. The last two tests call the scheduling rules
 * and the VIRSIS tree rules directly, with no connector run.
 */
package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.time.{Instant, LocalDate, LocalDateTime, ZoneId}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.jdk.CollectionConverters._

/** Enterprise-register, document, vdeavk and VIRSIS jobs through the connector against the API-manager and target stand-ins, then the rules they rest on. */
class ApiJobsTest {
  import TestSupport._

  /**
   * The views every apiConf run gets. urAr's fileName is a file field whose location hashes the
   * registration number, data_access_control is keyed by permission number and service name, and
   * virsis_dagr_dataset by name.
   */
  private val ViewsYaml =
    """name: urAr
      |table:
      |key: fileId
      |fields:
      |  - fileId
      |  - legalEntityRegistrationNumber
      |  - name: fileName
      |    type: filename
      |    file-location: "api-parvaldnieks:/files/ar/{{legalEntityRegistrationNumber|hash}}/{{fileId}}.pdf"
      |---
      |name: data_access_control
      |table:
      |key: [permission_number, service_name]
      |fields: [consumer_identity, service_name, permission_number]
      |---
      |name: virsis_dagr_dataset
      |table:
      |key: name
      |fields: [name]
      |""".stripMargin

  /**
   * `more` comes last, so a test's own `remote.api-parvaldnieks` block merges with the common one.
   * A key given again, such as metadata_file, overrides the earlier value, since in HOCON the
   * later value wins.
   */
  private def apiConf(port: Int, dir: Path, kind: String, dataset: String, more: String) = conf(port, dir.resolve("work"),
    s"""datasource_type = $kind
       |dataset_names = [$dataset]
       |data.validation = off
       |batch_interval = 1s
       |metadata_file = "${write(dir.resolve("metadata.yaml"), ViewsYaml)}"
       |remote.api-parvaldnieks {
       |  token_url = "http://localhost:$port/api/token"
       |  client_id = connector
       |  client_secret = s3cret
       |  host = "http://localhost:$port/api"
       |}
       |$more""".stripMargin)

  /** The target's change log of a dataset: (key, timestamp, value) in the order received. */
  private def changes(dir: Path, dataset: String): Seq[(String, String, String)] = {
    val f = dir.resolve(s"target/store/$dataset.jsonl")
    // Any non-string, above all a JSON null, gives null, so a deletion shows up as a null value.
    def str(v: JsValue) = v match { case JsString(s) => s; case _ => null }
    // No file means the target got nothing for the dataset.
    if (!Files.exists(f)) Nil
    else Files.readAllLines(f, UTF_8).asScala.toSeq.filter(_.trim.nonEmpty).map(_.parseJson.asJsObject.fields)
      .map(o => (str(o("key")), str(o("timestamp")), str(o("value"))))
  }

  /**
   * Folding in arrival order keeps the last change of each key, and a null value drops the key:
   * ("a", _, "{}") then ("a", _, null) leaves no "a".
   */
  private def current(dir: Path, dataset: String): Map[String, JsObject] =
    changes(dir, dataset).foldLeft(Map.empty[String, JsObject]) { case (m, (k, _, v)) =>
      if (v == null) m - k else m + (k -> v.parseJson.asJsObject) }

  /**
   * The changes are paged one entity at a time from last_changed_at 2020-01-01.
   */
  @Test def urLeJobPagesChangesAndResolvesEachCode(): Unit = withStandIns { (dir, port) =>
    // the changes list (size 1: three pages, the last one empty) and the entities apart
    write(dir.resolve("api/legalEntities/40001.json"), """{"registrationNumber": "40001", "lastModifiedAt": "2024-01-02T10:00:00Z"}""")
    // 40002 has no legalEntity file, so its resolution is not found. With
    // ignoreErrorsOnEntityResolve the record is still sent, carrying the error.
    write(dir.resolve("api/legalEntities/40002.json"), """{"registrationNumber": "40002", "lastModifiedAt": "2024-01-03T10:00:00Z"}""")
    write(dir.resolve("api/legalEntities/40003.json"), """{"registrationNumber": "40003", "lastModifiedAt": "2019-12-31T10:00:00Z"}""")
    write(dir.resolve("api/legalEntity/40001.json"), """{"registrationNumber": "40001", "name": "SIA A"}""")
    // 40003 can be resolved, yet the target must not get it: it was last modified in 2019, before
    // last_changed_at, so its absence comes from the change date alone.
    write(dir.resolve("api/legalEntity/40003.json"), """{"registrationNumber": "40003", "name": "SIA C"}""")
    val (code, out) = runConnector(apiConf(port, dir, "urLe", "urLe",
      s"""remote.api-parvaldnieks {
         |  changes.url = "http://localhost:$port/api/legalEntities/changes"
         |  changes.entity_key_name_in_respone = legalEntities
         |  changes.params { size = 1, last_changed_at = "2020-01-01T00:00:00Z" }
         |  resolve_entity_url = "http://localhost:$port/api/legalEntity/***entityNr***"
         |  ur.ignoreErrorsOnEntityResolve = true
         |}""".stripMargin))
    // A zero exit code shows the run ended on its own after the empty last page.
    assertEquals(0, code, out) // paging ended by itself
    // Keys come in change order, each with its lastModifiedAt as the timestamp.
    assertEquals(Seq("40001" -> "2024-01-02T10:00:00Z", "40002" -> "2024-01-03T10:00:00Z"),
      changes(dir, "urLe").map(c => c._1 -> c._2), out)
    val stored = current(dir, "urLe")
    assertEquals(JsString("SIA A"), stored("40001").fields("name"))
    // not found, stored with its error
    assertTrue(stored("40002").fields("error").toString.contains("ENTITY_NOT_FOUND"), stored("40002").toString)
  }

  @Test def urNpLeJobReadsCodesFileFromItsNextRowAndRetiresIt(): Unit = withStandIns { (dir, port) =>
    // Rows of the codes file: 0 is 02020212345, 1 is P1 with a local time, and 2 is 09090912345,
    // which has no answer file.
    val P1 = "01010112345"
    write(dir.resolve(s"api/naturalPersons/$P1.json"), s"""{"latvianIdentityNumber": "$P1", "name": "Anna"}""")
    write(dir.resolve("api/naturalPersons/02020212345.json"), """{"latvianIdentityNumber": "02020212345", "name": "Juris"}""")
    val codes = write(dir.resolve("work/codes-to-refresh.txt"), s"02020212345\n$P1 2024-01-05T10:00:00\n09090912345\n")
    // A next-row file of "1" makes the run start at row 1, so 02020212345 is never sent, although
    // it could be resolved.
    write(dir.resolve("work/codes-to-refresh.txt.next-row"), "1")
    val (_, out) = runConnector(apiConf(port, dir, "urNpLe", "urNpLe",
      s"""remote.api-parvaldnieks.resolve_entity_url = "http://localhost:$port/api/naturalPersons/***entityNr***"
         |""".stripMargin))
    // row 0 is before the remembered row, the unknown code is dropped; a local time is read in data.timezone
    assertEquals(Seq((P1, "2024-01-05T08:00:00Z")), changes(dir, "urNpLe").map(c => c._1 -> c._2), out)
    // The stored value names the code identityNumber, while the answer called it
    // latvianIdentityNumber.
    assertEquals(JsString(P1), current(dir, "urNpLe")(P1).fields("identityNumber"))
    // Once the whole file is read, the codes file and its next-row file are gone and a `.done`
    // file is left in their place.
    assertFalse(Files.exists(codes) || Files.exists(dir.resolve("work/codes-to-refresh.txt.next-row")))
    assertTrue(Files.exists(dir.resolve("work/codes-to-refresh.txt.done")))
  }

  @Test def urArJobSendsReportsAndTheFilesOfRelevantYears(): Unit = withStandIns { (dir, port) =>
    // Report ids are single digits, so "2024-01-0$id" is a valid date for each and the reports
    // change on different days.
    def report(id: Int, year: Int, annulled: Boolean) = write(dir.resolve(s"api/annualReports/$id.json"),
      s"""{"fileId": $id, "legalEntityRegistrationNumber": "40001", "year": $year, "isAnnulled": $annulled,
         | "lastModifiedAt": "2024-01-0${id}T10:00:00Z", "fileName": "report$id.pdf"}""".stripMargin)
    report(1, 2023, annulled = false)
    report(2, 2023, annulled = true)
    report(3, 2010, annulled = false)
    report(4, 2016, annulled = false)
    (1 to 4).foreach(id => write(dir.resolve(s"api/files/ar/40001/$id.pdf"), s"PDF$id"))
    val (_, out) = runConnector(apiConf(port, dir, "urAr", "urAr",
      s"""remote.api-parvaldnieks {
         |  changes.url = "http://localhost:$port/api/annualReports/changes"
         |  changes.entity_key_name_in_respone = annualReports
         |  ur.fileReq.files.min.year = 2020
         |  replaceEntityNrInTrackingLogWithHash = true
         |}""".stripMargin))
    // the tracking log shows the hashed number; the download took the plain one
    assertTrue(out.contains(s"req url: http://localhost:$port/api/files/ar/${DataParserUtils.entityNrHash("40001")}/1.pdf"), out)
    val stored = current(dir, "urAr")
    // Report 3 (2010) reaches the target not at all, while 4 (2016) is sent without its file.
    assertEquals(Set("1", "2", "4"), stored.keySet, out)
    // A sent file is copied to `target/files/urAr/1/report1.pdf`, and fileName becomes that path
    // relative to the files directory.
    assertEquals(JsString("urAr/1/report1.pdf"), stored("1").fields("fileName"))
    assertEquals("PDF1", Files.readString(dir.resolve("target/files/urAr/1/report1.pdf")))
    // annulled, or older than the files' minimum year: the record without its file
    assertEquals(JsString("report2.pdf"), stored("2").fields("fileName"))
    // Report 2 is annulled, and 4 is older than the minimum year 2020, so neither gets a files
    // directory.
    assertFalse(Files.exists(dir.resolve("target/files/urAr/2")) || Files.exists(dir.resolve("target/files/urAr/4")))
  }

  @Test def vdeavkJobQueriesEachDayToToday(): Unit = withStandIns { (dir, port) =>
    val today = LocalDate.now
    def rec(code: String, exp: String, child: String) =
      // A null child document is written as JSON null, anything else as a quoted string.
      s"""{"perPersKods": "$code", "perExpNumurs": "$exp", "transpPabDoks": null, "bernaInvKopsDoks": ${if (child == null) "null" else s""""$child""""}}"""
    write(dir.resolve(s"api/vdeavk/${today.minusDays(3)}.json"), s"[${rec("03030312345", "E0", null)}]")
    // "bad" does not match the 11-digit validation pattern, so it is left out.
    write(dir.resolve(s"api/vdeavk/${today.minusDays(2)}.json"), s"[${rec("01010112345", "E1", "B/1")}, ${rec("bad", "E2", null)}]")
    // There is no answer file for today minus one, so that day's query brings nothing.
    write(dir.resolve(s"api/vdeavk/$today.json"), s"[${rec("02020212345", "E3", null)}]")
    write(dir.resolve("api/vdeavk/extra-header.txt"), "X-Vdeavk-Auth: vdeavk:pw")
    // The extraHeader config should yield the header written in extra-header.txt: its name, and
    // username:password as its value.
    val (_, out) = runConnector(apiConf(port, dir, "vdeavk", "vdeavk",
      s"""remote.api-parvaldnieks.changes {
         |  url = "http://localhost:$port/api/vdeavk"
         |  scope = "vdeavk read"
         |  params.last_changed_at = "${today.minusDays(2)}T00:00:00Z"
         |  entity_validation_patterns = ["[0-9]{11}"]
         |  extraHeader { name = X-Vdeavk-Auth, basic.username = vdeavk, basic.password = pw }
         |}""".stripMargin))
    // the first run starts one day before the start date
    assertEquals(Set("03030312345/E0//", "01010112345/E1//B%2F1", "02020212345/E3//"), current(dir, "vdeavk").keySet, out)
  }

  /**
   * One permission object, with the given validity dates, a quota, a receiver, and one dagrRigths
   * entry per tree.
   */
  private def permission(id: Int, from: String, till: String, trees: String*) =
    s"""{"permission": {"id": $id, "name": "P$id", "purposeOfDataUse": "audit", "serviceDateFrom": "$from",
       |  "serviceDateTill": "$till", "informationServiceCount": 10, "informationServiceCountUsed": 1,
       |  "receiver": {"name": "R", "registrationNumber": "40003000001"},
       |  "dagrRigths": [${trees.map(t => s"""{"tree": $t}""").mkString(", ")}]}}""".stripMargin

  @Test def virsisAccessControlJobThroughTheManagerLeavesOutExpiredAndNotYetDue(): Unit = withStandIns { (dir, port) =>
    // Permission 2 ended in 2020 and 3 begins two days from now, so only 1 is in force.
    val later = LocalDate.now.plusDays(2)
    write(dir.resolve("api/virsis/permissions.json"), Seq(
      permission(1, "2020-01-01", "2099-12-31",
        """{"name": "person", "read_access": "full", "properties": [{"name": "code", "read_access": "full", "is_monitorable": true,
          |  "is_view_by_monitoring_actual": true}]}""".stripMargin),
      permission(2, "2020-01-01", "2020-12-31", """{"name": "company", "read_access": "full"}"""),
      permission(3, later.toString, "2099-12-31", """{"name": "vehicle", "read_access": "full"}""")).mkString("[", ",", "]"))
    val (_, out) = runConnector(apiConf(port, dir, "virsis", "data_access_control",
      s"""remote.api-parvaldnieks.virsis { permissions = "http://localhost:$port/api/virsis", scope = "virsis" }
         |""".stripMargin))
    val stored = current(dir, "data_access_control")
    // The key is permission number/service name.
    assertEquals(Set("1/person"), stored.keySet, out)
    val tree = stored("1/person").fields("access_control_tree").asJsObject.fields
    // The tree is marked "trigger" because its code property is monitorable.
    assertEquals(JsString("trigger"), tree("monitoring"))
    assertFalse(tree.get("properties").exists(_ != JsNull), "a full-access tree keeps no properties")
    // The quota fields are not carried into the record.
    assertFalse(stored("1/person").fields.contains("use_count"))
    val viaMonset = stored("1/person").fields("access_control_tree_via_monset").asJsObject.fields
    // The tree via monset keeps only the property viewed by monitoring, downgraded to partial
    // access.
    assertEquals(JsArray(JsObject("name" -> JsString("code"), "properties" -> JsNull, "read_access" -> JsString("partial"))), viaMonset("properties"))
  }

  @Test def virsisDagrDatasetJobCalledDirectlyNamesEveryPermittedDataset(): Unit = withStandIns { (dir, port) =>
    // Every tree is named, whatever the permission's dates or its read_access. "company" appears
    // in both permissions and must come out once.
    write(dir.resolve("api/virsis/permissions.json"), Seq(
      permission(1, "2020-01-01", "2099-12-31", """{"name": "person", "read_access": "full"}""", """{"name": "company", "read_access": "none"}"""),
      permission(2, "2020-01-01", "2020-12-31", """{"name": "company", "read_access": "full"}""", """{"name": "vehicle", "read_access": "full"}""")
    ).mkString("[", ",", "]"))
    // This run's metadata_file overrides the shared one, so only the virsis_dagr_dataset view is
    // loaded.
    val (_, out) = runConnector(apiConf(port, dir, "virsis", "virsis_dagr_dataset",
      s"""remote.api-parvaldnieks.virsis.permissions = "http://localhost:$port/api/virsis-direct"
         |metadata_file = "${write(dir.resolve("virsis.yaml"), "name: virsis_dagr_dataset\ntable:\nkey: name\nfields: [name]\n")}"
         |""".stripMargin)) // its own view only
    val stored = current(dir, "virsis_dagr_dataset")
    assertEquals(Set("person", "company", "vehicle"), stored.keySet, out)
    // A stored value holds the name alone.
    assertEquals(JsObject("name" -> JsString("vehicle")), stored("vehicle"))
  }

  // --- rules the jobs rest on ---

  @Test def doubleCheckRunsStartFromAMonthWeekOrDayBefore(): Unit = {
    val riga = Some(ZoneId.of("Europe/Riga"))
    def at(s: String) = Instant.parse(s)
    // SchedulerInfo holds 2, then the previous run time and the current run time; Riga is the zone
    // the boundaries are counted in.
    def runCase(prev: String, now: String) = DataParserUtils.schedulerNextRunCase(SchedulerInfo(2, at(prev), at(now)), riga)
    // Monday 2024-04-01 opens a month: the month wins over the week
    assertEquals("nextMonth", runCase("2024-03-31T10:00:00Z", "2024-04-01T10:00:00Z"))
    // Sunday to Monday crosses a week boundary only.
    assertEquals("nextWeek", runCase("2024-04-07T10:00:00Z", "2024-04-08T10:00:00Z"))
    // Tuesday to Wednesday crosses a day boundary only.
    assertEquals("nextDay", runCase("2024-04-09T10:00:00Z", "2024-04-10T10:00:00Z"))
    // Two runs on the same day cross no boundary.
    assertEquals("default", runCase("2024-04-10T08:00:00Z", "2024-04-10T10:00:00Z"))
    // A week before Monday 10:30 UTC gives the previous Monday at midnight, and a month before
    // gives 2024-03-08 at midnight.
    assertEquals("2024-04-01T00:00:00Z", DataParserUtils.minusOneTimeUnit(at("2024-04-08T10:30:00Z"), "week"))
    assertEquals("2024-03-08T00:00:00Z", DataParserUtils.minusOneTimeUnit(at("2024-04-08T10:30:00Z"), "month"))
    // vdeavk: a week back on a new week only when that is earlier than the day before the stored time
    val monday = SchedulerInfo(2, at("2024-04-07T10:00:00Z"), at("2024-04-08T10:00:00Z"))
    // The stored time is 2024-04-05T12:00Z, and the day before it is 04-04. The week start
    // 2024-04-01 is earlier, so it wins, with case nextWeek.
    assertEquals((LocalDateTime.parse("2024-04-01T00:00"), "nextWeek"),
      DataParserUtils.determineVdeavkStart(None, Some("2024-04-05T12:00:00Z"), "2024-01-01T00:00:00Z", monday, false, riga))
    // Here the day before the stored time, 2024-03-20T12:00, is already earlier than the week
    // start, so it is kept and no case is given.
    assertEquals((LocalDateTime.parse("2024-03-20T12:00"), null),
      DataParserUtils.determineVdeavkStart(None, Some("2024-03-21T12:00:00Z"), "2024-01-01T00:00:00Z", monday, false, riga))
    // With no stored times, the configured start 2024-04-06 comes back unchanged, with no case.
    assertEquals((LocalDateTime.parse("2024-04-06T00:00"), null),
      DataParserUtils.determineVdeavkStart(None, None, "2024-04-06T00:00:00Z", monday, false, riga))
  }

  @Test def virsisTreesAreOptimisedAndMonitoringTreesBuilt(): Unit = {
    import DataFromVirsis._
    def node(name: String, access: String, monitorable: Boolean = false, retrievable: Boolean = false,
        viewByMonitoring: Boolean = false, children: List[access_control_tree_property] = Nil) = {
      // A flag is set to Some(true) only when asked for; otherwise it stays as the class leaves
      // it.
      val p = new access_control_tree_property
      p.name = name; p.read_access = access; p.properties = children
      if (monitorable) p.is_monitorable = Some(true)
      if (retrievable) p.is_retrievable_by_monitoring = Some(true)
      if (viewByMonitoring) p.is_view_by_monitoring_actual = Some(true)
      p
    }
    val name = node("name", "full", viewByMonitoring = true)
    // "weird" is not a known access level. City, inside address, is monitorable.
    val address = node("address", "weird", retrievable = true, children = List(node("city", "full", monitorable = true)))
    val tree = new access_control_tree
    tree.name = "person"; tree.read_access = "partial"; tree.properties = List(name, address, node("code", "full"))
    tree.can_monitoring_view_previous = Some(true)
    val filter = new access_control_tree_filters
    // A blank filter, so the filters are expected to be cleared.
    filter.filter = " "
    tree.filters = Some(List(filter))
    assertTrue(hasAnyMonitorableProperty(tree))
    // The tree is changed in place, so the nodes built above are checked afterwards.
    optimizeAccessControlTree(tree)
    // The top node gets full monitoring, and the previous-view flag and blank filters become None.
    assertEquals(Some("full"), tree.monitoring)
    assertEquals((None, None), (tree.can_monitoring_view_previous, tree.filters))
    // The unknown access level becomes "none". Address is retrievable by monitoring, so it gets
    // full monitoring, and its monitorable child city gets trigger.
    assertEquals("none", address.read_access)
    assertEquals(Some("full"), address.monitoring)
    assertEquals(Some("trigger"), address.properties.head.monitoring)
    // A full-access node loses its properties and its view-by-monitoring flag.
    assertNull(name.properties)
    assertEquals(None, name.is_view_by_monitoring_actual)
    // Only "name" is viewed by monitoring, so code, and x with its child, are dropped, and name is
    // downgraded to partial.
    val viaMonset = buildAccessControlTreeViaMonset(node("person", "partial", children = List(
      node("name", "full", viewByMonitoring = true), node("code", "full"), node("x", "partial", children = List(node("y", "full"))))))
    assertEquals(List("name"), viaMonset.get.properties.map(_.name))
    assertEquals("partial", viaMonset.get.properties.head.read_access)
    // A full tree with no properties viewed by monitoring gives no tree via monset.
    assertEquals(None, buildAccessControlTreeViaMonset(node("person", "full")))
  }
}
