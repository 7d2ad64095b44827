/*
 * Runs the connector for the csv, json, xml, random, connector_config and dagr source types and
 * checks what reaches the target's per-dataset jsonl change log. The companion object builds
 * settings from a metadata view with fileConf. It reads the log back with changes, which keeps
 * (key, value) pairs in arrival order with null for deletions, and with current, which replays
 * them into the latest value per key. Each test writes input under its temporary directory, runs
 * the connector once or twice, and compares the current state, the raw changes or the renamed
 * input files; one test instead counts open file descriptors across repeated folder listings.
 */
package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.jdk.CollectionConverters._

/** csv, json, xml, random, connector_config, dagr through the connector against the target stand-in. */
class FileJobsTest {
  import FileJobsTest._
  import TestSupport._

  /**
   * The date is rewritten from dd.MM.yyyy to ISO form, and country is looked up by cc in the
   * countries table of codifs.json; a row with an empty born value still loads.
   */
  @Test def csvJobDecodesCodifsAndRenamesFileDone(): Unit = withStandIns { (dir, port) =>
    val in = dir.resolve("in")
    write(dir.resolve("codifs.json"), """{"countries": {"LV": "Latvija", "EE": "Igaunija"}}""")
    write(in.resolve("people-1.csv"), "code;name;born;cc\n1;Anna;02.01.2000;LV\n2;Juris;;EE\n")
    val (_, out) = runConnector(fileConf(port, dir, "csv", "person",
      s"""csv.files.directory = "$in"
         |csv.files.fields_delimiter = ";"
         |csv.files.date_format = "dd.MM.yyyy"
         |csv.codifs_file = "${dir.resolve("codifs.json")}"
         |""".stripMargin, PersonView +
      """  - cc
        |  - name: country
        |    save-to: codif(countries, cc)
        |""".stripMargin))
    val people = current(dir, "person")
    assertEquals(Set("1", "2"), people.keySet, out)
    val anna = people("1").parseJson.asJsObject.fields
    assertEquals(JsString("2000-01-02"), anna("born"))
    assertEquals(JsString("Latvija"), anna("country"))
    assertEquals(JsString("Igaunija"), people("2").parseJson.asJsObject.fields("country"))
    // A processed input file is renamed with a .done suffix.
    assertTrue(Files.exists(in.resolve("people-1.csv.done")), out)
  }

  @Test def jsonJobSyncsRecordsOfFile(): Unit = withStandIns { (dir, port) =>
    val in = dir.resolve("in")
    write(in.resolve("people.json"), """[{"code": "1", "name": "Anna", "born": "2000-01-02"}, {"code": "2", "name": "Juris"}]""")
    val (_, out) = runConnector(fileConf(port, dir, "json", "person", s"""json.files.directory = "$in"""", PersonView))
    val people = current(dir, "person")
    assertEquals(Set("1", "2"), people.keySet, out)
    assertEquals(JsString("Anna"), people("1").parseJson.asJsObject.fields("name"))
    assertTrue(Files.exists(in.resolve("people.json.done")), out)
  }

  @Test def xmlJobSyncsElementsOnRecordsPath(): Unit = withStandIns { (dir, port) =>
    val in = dir.resolve("in")
    write(in.resolve("people.xml"),
      """<export><people>
        |  <person code="1"><name>Anna</name><born>2000-01-02</born></person>
        |  <person code="2"><name>Juris</name></person>
        |</people></export>""".stripMargin)
    val (_, out) = runConnector(fileConf(port, dir, "xml", "person",
      s"""xml.files.directory = "$in"
         |xml.files.records_path = [export, people, person]
         |""".stripMargin, PersonView))
    val people = current(dir, "person")
    assertEquals(Set("1", "2"), people.keySet, out)
    assertEquals(JsString("Juris"), people("2").parseJson.asJsObject.fields("name"))
  }

  @Test def listingTheInputFolderLeavesItClosed(): Unit = {
    import TestSupport.given
    given scala.concurrent.ExecutionContext = TestSupport.system.dispatcher
    val in = Files.createTempDirectory("in")
    val config = com.typesafe.config.ConfigFactory.parseString(
      s"""csv.files.directory = "$in"\njson.files.directory = "$in"\nxml.files.directory = "$in"\nxml.files.records_path = [a]""")
      .withFallback(com.typesafe.config.ConfigFactory.load())
    val qe = new DataImportTaskQuerease(PersonView)
    val (csv, json, xml) = (new DataFromCsv(config, qe, "person"), new DataFromJson(config, qe, "person"), new DataFromXml(config, qe, "person"))
    // Counts this process's open file descriptors, which works only where /proc exists, as on
    // Linux.
    def openFiles = new java.io.File("/proc/self/fd").list.length
    val before = openFiles
    // There are 150 listings in all, so a handle left open by each one would push the count well
    // past the 50 allowed.
    for (_ <- 1 to 50) { csv.getFiles(in.toString, ".*"); json.getFiles(in.toString, ".*"); xml.getFiles(in.toString, ".*") }
    assertTrue(openFiles < before + 50, s"$before -> $openFiles")
  }

  @Test def randomJobSendsBatchesUntilStopped(): Unit = withStandIns { (dir, port) =>
    // Each batch adds five changes, so ten or more changes means that at least two batches were
    // sent during the 25-second run.
    val (_, out) = runConnector(conf(port, dir.resolve("work"),
      """provider.client_id = test
        |datasource_type = random
        |dataset_names = [rnd]
        |random.batch_size = 5
        |random.batch_interval = 1s
        |batch_interval = 1s
        |""".stripMargin), timeoutSec = 25)
    // still running when stopped, having sent several batches
    assertTrue(changes(dir, "rnd").size >= 10, out)
  }

  @Test def connectorConfigJobSendsChangedSettingsMaskedWithMetadata(): Unit = withStandIns { (dir, port) =>
    // A record from another connector, which delete_unpaired_records must keep.
    write(dir.resolve("target/store/connector_config.jsonl"), """{"offset": 1, "key": "other", "timestamp": null, "value": "{}"}""" + "\n")
    val (_, out) = runConnector(fileConf(port, dir, "json", "person",
      s"""json.files.directory = "${Files.createDirectories(dir.resolve("in"))}"
         |report_status.connector_config = true
         |delete_unpaired_records = true
         |provider.client_secret = s3cret
         |""".stripMargin, PersonView))
    val cfg = current(dir, "connector_config")
    assertEquals(Set("other", "test"), cfg.keySet, out) // another connector's record stays
    val value = cfg("test").parseJson.asJsObject.fields
    val settings = value("conf").asJsObject.fields
    // Secret settings are sent masked as three asterisks.
    assertEquals(JsString("***"), settings("provider.client_secret"))
    assertEquals(JsString("json"), settings("datasource_type"))
    assertFalse(settings.contains("do_connection_test"), "defaults are left out")
    // The metadata entry carries the text of the metadata file.
    assertTrue(value("metadata").asInstanceOf[JsString].value.contains("name: person"))
  }

  @Test def dagrJobCopiesAnotherTargetDataset(): Unit = withStandIns { (dir, port) =>
    // The source log adds key 2 and then deletes it, so only key 1 survives in the copy.
    write(dir.resolve("target/store/person_src.jsonl"),
      """{"offset": 1, "key": "1", "timestamp": null, "value": "{\"code\": \"1\", \"name\": \"Anna\"}"}
        |{"offset": 2, "key": "2", "timestamp": null, "value": "{\"code\": \"2\", \"name\": \"Juris\"}"}
        |{"offset": 3, "key": "2", "timestamp": null, "value": null}
        |""".stripMargin)
    val dagrConf = conf(port, dir.resolve("work"),
      s"""provider.client_id = test
         |datasource_type = dagr
         |dataset_names = [person_copy]
         |consumer_service_uri = "http://localhost:$port/target/person_src?offset=0"
         |consumer { client_id = reader, client_secret = x }
         |consumer_permission_number = "42"
         |""".stripMargin)
    val (_, out) = runConnector(dagrConf)
    val copy = current(dir, "person_copy")
    assertEquals(Set("1"), copy.keySet, out)
    assertEquals("""{"code": "1", "name": "Anna"}""".parseJson, copy("1").parseJson)
    val sent = changes(dir, "person_copy")
    // A second run against the unchanged source must append nothing.
    runConnector(dagrConf)
    assertEquals(sent, changes(dir, "person_copy")) // an unchanged source sends nothing
  }
}

object FileJobsTest {
  import TestSupport._

  /**
   * "born date" declares born as a date field, which lets the csv test reformat it.
   */
  val PersonView =
    """name: person
      |table:
      |key: code
      |fields:
      |  - code
      |  - name
      |  - born date
      |""".stripMargin

  /** Settings for a file job on dataset `ds` with the given metadata; `more` wins. */
  def fileConf(port: Int, dir: Path, sourceType: String, ds: String, more: String, metadata: String): String =
    // The metadata is written to metadata.yaml under dir, and its path is placed in the settings.
    conf(port, dir.resolve("work"),
      s"""provider.client_id = test
         |datasource_type = $sourceType
         |dataset_names = [$ds]
         |metadata_file = "${write(dir.resolve("metadata.yaml"), metadata)}"
         |$more""".stripMargin)

  /** The target's change log of a dataset: (key, value) in the order received. */
  def changes(dir: Path, dataset: String): Seq[(String, String)] = {
    // Blank lines are skipped; a non-string value such as JSON null becomes null, which marks a
    // deletion.
    val f = dir.resolve(s"target/store/$dataset.jsonl")
    if (!Files.exists(f)) Nil
    else Files.readAllLines(f, UTF_8).asScala.toSeq.filter(_.trim.nonEmpty).map(_.parseJson.asJsObject.fields).map { o =>
      (o("key").asInstanceOf[JsString].value, o("value") match { case JsString(v) => v; case _ => null })
    }
  }

  /**
   * Replays the log: each value replaces the previous one for its key and null removes the key, so
   * key 2 added and then nulled leaves only key 1.
   */
  def current(dir: Path, dataset: String): Map[String, String] =
    changes(dir, dataset).foldLeft(Map.empty[String, String]) { case (m, (k, v)) => if (v == null) m - k else m + (k -> v) }
}
