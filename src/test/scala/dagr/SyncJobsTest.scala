package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

/** Anonymizer rules, validation, logs and mails, sync rules and schedule, attachments. */
class SyncJobsTest {
  import FileJobsTest._
  import TestSupport._

  /**
   * jsonConf points json.files.directory at in/, so this file is the person input.
   */
  private def people(dir: Path, json: String) = write(dir.resolve("in/people.json"), json)
  /**
   * The extra lines in more follow the directory setting. The metadata defaults to PersonView and
   * the dataset to person.
   */
  private def jsonConf(port: Int, dir: Path, more: String, metadata: String = PersonView, ds: String = "person") =
    fileConf(port, dir, "json", ds, s"""json.files.directory = "${dir.resolve("in")}"
                                       |$more""".stripMargin, metadata)
  /**
   * Parses a stored record's JSON and returns its name field as a JsValue.
   */
  private def name(value: String) = value.parseJson.asJsObject.fields("name")
  /**
   * A missing file reads as empty text, so a later contains check fails instead of throwing.
   */
  private def read(path: Path) = if (Files.exists(path)) new String(Files.readAllBytes(path), UTF_8) else ""

  @Test def anonymizerRulesOfMetadataApplyBeforeSync(): Unit = withStandIns { (dir, port) =>
    people(dir, """[{"code": "1", "name": "Anna", "phone": "12345"}]""")
    // Adds phone to PersonView's field list, then appends an anonymizer document to the same
    // metadata.
    val (_, out) = runConnector(jsonConf(port, dir, "", PersonView + "  - phone\n" +
      """---
        |anonymizer: person
        |rules:
        |  - name: mask X***
        |  - phone: add noise 5 5
        |""".stripMargin))
    // mask X*** replaces only the first character: Anna becomes Xnna.
    assertEquals(JsString("Xnna"), name(current(dir, "person")("1")), out)
    // The expected 12350 is 5 above the input 12345.
    assertEquals(JsString("12350"), current(dir, "person")("1").parseJson.asJsObject.fields("phone"))
  }

  /**
   * Rewrites the plain name field in full form with a pattern extra that needs a leading capital,
   * so anna fails and Juris passes.
   */
  private val Capitalized = PersonView.replace("  - name\n", "  - name: name\n    pattern: \"[A-Z].*\"\n")

  @Test def enforcedValidationStopsSyncAndMailsProblemAndSendsLog(): Unit = withStandIns { (dir, port) =>
    people(dir, """[{"code": "1", "name": "anna"}, {"code": "2", "name": "Juris"}]""")
    // The Quartz cron expression fires daily at midnight.
    val (_, out) = runConnector(jsonConf(port, dir,
      """data.validation = enforced
        |report_problems.by_email = true
        |pekko.quartz.schedules.logToDagr.expression = "0 0 0 * * ?"
        |""".stripMargin, Capitalized))
    // Nothing reaches the target: the one bad record stops the whole dataset, including the valid
    // Juris.
    assertEquals(Nil, changes(dir, "person"), out)
    val mail = read(dir.resolve("target/connector_mail.jsonl"))
    // The mail must hold the Latvian sync-error text and the pattern-mismatch text.
    assertTrue(mail.contains("sinhronizācijas kļūda") && mail.contains("neatbilst šablonam"), out + mail)
    assertTrue(read(dir.resolve("target/connector_log.jsonl")).contains("neatbilst"), out)
  }

  @Test def enabledValidationReportsProblemAndGoesOn(): Unit = withStandIns { (dir, port) =>
    people(dir, """[{"code": "1", "name": "anna"}, {"code": "2", "name": "Juris"}]""")
    // With validation only enabled, both records are stored and the problem with key 1 is written
    // to the output.
    val (_, out) = runConnector(jsonConf(port, dir, "data.validation = enabled", Capitalized))
    assertEquals(Set("1", "2"), current(dir, "person").keySet, out)
    assertTrue(out.contains("Datu kvalitātes problēma ierakstam ar atslēgu '1'"), out)
  }

  @Test def enforcedValidationPassesViewsThatReferToEachOther(): Unit = withStandIns { (dir, port) =>
    people(dir, """[{"code": "1", "name": "Anna", "partner": {"text": "Bo"}}]""")
    // partner is a required field of type note, and friend is of type pal, whose back field is of
    // type person again, so the views refer to each other.
    val (_, out) = runConnector(jsonConf(port, dir, "data.validation = enforced", PersonView +
      """  - name: partner
        |    type: note
        |    nullable: false
        |  - name: friend
        |    type: pal
        |---
        |name: note
        |table:
        |fields: [text]
        |---
        |name: pal
        |table:
        |fields:
        |  - name
        |  - name: back
        |    type: person
        |""".stripMargin))
    // note has nothing to validate: the required partner is checked for presence only
    assertEquals(Set("1"), current(dir, "person").keySet, out)
  }

  @Test def secondRunSendsOnlyChangesAndDeletesUnpairedAfterConsistencyCheck(): Unit = withStandIns { (dir, port) =>
    people(dir, """[{"code": "1", "name": "Anna"}, {"code": "2", "name": "Juris"}, {"code": "3", "name": "Ilze"}]""")
    runConnector(jsonConf(port, dir, ""))
    // Key 2 is renamed and key 3 is dropped.
    people(dir, """[{"code": "1", "name": "Anna"}, {"code": "2", "name": "Jānis"}]""")
    val (_, out) = runConnector(jsonConf(port, dir,
      """delete_unpaired_records = true
        |target_server_data.validate_on_startup = true
        |""".stripMargin))
    assertTrue(out.contains("Data on target server is consistent with changelist for person"), out)
    // The first run sends 1, 2 and 3. The second sends only the changed 2 and the deletion of
    // unpaired 3; unchanged 1 is not sent again.
    assertEquals(Seq("1", "2", "3", "2", "3"), changes(dir, "person").map(_._1), out)
    assertEquals(Map("1" -> "Anna", "2" -> "Jānis"), current(dir, "person").map((k, v) => k -> name(v).asInstanceOf[JsString].value))
  }

  @Test def dryRunSendsNothingAndReportsDuplicates(): Unit = withStandIns { (dir, port) =>
    // Key 1 appears twice with equal values, key 2 twice with different names.
    people(dir, """[{"code": "1", "name": "Anna"}, {"code": "1", "name": "Anna"}, {"code": "2", "name": "Juris"}, {"code": "2", "name": "Ilze"}]""")
    val (_, out) = runConnector(jsonConf(port, dir, "dry_run = true"))
    assertTrue(out.contains("Fake sync done person"), out)
    assertTrue(out.contains("Duplicate identical record for key 1") && out.contains("Duplicate record for key 2"), out)
    // dry_run leaves the target's change list empty.
    assertEquals(Nil, changes(dir, "person"))
  }

  @Test def sandboxDatasetGoesToSandboxPaths(): Unit = withStandIns { (dir, port) =>
    people(dir, """[{"code": "1", "name": "Anna"}]""")
    // Records land under the sandbox dataset name, not under person.
    val (_, out) = runConnector(jsonConf(port, dir, "", ds = "\"sandbox/dev/person\""))
    assertEquals(Set("1"), current(dir, "sandbox/dev/person").keySet, out)
    assertEquals(Nil, changes(dir, "person"))
  }

  @Test def scheduledConnectorRunsOnScheduleAndKeepsRunning(): Unit = withStandIns { (dir, port) =>
    people(dir, """[{"code": "1", "name": "Anna"}]""")
    // Quartz fires every two seconds, and the forked run gets 20 seconds before it is killed.
    val (exit, out) = runConnector(jsonConf(port, dir, """pekko.quartz.schedules.connector.expression = "*/2 * * * * ?""""), timeoutSec = 20)
    assertTrue(out.contains("Connector scheduled") && exit != 0, out) // stopped by the timeout
    assertEquals(Set("1"), current(dir, "person").keySet, out)
  }

  @Test def filenameFieldsUploadFileAndHttpAttachments(): Unit = withStandIns { (dir, port) =>
    write(dir.resolve("in/a.txt"), "from file")
    write(dir.resolve("files/b.txt"), "from http")
    people(dir, """[{"code": "1", "file": "a.txt", "link": "b.txt"}]""")
    // {{file}} and {{link}} in file-location take the record's own field values.
    val (_, out) = runConnector(jsonConf(port, dir, "", ds = "doc", metadata =
      s"""name: doc
         |table:
         |key: code
         |fields:
         |  - code
         |  - name: file
         |    type: filename
         |    file-location: "file://${dir.resolve("in")}/{{file}}"
         |  - name: link
         |    type: filename
         |    file-location: "http://localhost:$port/files/{{link}}"
         |""".stripMargin))
    val value = current(dir, "doc")("1").parseJson.asJsObject.fields
    // Each filename field is stored as dataset/key/name, and its content is copied under
    // target/files at the same path.
    assertEquals(JsString("doc/1/a.txt"), value("file"), out)
    assertEquals(JsString("doc/1/b.txt"), value("link"))
    assertEquals("from file", read(dir.resolve("target/files/doc/1/a.txt")))
    assertEquals("from http", read(dir.resolve("target/files/doc/1/b.txt")))
  }
}
