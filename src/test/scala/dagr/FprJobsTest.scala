/*
 * Runs the connector for the fpr_classifier and fpr source types against a SOAP endpoint that
 * withStandIns serves on the same port as the target. Its answers are built from files written
 * under the test directory. pmlpConf builds the shared settings, including a 20 ms poll interval
 * for the status of asynchronous requests, and changes and current read the target's change log
 * into arrival-order pairs and latest values per key. Person files are named by person code and
 * monitoring.txt holds flag and person code pairs. The tests check which person fields are sent,
 * cleared, read from a codes file in blocks, or taken from responses that an earlier run left
 * behind.
 */
package dagr

import java.net.URI
import java.net.http.{HttpClient => JHttpClient, HttpRequest => JHttpRequest, HttpResponse => JHttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.jdk.CollectionConverters._

/** fpr_classifier and fpr through the connector against the PMLP and target stand-ins. */
class FprJobsTest {
  import TestSupport._

  /**
   * Two 11-digit person codes; stored keys take the form code/element.
   */
  private val P1 = "01010112345"
  private val P2 = "02020212345"

  private def pmlpConf(port: Int, dir: Path, datasourceType: String, more: String) =
    // fpr writes to dataset fpr_person, and other types write to a dataset named after the type.
    conf(port, Files.createDirectories(dir.resolve("work")),
      s"""datasource_type = $datasourceType
         |dataset_names = [$datasourceType${if (datasourceType == "fpr") "_person" else ""}]
         |provider { client_id = dagr, client_secret = secret }
         |data.validation = off
         |remote.pmlp.uri = "http://localhost:$port/pmlp"
         |remote.pmlp.request-status-poll-interval = 20ms
         |remote.pmlp.monitoring-client-code = DAGR
         |$more""".stripMargin)

  private def fprConf(port: Int, dir: Path, more: String = "") = pmlpConf(port, dir, "fpr", more)

  /** The target's change log of a dataset: (key, value) in the order received. */
  private def changes(dir: Path, dataset: String): Seq[(String, String)] = {
    val f = dir.resolve(s"target/store/$dataset.jsonl")
    if (!Files.exists(f)) Nil
    else Files.readAllLines(f, UTF_8).asScala.toSeq.filter(_.trim.nonEmpty).map(_.parseJson.asJsObject.fields).map { o =>
      (o("key").asInstanceOf[JsString].value, o("value") match { case JsString(v) => v; case _ => null })
    }
  }

  private def current(dir: Path, dataset: String): Map[String, String] =
    changes(dir, dataset).foldLeft(Map.empty[String, String]) { case (m, (k, v)) => if (v == null) m - k else m + (k -> v) }

  /**
   * Writes the XML returned for one person code, wrapped in a Person element.
   */
  private def person(dir: Path, code: String, xml: String): Path = write(dir.resolve(s"pmlp/persons/$code.xml"), s"<Person>$xml</Person>")

  @Test def fprClassifierJobSyncsClassifierRecordsWithParentCodes(): Unit = withStandIns { (dir, port) =>
    // LV has no parent (nil ParentId), and R1 points to LV by Id, so R1's record should carry LV's
    // Code and ClassifierCode as its parent fields.
    write(dir.resolve("pmlp/classifiers.xml"),
      """<ClassifierStandardDataList xmlns:i="http://www.w3.org/2001/XMLSchema-instance">
        |  <ClassifierStandardData><Id>1</Id><ClassifierCode>CCNT</ClassifierCode><Code>LV</Code><ParentId i:nil="true"/>
        |    <LastChangeDateTime>2024-01-02T00:00:00Z</LastChangeDateTime></ClassifierStandardData>
        |  <ClassifierStandardData><Id>2</Id><ClassifierCode>CRGN</ClassifierCode><Code>R1</Code><ParentId>1</ParentId>
        |    <LastChangeDateTime>2024-01-01T00:00:00Z</LastChangeDateTime></ClassifierStandardData>
        |</ClassifierStandardDataList>""".stripMargin)
    val (_, out) = runConnector(pmlpConf(port, dir, "fpr_classifier", ""))
    // ordered by change time
    assertEquals(Seq("CRGN/R1", "CCNT/LV"), changes(dir, "fpr_classifier").map(_._1), out)
    val region = current(dir, "fpr_classifier")("CRGN/R1").parseJson.asJsObject.fields
    assertEquals(JsString("LV"), region("ParentCode"))
    assertEquals(JsString("CCNT"), region("ParentClassifierCode"))
  }

  @Test def fprJobSyncsMonitoredPersonEventsAndFeedback(): Unit = withStandIns { (dir, port) =>
    // 28 (new person) asks the person code, whose answer asks the person's other events
    write(dir.resolve("pmlp/monitoring.txt"), s"41 $P1\n28 $P2\n43 nil\n")
    person(dir, P1, "<Name><FirstName>Jānis</FirstName><LastName>Bērziņš</LastName></Name>")
    person(dir, P2, s"<Code><PersonCode>$P2</PersonCode></Code><Name><FirstName>Anna</FirstName></Name><Birth><Date>2002-02-02</Date></Birth>")
    val (_, out) = runConnector(fprConf(port, dir))
    val stored = current(dir, "fpr_person")
    // Only the elements present in each person's XML become keys; the code flag for P2 leads to
    // its Code, Name and Birth.
    assertEquals(Set(s"$P1/Name", s"$P2/Code", s"$P2/Name", s"$P2/Birth"), stored.keySet, out)
    assertEquals("""{"Name":{"FirstName":"Jānis","LastName":"Bērziņš"}}""", stored(s"$P1/Name"))
    // fields without a value are not sent for persons the target has no value for
    assertFalse(changes(dir, "fpr_person").exists(_._2 == null))
  }

  @Test def fprSendsNoValueOnlyWhereTheTargetHasOneAndConfirmsMonitoring(): Unit = withStandIns { (dir, port) =>
    // The target already holds Name and Birth for P1, but the fresh answer has only Name, so Name
    // is replaced and Birth is sent as null.
    write(dir.resolve("target/store/fpr_person.jsonl"),
      s"""{"offset":1,"key":"$P1/Name","timestamp":null,"value":"{\\"Name\\":\\"old\\"}"}
         |{"offset":2,"key":"$P1/Birth","timestamp":null,"value":"{\\"Birth\\":\\"old\\"}"}
         |""".stripMargin)
    write(dir.resolve("pmlp/monitoring.txt"), s"41 $P1\n42 $P1\n43 $P1\n")
    person(dir, P1, "<Name>new</Name>")
    val (_, out) = runConnector(fprConf(port, dir))
    // drop(2) skips the two seeded lines.
    assertEquals(Seq(s"$P1/Name" -> """{"Name":"new"}""", s"$P1/Birth" -> null), changes(dir, "fpr_person").drop(2), out)
    // the confirmed monitoring flags are not given again
    runConnector(fprConf(port, dir))
    // Four lines means the second run appended nothing.
    assertEquals(4, changes(dir, "fpr_person").size)
  }

  @Test def fprCodesFileIsReadInBlocks(): Unit = withStandIns { (dir, port) =>
    // With max-rows-from-file set to 1, each run reads one code, and the next-row file records
    // where the following run resumes; once every code is read, the file is renamed with a .done
    // suffix.
    val codes = write(dir.resolve("work/codes-to-refresh.txt"), s"$P1\n$P2\n")
    person(dir, P1, "<Name>one</Name><Gender>M</Gender><Guardian>G</Guardian>")
    person(dir, P2, "<Name>two</Name>")
    val conf = fprConf(port, dir, "remote.pmlp.max-rows-from-file = 1")
    val (_, out) = runConnector(conf)
    assertEquals(Set(s"$P1/Name", s"$P1/Gender", s"$P1/Guardian"), current(dir, "fpr_person").keySet, out)
    assertEquals(1, changes(dir, "fpr_person").count(_._1 == s"$P1/Guardian"), out) // 67 and 68 ask it once
    assertEquals("1", Files.readString(dir.resolve("work/codes-to-refresh.txt.next-row")).trim)
    val (_, out2) = runConnector(conf)
    assertEquals(Set(s"$P1/Name", s"$P1/Gender", s"$P1/Guardian", s"$P2/Name"), current(dir, "fpr_person").keySet, out2)
    assertTrue(Files.exists(dir.resolve("work/codes-to-refresh.txt.done")) && !Files.exists(codes))
  }

  @Test def fprReusesAnOldMonitoringResponseAndTrashesAnOldPersonResponse(): Unit = withStandIns { (dir, port) =>
    write(dir.resolve("pmlp/monitoring.txt"), s"41 $P1\n")
    person(dir, P1, "<Name>one</Name><Birth>1901</Birth>")
    // requests left unconfirmed by an earlier run
    requestAsync(port, "GetMonitoringFlags", "<GetMonitoringFlagsRequestStructure><ClientCode>DAGR</ClientCode></GetMonitoringFlagsRequestStructure>")
    requestAsync(port, "GetPersonsNameAsinhrDAGR",
      s"<GetPersonsNameAsinhrDAGRRequestStructure><PersonCodeList><PersonCode>$P2</PersonCode></PersonCodeList></GetPersonsNameAsinhrDAGRRequestStructure>")
    // Flag 42 is added after the monitoring request was made, so the reused response holds only
    // flag 41 and Birth is not fetched in this run.
    write(dir.resolve("pmlp/monitoring.txt"), s"41 $P1\n42 $P1\n")
    val (_, out) = runConnector(fprConf(port, dir))
    // the old monitoring response (41 only) is used; the old Name response is trashed and asked anew
    assertEquals(Map(s"$P1/Name" -> """{"Name":"one"}"""), current(dir, "fpr_person"), out)
    assertTrue(out.contains("Reusing response to GetMonitoringFlags"), out)
    assertTrue(out.contains("Trashed response GetPersonsNameAsinhrDAGR"), out)
    // the next run gets the flag given after the reused request
    runConnector(fprConf(port, dir))
    assertEquals(Set(s"$P1/Name", s"$P1/Birth"), current(dir, "fpr_person").keySet)
  }

  private def requestAsync(port: Int, code: String, data: String): Unit = {
    // A SOAP 1.2 RequestAsync envelope carrying the request code and the request data wrapped in
    // CDATA.
    val envelope =
      s"""<soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope" xmlns:tem="http://tempuri.org/"
         | xmlns:fpr="http://schemas.datacontract.org/2004/07/Fpris.Contracts.Integration"><soap:Body><tem:RequestAsync>
         |<tem:request><fpr:Code>$code</fpr:Code><fpr:Data><![CDATA[$data]]></fpr:Data></tem:request>
         |</tem:RequestAsync></soap:Body></soap:Envelope>""".stripMargin
    // The JDK client sends synchronously, independently of the Pekko actor system, and the call
    // requires status 200.
    val response = JHttpClient.newHttpClient().send(
      JHttpRequest.newBuilder(URI.create(s"http://localhost:$port/pmlp"))
        .header("Content-Type", "application/soap+xml; charset=utf-8")
        .POST(JHttpRequest.BodyPublishers.ofString(envelope)).build(),
      JHttpResponse.BodyHandlers.ofString())
    assertEquals(200, response.statusCode, response.body)
  }
}
