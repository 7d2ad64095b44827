package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.sql.DriverManager

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.jdk.CollectionConverters._

/** jdbc, jdbc_export, `sql:` attachments and check-db through the connector, on an H2 file database. */
class JdbcJobsTest {
  import TestSupport._

  /**
   * A file URL, so the helpers and the connector open the same on-disk database under dir/db, each
   * with its own connection.
   */
  private def dbUrl(dir: Path) = s"jdbc:h2:file:${dir.resolve("db")}"

  private def sql(dir: Path, statements: String*): Unit = {
    val conn = DriverManager.getConnection(dbUrl(dir))
    // The method value fixes one Statement, which runs every given statement in order under JDBC's
    // default autocommit. The connection is closed even if a statement throws.
    try statements.foreach(conn.createStatement.execute) finally conn.close()
  }

  private def rows(dir: Path, query: String): Seq[Seq[Any]] = {
    val conn = DriverManager.getConnection(dbUrl(dir))
    try {
      val rs = conn.createStatement.executeQuery(query)
      val n = rs.getMetaData.getColumnCount
      // Each row becomes its column values read by 1-based index, so bigint columns come back as
      // Long and compare equal to 1L in assertions. toList forces the lazy iterator before the
      // finally block closes the connection.
      Iterator.continually(rs).takeWhile(_.next()).map(rs => (1 to n).map(rs.getObject)).toList
    } finally conn.close()
  }

  /** The target's current values of a dataset by key. */
  private def current(dir: Path, dataset: String): Map[String, String] = {
    // A dataset the target never received has no store file and gives an empty map.
    val f = dir.resolve(s"target/store/$dataset.jsonl")
    if (!Files.exists(f)) Map.empty
    else Files.readAllLines(f, UTF_8).asScala.filter(_.trim.nonEmpty).map(_.parseJson.asJsObject.fields)
      .foldLeft(Map.empty[String, String]) { (m, o) =>
        // Entries are folded in file order. A string value sets the key and any other value, such
        // as JsNull, removes it, so the last entry of a key wins. For example, k3 set at offset 2
        // and nulled at offset 5 ends up absent.
        val key = o("key").asInstanceOf[JsString].value
        o("value") match { case JsString(v) => m + (key -> v) case _ => m - key }
      }
  }

  /**
   * `more` is appended after the generated lines, so under HOCON's later-wins rule it can override
   * them, as the check-db test does with jdbc.data.jdbcUrl.
   */
  private def jdbcConf(port: Int, dir: Path, yaml: String, more: String) = {
    val md = write(dir.resolve("metadata.yaml"), yaml)
    conf(port, dir.resolve("work"),
      s"""metadata_file = "$md"
         |jdbc.data.jdbcUrl = "${dbUrl(dir)}"
         |provider.client_id = connector
         |$more""".stripMargin)
  }

  /**
   * Three views separated by `---`. The addresses collection joins the child on the table aliases
   * p and a, while notes join on p.nr, which is not a field of person, and no person_note table is
   * ever created.
   */
  private val PersonYaml =
    """name: person
      |table: person p
      |key: code
      |fields:
      |  - id long
      |  - code
      |  - name
      |  - name: addresses
      |    type: person_address
      |    collection: true
      |    join: "[p.id = a.person_id]"
      |  - name: notes
      |    type: person_note
      |    join: "[p.nr = n.person_nr]"
      |---
      |name: person_address
      |table: person_address a
      |fields:
      |  - street
      |---
      |name: person_note
      |table: person_note n
      |fields: [person_nr, text]
      |""".stripMargin

  /**
   * Only person and person_address exist. Anna's streets are compared as a set, so the order of
   * child rows is not part of the check.
   */
  @Test def jdbcJobSyncsTableRowsWithTheirChildren(): Unit = withStandIns { (dir, port) =>
    sql(dir,
      "create table person(id bigint, code varchar(20), name varchar(50))",
      "create table person_address(id bigint, person_id bigint, street varchar(50))",
      "insert into person values (1, 'A1', 'Anna'), (2, 'B2', 'Bruno')",
      "insert into person_address values (10, 1, 'Elm 1'), (11, 1, 'Oak 2')")
    // notes join a column that is no field of person: they are not read; a driver property is handed on as it is
    val (_, out) = runConnector(jdbcConf(port, dir, PersonYaml,
      "datasource_type = jdbc\ndataset_names = [person]\njdbc.data.dataSource.serverTimezone = UTC"))
    val stored = current(dir, "person")
    assertEquals(Set("A1", "B2"), stored.keySet, out)
    val anna = stored("A1").parseJson.asJsObject.fields
    assertEquals(JsString("Anna"), anna("name"))
    assertEquals(Set("Elm 1", "Oak 2"),
      anna("addresses").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("street").asInstanceOf[JsString].value).toSet)
  }

  /**
   * The view's query replaces a plain read of the table. The upper-cased name and the missing B2
   * row show that the query text itself ran.
   */
  @Test def jdbcQueryExtraRunsAsGivenWithoutThePool(): Unit = withStandIns { (dir, port) =>
    sql(dir, "create table person(code varchar(20), name varchar(50))", "insert into person values ('A1', 'Anna'), ('B2', 'Bruno')")
    val (_, out) = runConnector(jdbcConf(port, dir,
      """name: person
        |table: person
        |key: code
        |query: select code, upper(name) name from person where code <> 'B2'
        |fields: [code, name]
        |""".stripMargin,
      "datasource_type = jdbc\ndataset_names = [person]\njdbc.use_connection_pool = false"))
    // Compared as an exact string, so the field order code, name of the stored JSON is part of the
    // check.
    assertEquals(Map("A1" -> """{"code":"A1","name":"ANNA"}"""), current(dir, "person"), out)
  }

  /**
   * The file field's location is an `sql:` query whose {{id}} placeholder takes the id of the
   * record being read.
   */
  private val DocYaml =
    """name: doc
      |table: doc
      |key: id
      |fields:
      |  - id long
      |  - name: file
      |    type: filename
      |    file-location: "sql: select content from doc where id = {{id}}"
      |""".stripMargin

  @Test def sqlAttachmentIsReadWithTheValueBoundAndPutToTheTarget(): Unit = withStandIns { (dir, port) =>
    sql(dir, "create table doc(id bigint, file varchar(50), content clob)",
      "insert into doc values (1, 'a.txt', 'first'), (2, 'b.txt', 'second'), (3, 'c.txt', null), (4, 'd.txt', null), (5, 'e.txt', null)")
    val (_, out) = runConnector(jdbcConf(port, dir, DocYaml,
      "datasource_type = jdbc\ndataset_names = [doc]\njdbc.data { maximumPoolSize = 2, connectionTimeout = 2s }"))
    assertEquals("second", Files.readString(dir.resolve("target/files/doc/2/b.txt")), out)
    // an empty attachment sends nothing and gives its connection back
    assertEquals(5, current(dir, "doc").size, out)
    assertFalse(Files.exists(dir.resolve("target/files/doc/3")))
  }

  /**
   * The content column is missing, so every attachment query fails. A schedule of every 2 seconds
   * within the 14 second timeout gives several runs, and each run needs a connection from the pool
   * of two.
   */
  @Test def sqlAttachmentWhoseQueryFailsGivesItsConnectionBack(): Unit = withStandIns { (dir, port) =>
    sql(dir, "create table doc(id bigint, file varchar(50))", "insert into doc values (1, 'a.txt')") // no content column
    val (_, out) = runConnector(jdbcConf(port, dir, DocYaml,
      """datasource_type = jdbc
        |dataset_names = [doc]
        |jdbc.data { maximumPoolSize = 2, connectionTimeout = 1s }
        |pekko.quartz.schedules.connector.expression = "*/2 * * * * ?"""".stripMargin), timeoutSec = 14)
    // every run fails on the query, none for want of a connection
    assertTrue(out.contains("\"CONTENT\"") && !out.contains("Connection is not available"), out)
  }

  /**
   * The jdbcUrl in `more` comes after the H2 one, so it wins; the test expects this URL to be
   * unreachable.
   */
  @Test def checkDbStopsTheProgramWhenTheDatabaseIsUnreachable(): Unit = withStandIns { (dir, port) =>
    val (code, out) = runConnector(jdbcConf(port, dir, PersonYaml,
      """datasource_type = jdbc
        |dataset_names = [person]
        |jdbc.data.jdbcUrl = "jdbc:postgresql://localhost:1/none"
        |resource-access-guard { check-db = true, exit-on-error = true }
        |""".stripMargin))
    // Exit code 1 shows the program ended itself on the failed check rather than running on.
    assertEquals(1, code, out)
    assertTrue(out.contains("DB check failed with error"), out)
  }

  /**
   * The first two documents define tables (columns, primary key, index, and a reference with
   * cascade delete). The last two are views, with persons holding its phones as a collection.
   */
  private val ExportYaml =
    """table: persons
      |columns: [id long, dagr_key string(50), name string(50)]
      |pk: id
      |idx: [dagr_key]
      |---
      |table: persons_phones
      |columns:
      |  - id long
      |  - name: persons_id
      |    type: long
      |    ref: persons.id
      |    on-delete: cascade
      |  - phone string(20)
      |pk: id
      |---
      |name: persons
      |table: persons
      |fields:
      |  - id
      |  - dagr_key
      |  - name
      |  - name: phones
      |    type: persons_phones
      |    collection: true
      |---
      |name: persons_phones
      |table: persons_phones
      |fields: [id, persons_id, phone]
      |""".stripMargin

  /**
   * Creates the tables that ExportYaml describes, plus the sequence the export draws ids from. It
   * can run only once per directory, since a second create table fails, so tests that insert
   * earlier export state call it first.
   */
  private def exportConf(port: Int, dir: Path, more: String = "") = {
    sql(dir,
      "create table persons(id bigint primary key, dagr_key varchar(50), name varchar(50))",
      "create table persons_phones(id bigint primary key, persons_id bigint references persons(id) on delete cascade, phone varchar(20))",
      "create sequence seq")
    // the dataset's structure on the target
    write(dir.resolve("target/datasets/persons.yaml"), "name: persons\nfields: [name]\n")
    jdbcConf(port, dir, ExportYaml,
      s"""datasource_type = jdbc_export
         |dataset_names = [persons]
         |data.validation = off
         |consumer_service_uri = "http://localhost:$port/target/persons"
         |consumer.client_id = consumer
         |export.common_id_seq_query = "select next value for seq"
         |export.initial_params { offset = 0, limit = 1000 }
         |$more""".stripMargin)
  }

  /**
   * One store line; a null value is written as JsNull, which the store reader treats as a
   * deletion.
   */
  private def entry(offset: Int, key: String, value: String) =
    JsObject("offset" -> JsNumber(offset), "key" -> JsString(key), "timestamp" -> JsNull,
      "value" -> (if (value == null) JsNull else JsString(value))).compactPrint

  /**
   * Root ids come out equal to the entry offsets (1 and 2) and dagr_key equal to the key. The
   * phone rows take ids 1 and 2 from seq and point at Anna's id 1; Bruno's empty phones add no
   * row.
   */
  @Test def jdbcExportWritesRecordsAndChildRowsIntoTheTables(): Unit = withStandIns { (dir, port) =>
    write(dir.resolve("target/store/persons.jsonl"), Seq(
      entry(1, "k1", """{"name":"Anna","phones":[{"phone":"111"},{"phone":"112"}]}"""),
      entry(2, "k2", """{"name":"Bruno","phones":[]}""")).mkString("\n"))
    val (_, out) = runConnector(exportConf(port, dir))
    assertEquals(Seq(Seq(1L, "k1", "Anna"), Seq(2L, "k2", "Bruno")), rows(dir, "select * from persons order by id"), out)
    assertEquals(Seq(Seq(1L, 1L, "111"), Seq(2L, 1L, "112")), rows(dir, "select * from persons_phones order by id"))
  }

  /**
   * The highest exported id is 3, so only offsets 4 and 5 are new. Offset 4 removes row 1, whose
   * phone 1 goes by cascade, and inserts id 4 with phone id 4 from the restarted sequence. Offset
   * 5 removes row 2 and its phone 2.
   */
  @Test def jdbcExportReplacesChangedKeysFromTheLastExportedOffset(): Unit = withStandIns { (dir, port) =>
    val conf = exportConf(port, dir)
    // exported before: k1 at offset 1, k3 at 2, k2 at 3 (the last exported offset)
    sql(dir, "insert into persons values (1, 'k1', 'Anna'), (2, 'k3', 'Cid'), (3, 'k2', 'Bruno')",
      "insert into persons_phones values (1, 1, '111'), (2, 2, '331'), (3, 3, '221')",
      "alter sequence seq restart with 4")
    write(dir.resolve("target/store/persons.jsonl"), Seq(
      entry(1, "k1", """{"name":"Anna","phones":[{"phone":"111"}]}"""),
      entry(2, "k3", """{"name":"Cid","phones":[{"phone":"331"}]}"""),
      entry(3, "k2", """{"name":"Bruno","phones":[{"phone":"221"}]}"""),
      entry(4, "k1", """{"name":"Anna2","phones":[{"phone":"113"}]}"""),
      entry(5, "k3", null)).mkString("\n"))
    val (_, out) = runConnector(conf)
    // k1 deleted and inserted again with its new offset, k3 deleted, k2 at offset 3 not exported again
    assertEquals(Seq(Seq(3L, "k2", "Bruno"), Seq(4L, "k1", "Anna2")), rows(dir, "select * from persons order by id"), out)
    assertEquals(Seq(Seq(3L, 3L, "221"), Seq(4L, 4L, "113")), rows(dir, "select * from persons_phones order by id"))
  }

  /**
   * The second phone is longer than varchar(20), so its insert fails.
   */
  @Test def jdbcExportWithoutThePoolCommitsABatchTogether(): Unit = withStandIns { (dir, port) =>
    write(dir.resolve("target/store/persons.jsonl"), Seq(
      entry(1, "k1", """{"name":"Anna","phones":[{"phone":"111"}]}"""),
      entry(2, "k2", """{"name":"Bruno","phones":[{"phone":"a phone number too long for its column"}]}""")).mkString("\n"))
    val (_, out) = runConnector(exportConf(port, dir, "jdbc.use_connection_pool = false"))
    // the child row of k2 fails, so the batch's root rows are rolled back with it
    assertEquals(Nil, rows(dir, "select * from persons"), out)
  }

  /**
   * With a pool of one, any run that kept its connection after the failed check would make the
   * next scheduled run report "Connection is not available".
   */
  @Test def jdbcExportFailingItsCheckGivesItsConnectionBack(): Unit = withStandIns { (dir, port) =>
    val (_, out) = runConnector(exportConf(port, dir,
      """export.common_id_seq_query = ""
        |jdbc.data { maximumPoolSize = 1, connectionTimeout = 1s }
        |pekko.quartz.schedules.connector.expression = "*/2 * * * * ?"""".stripMargin), timeoutSec = 14)
    // every run fails on the check, none for want of a connection
    assertTrue(out.contains("export.common_id_seq_query") && !out.contains("Connection is not available"), out)
  }

  /**
   * A 60 second timeout leaves room to tell a refusal at startup from a run stopped by the
   * timeout.
   */
  @Test def jdbcExportRefusesToStartWithValidation(): Unit = withStandIns { (dir, port) =>
    val (code, out) = runConnector(exportConf(port, dir, "data.validation = enabled"), 60)
    assertEquals(1, code, out) // ended by the refusal, not stopped by the timeout
    assertTrue(out.contains("'data.validation' jābūt definētai ar 'off' vērtību"), out)
  }
}
