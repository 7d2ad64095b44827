package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.sql.DriverManager

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.jdk.CollectionConverters._

/** J7 jdbc, J8 jdbc_export, J25 `sql:` attachments and J24 check-db through the connector, on an H2 file database. */
class JdbcJobsTest {
  import TestSupport._

  private def dbUrl(dir: Path) = s"jdbc:h2:file:${dir.resolve("db")}"

  private def sql(dir: Path, statements: String*): Unit = {
    val conn = DriverManager.getConnection(dbUrl(dir))
    try statements.foreach(conn.createStatement.execute) finally conn.close()
  }

  private def rows(dir: Path, query: String): Seq[Seq[Any]] = {
    val conn = DriverManager.getConnection(dbUrl(dir))
    try {
      val rs = conn.createStatement.executeQuery(query)
      val n = rs.getMetaData.getColumnCount
      Iterator.continually(rs).takeWhile(_.next()).map(rs => (1 to n).map(rs.getObject)).toList
    } finally conn.close()
  }

  /** The target's current values of a dataset by key. */
  private def current(dir: Path, dataset: String): Map[String, String] = {
    val f = dir.resolve(s"target/store/$dataset.jsonl")
    if (!Files.exists(f)) Map.empty
    else Files.readAllLines(f, UTF_8).asScala.filter(_.trim.nonEmpty).map(_.parseJson.asJsObject.fields)
      .foldLeft(Map.empty[String, String]) { (m, o) =>
        val key = o("key").asInstanceOf[JsString].value
        o("value") match { case JsString(v) => m + (key -> v) case _ => m - key }
      }
  }

  private def jdbcConf(port: Int, dir: Path, yaml: String, more: String) = {
    val md = write(dir.resolve("metadata.yaml"), yaml)
    conf(port, dir.resolve("work"),
      s"""metadata_file = "$md"
         |jdbc.data.jdbcUrl = "${dbUrl(dir)}"
         |provider.client_id = connector
         |$more""".stripMargin)
  }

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
      |---
      |name: person_address
      |table: person_address a
      |fields:
      |  - street
      |""".stripMargin

  @Test def jdbcJobSyncsTableRowsWithTheirChildren(): Unit = withStandIns { (dir, port) =>
    sql(dir,
      "create table person(id bigint, code varchar(20), name varchar(50))",
      "create table person_address(id bigint, person_id bigint, street varchar(50))",
      "insert into person values (1, 'A1', 'Anna'), (2, 'B2', 'Bruno')",
      "insert into person_address values (10, 1, 'Elm 1'), (11, 1, 'Oak 2')")
    val (_, out) = runConnector(jdbcConf(port, dir, PersonYaml,
      "datasource_type = jdbc\ndataset_names = [person]"))
    println(out); val stored = current(dir, "person")
    assertEquals(Set("A1", "B2"), stored.keySet, out)
    val anna = stored("A1").parseJson.asJsObject.fields
    assertEquals(JsString("Anna"), anna("name"))
    assertEquals(Set("Elm 1", "Oak 2"),
      anna("addresses").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("street").asInstanceOf[JsString].value).toSet)
  }
}
