package dagr

import java.nio.file.Path

import com.typesafe.config.ConfigFactory
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity}
import org.apache.pekko.stream.scaladsl.Sink
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

/** Remote anonymizer tasks and remote data-import tasks through the connector against the target stand-in,
  * then the rules of reading an import file. */
class RemoteTasksTest {
  import FileJobsTest.current
  import RemoteTasksTest._
  import TestSupport._

  /**
   * Two tasks share one source. Only people_anon, the one created earlier, is run, and people_late
   * keeps its pievienots status. The rules mask the name to XX and round the salary to 100, for
   * example 1234 to 1200 and 2345 to 2300.
   */
  @Test def anonymizerTaskAnonymizesOldestTaskSourceIntoItsTarget(): Unit = withStandIns { (dir, port) =>
    write(dir.resolve("target/store/people.jsonl"),
      """{"offset": 1, "key": "1", "timestamp": null, "value": "{\"code\": \"1\", \"name\": \"Anna\", \"salary\": 1234}"}
        |{"offset": 2, "key": "2", "timestamp": null, "value": "{\"code\": \"2\", \"name\": \"Juris\", \"salary\": 2345}"}
        |""".stripMargin)
    def task(target: String, createdAt: String) = JsObject("target_dataset" -> JsString(target),
      "created_at" -> JsString(createdAt), "source_dataset" -> JsString("people"), "key_field_names" -> JsString("code"),
      "anonymizer_template" -> JsString(s"anonymizer: $target\nrules:\n  - name: mask XX\n  - salary: round 100\n"),
      "registration_number" -> JsString("R1"), "status" -> JsString("pievienots"), "status_details" -> JsNull)
    write(dir.resolve("target/anonymizer_tasks.json"),
      JsArray(task("people_late", "2024-02-01T10:00:00"), task("people_anon", "2024-01-01T10:00:00")).compactPrint)
    val (_, out) = runConnector(conf(port, dir.resolve("work"),
      """provider.client_id = test
        |consumer { client_id = reader, client_secret = x }
        |datasource_type = dagr
        |dataset_names = "[remote_anonymizer_task]"
        |""".stripMargin))
    val anon = current(dir, "people_anon")
    // Compared as parsed JSON, so field order and number formatting do not matter.
    assertEquals(Map("1" -> """{"code":"1","name":"XX","salary":1200}""".parseJson,
      "2" -> """{"code":"2","name":"XX","salary":2300}""".parseJson), anon.view.mapValues(_.parseJson).toMap, out)
    val (status, details) = taskStatus(dir, "anonymizer", "people_anon")
    assertEquals("izpildīts", status, out)
    assertTrue(details.contains("2 inserts"), details)
    assertEquals("pievienots", taskStatus(dir, "anonymizer", "people_late")._1)
  }

  /**
   * The task conf sets ";" as the delimiter for the file, overriding the default comma used by the
   * other tests. amount becomes the number 10 because the view types it int, while nr stays a
   * string.
   */
  @Test def dataImportTaskWritesCsvFileReadWithTaskDelimiter(): Unit = withStandIns { (dir, port) =>
    write(dir.resolve("target/datasets/orders.yaml"), OrdersView)
    importTask(dir, "orders", """{"csv_fields_delimiter": ";"}""")
    // The file is named after the task uid u1 that importTask writes.
    write(dir.resolve("target/data_import_files/u1.csv"), "nr;customer;amount\n1;Anna;10\n2;Juris;20\n")
    val (_, out) = runConnector(importConf(port, dir))
    assertEquals(Map("1" -> """{"nr":"1","customer":"Anna","amount":10}""".parseJson,
      "2" -> """{"nr":"2","customer":"Juris","amount":20}""".parseJson), current(dir, "orders").view.mapValues(_.parseJson).toMap, out)
    val (status, details) = taskStatus(dir, "data_import", "orders")
    assertEquals("izpildīts", status, out)
    assertTrue(details.contains("2 inserts"), details)
  }

  @Test def dataImportTaskWithMissingColumnGetsErrorStatus(): Unit = withStandIns { (dir, port) =>
    // a sandbox dataset takes its structure from dataset_in_sandbox/
    write(dir.resolve("target/datasets/sandbox/dev/orders.yaml"), OrdersView)
    importTask(dir, "sandbox/dev/orders", "{}")
    write(dir.resolve("target/data_import_files/u1.csv"), "nr,customer\n1,Anna\n")
    val (_, out) = runConnector(importConf(port, dir))
    // A missing column fails the whole task with kļūda and its message, and nothing is stored.
    assertEquals(("kļūda", "Trūkst 1 lauks: 'amount'"), taskStatus(dir, "data_import", "sandbox/dev/orders"), out)
    assertTrue(current(dir, "sandbox/dev/orders").isEmpty)
  }

  /**
   * Adds an enum field. "scroll" is not in it, and with validation enforced the whole task fails,
   * so even the valid row 1 is not stored.
   */
  @Test def dataImportTaskEnforcesValidationOfTaskStructure(): Unit = withStandIns { (dir, port) =>
    write(dir.resolve("target/datasets/orders.yaml"), OrdersView + "  - name: format\n    enum: [hardcover, paperback]\n")
    importTask(dir, "orders", """{"data_validation": "enforced"}""")
    write(dir.resolve("target/data_import_files/u1.csv"), "nr,customer,amount,format\n1,Anna,10,hardcover\n2,Juris,20,scroll\n")
    val (_, out) = runConnector(importConf(port, dir))
    val (status, details) = taskStatus(dir, "data_import", "orders")
    assertEquals("kļūda", status, out)
    assertTrue(details.contains("Lauka 'format' vērtība 'scroll' neatbilst"), details)
    assertTrue(current(dir, "orders").isEmpty)
  }

  /**
   * By default an extra column fails the read. With both flags off, extra is dropped and the
   * missing amount is left out of the value.
   */
  @Test def unknownColumnsAreRefusedOnlyWhenTaskSaysSo(): Unit = {
    val refused = Try(records(OrdersView, "orders", "nr,customer,amount,extra\n1,Anna,10,x\n"))
    assertEquals("Lieks 1 lauks: 'extra'", refused.failed.get.getMessage)
    val allowed = records(OrdersView, "orders", "nr,customer,extra\n1,Anna,x\n",
      "fail_on_missing_fields = false\nfail_on_unknown_fields = false")
    assertEquals(Seq("1" -> """{"nr":"1","customer":"Anna"}"""), allowed.map(r => r.key -> r.value))
  }

  /**
   * Consecutive c1 rows are grouped into one record keyed code/field. skills is null because the
   * file has no such column.
   */
  @Test def firstLevelTargetFieldGroupsConsecutiveRowsOfAKey(): Unit = {
    val csv = "code,name,role\nc1,Anna,boss\nc1,Juris,dev\nc2,Ilze,dev\n"
    val recs = records(CompanyViews, "company", csv, "target_field = employees")
    assertEquals(Seq(
      "c1/employees" -> """{"code":"c1","employees":[{"name":"Anna","role":"boss","skills":null},{"name":"Juris","role":"dev","skills":null}]}""",
      "c2/employees" -> """{"code":"c2","employees":[{"name":"Ilze","role":"dev","skills":null}]}"""),
      recs.map(r => r.key -> r.value))
  }

  /**
   * A second-level field is keyed by the child's employeeId and its value is a bare array.
   * employeeId is read as a number because the view types it long.
   */
  @Test def secondLevelTargetFieldIsKeyedByTheChildIdField(): Unit = {
    val csv = "employeeId,skill\n7,java\n7,scala\n8,sql\n"
    val recs = records(CompanyViews, "company", csv, "target_field = skills")
    assertEquals(Seq(
      "7/skills" -> """[{"employeeId":7,"skill":"java"},{"employeeId":7,"skill":"scala"}]""",
      "8/skills" -> """[{"employeeId":8,"skill":"sql"}]"""),
      recs.map(r => r.key -> r.value))
  }

  /**
   * Each object of a JSON array becomes one record with the key field nr.
   */
  @Test def jsonFileObjectsAreTakenAsRecords(): Unit = {
    val recs = records(OrdersView, "orders", """[{"nr": "1", "customer": "Anna", "amount": 10}]""", json = true)
    assertEquals(Seq("1" -> """{"nr":"1","customer":"Anna","amount":10}"""), recs.map(r => r.key -> r.value))
  }
}

object RemoteTasksTest {
  import TestSupport._

  /**
   * An empty table, with nr as key and amount as an int, so CSV text for amount is read as a
   * number.
   */
  val OrdersView =
    """name: orders
      |table:
      |key: nr
      |fields:
      |  - nr
      |  - customer
      |  - amount int
      |""".stripMargin

  /**
   * Three nested levels, company to employee to skill, with both children as collections.
   */
  val CompanyViews =
    """name: company
      |table:
      |key: code
      |fields:
      |  - code
      |  - name: employees
      |    type: employee
      |    collection: true
      |---
      |name: employee
      |table:
      |fields:
      |  - name
      |  - role
      |  - name: skills
      |    type: skill
      |    collection: true
      |---
      |name: skill
      |table:
      |fields:
      |  - employeeId long
      |  - skill
      |""".stripMargin

  def importConf(port: Int, dir: Path): String = conf(port, dir.resolve("work"),
    """provider.client_id = test
      |datasource_type = data_import_task_file
      |dataset_names = "[remote_data_import_task]"
      |""".stripMargin)

  /**
   * Writes a single task with uid u1 and status pievienots. `conf` is pasted in as raw text, so it
   * must be a JSON object.
   */
  def importTask(dir: Path, dataset: String, conf: String): Unit =
    write(dir.resolve("target/data_import_tasks.json"),
      s"""[{"uid": "u1", "created_at": "2024-01-01T10:00:00", "target_dataset": "$dataset", "status": "pievienots",
         |  "status_details": null, "conf": $conf}]""".stripMargin)

  /** Status and status details of the task of the target dataset, as the target stand-in holds them. */
  def taskStatus(dir: Path, kind: String, dataset: String): (String, String) = {
    val tasks = new String(java.nio.file.Files.readAllBytes(dir.resolve(s"target/${kind}_tasks.json")), "UTF-8").parseJson
    val t = tasks.asInstanceOf[JsArray].elements.map(_.asJsObject.fields).find(_("target_dataset") == JsString(dataset)).get
    // Non-string values, such as a null status_details, map to null.
    def str(v: JsValue) = v match { case JsString(s) => s; case _ => null }
    (str(t("status")), str(t.getOrElse("status_details", JsNull)))
  }

  /** The records an import task file gives for the dataset of the structure, read with the task settings `more`. */
  def records(structure: String, dataset: String, file: String, more: String = "", json: Boolean = false): Seq[Record] = {
    import TestSupport.given
    given scala.concurrent.ExecutionContext = TestSupport.system.dispatcher
    // The task settings in `more` take precedence over the loaded defaults, as a task's conf
    // would.
    val config = ConfigFactory.parseString(more).withFallback(ConfigFactory.load())
    val data = new DataFromDagrDataImportFile(config, dataset, new DataImportTaskQuerease(structure), "u1", null, null)
    val entity = HttpEntity(if (json) ContentTypes.`application/json` else ContentTypes.`text/csv(UTF-8)`, file)
    // Reads the entity's records into a sequence, waiting at most 30 seconds.
    Await.result(data.sourceOfRecordsFromEntity(entity).flatMap(_.runWith(Sink.seq)), 30.seconds)
  }
}
