// Stand-in for the PMLP (person register) SOAP 1.2 service that dagr.PMLP calls (remote.pmlp.uri =
// http://localhost:<port>/pmlp). Not the real service. Every call is a POST of a SOAP envelope whose Body holds one of:
//   Execute <request><Code>C</Code><Data>XML</Data>   C = GetClassifierRecordsExternal: the classifier records of
//       classifiers.xml whose ClassifierCode is in the ClassifierCodeList asked; C = GetChangedClassifiersExternal: the
//       codes (of those asked) of classifiers with a record whose LastChangeDateTime is after LastActualizationTime.
//   RequestAsync <request><Code>M</Code><Data>XML</Data>   starts request M and gives its RequestId. Its response body
//       is made at once from the data folder. While an earlier request of the same M is not confirmed (and not in an
//       error status), the new one is refused: HTTP 500 with a one-line SOAP fault
//       "... nav apstiprināts iepriekš veiktā <id> pieprasījuma rezultāts ...".
//   GetAsyncStatus <RequestId>   status 1 (registered), then 2, then 3 (ready) at the following calls; a request of a
//       method listed in error-methods.txt gets status 6 (error) instead of 3.
//   GetAsyncResponse <RequestId>   the body once the status is 3 or more (status becomes 4).
//   ConfirmAsync <RequestId>   status 5: the request no longer blocks a new one; a confirmed GetMonitoringFlags
//       request marks the monitoring flags it gave as delivered.
// Async bodies are single-line XML:
//   GetMonitoringFlags: <GetMonitoringFlagsResponseStructure ...><MonitoringDataList><MonitoringData>
//       <MonitoringSetTypeCode>41</MonitoringSetTypeCode><PersonCode>..</PersonCode></MonitoringData>...
//       </MonitoringDataList></GetMonitoringFlagsResponseStructure> (<MonitoringDataList/> when there are none). Without
//       DateFrom: the flags after those of the last confirmed monitoring request of the same ClientCode; with DateFrom:
//       the flags at or after DateFrom (and those without a time).
//   GetPersons<F>AsinhrDAGR / Get<F>AsinhrDAGR (F = field, such as Name, Code, Birth, PersonStatus) and
//   GetNonRegisteredPersonAsinhrDAGR (F = NonRegisteredPerson): <...ResponseStructure><PersonList><Person>
//       <PersonCode>code</PersonCode>(the <F> elements of persons/<code>.xml)</Person>...</PersonList>, one Person for
//       each code asked that has a file (a person whose file has no <F> element gives a Person with no data);
//       non-registered persons are keyed by <NonRegisteredPersonId>.
// Data folder <dataDir>/pmlp, read at each request (state of requests is kept in memory while the stand-in runs):
//   classifiers.xml     <ClassifierStandardDataList><ClassifierStandardData><Id>1</Id><ClassifierCode>CCNT</ClassifierCode>
//                       <Code>LV</Code><ParentId i:nil="true"/><LastChangeDateTime>2024-01-01T00:00:00Z</LastChangeDateTime>
//                       ...</ClassifierStandardData>...</ClassifierStandardDataList>
//   monitoring.txt      one flag a line: <MonitoringSetTypeCode> <PersonCode, or nil> [<ISO date-time>]; # starts a comment
//   persons/<code>.xml  a person: any root element holding the field elements, e.g.
//                       <Person><Name><FirstName>Jānis</FirstName></Name><Code><PersonCode>..</PersonCode></Code></Person>
//   error-methods.txt   method names (one a line) whose async requests end in error status 6
package standin

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.time.{Instant, OffsetDateTime}
import java.util.concurrent.atomic.AtomicLong

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.{ContentType, HttpCharsets, HttpEntity, MediaTypes, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route

import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.xml.{Elem, Node, Utility, XML}

object Pmlp {
  private final case class AsyncRequest(id: String, method: String, body: String, errorStatus: Boolean,
    var status: Int, onConfirm: () => Unit)

  private val soapXml = ContentType(MediaTypes.`application/soap+xml`, HttpCharsets.`UTF-8`)
  private val FieldMethod = """Get(?:Persons)?(\w+)AsinhrDAGR""".r
  private val MonitoringEnd = "</MonitoringDataList></GetMonitoringFlagsResponseStructure>"

  private def envelope(content: String): String =
    s"""<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"><s:Body>$content</s:Body></s:Envelope>"""

  private def result(method: String, inner: String): String =
    envelope(s"""<${method}Response xmlns="http://tempuri.org/"><${method}Result>$inner</${method}Result></${method}Response>""")

  private def fault(text: String): String =
    envelope(s"<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text>${Utility.escape(text)}</s:Text></s:Reason></s:Fault>")

  private def time(s: String): Instant = Try(OffsetDateTime.parse(s).toInstant).getOrElse(Instant.parse(s))

  private val ids = new AtomicLong(System.currentTimeMillis)

  def route(dir: Path)(using system: ActorSystem): Route = {
    // The state of the requests, kept while the stand-in runs; changed under the Pmlp lock.
    var requests = Map.empty[String, AsyncRequest]
    var deliveredFlags = Map.empty[String, Int] // client code -> monitoring.txt lines given by confirmed requests

    def file(name: String) = dir.resolve(name)
    def lines(name: String): Seq[String] =
      if (Files.isRegularFile(file(name))) Files.readAllLines(file(name), UTF_8).asScala.toSeq.map(_.takeWhile(_ != '#').trim)
      else Nil

    def classifierRecords: Seq[Node] =
      if (!Files.isRegularFile(file("classifiers.xml"))) Nil
      else XML.loadFile(file("classifiers.xml").toFile) \ "ClassifierStandardData"

    def execute(code: String, data: Elem): String = {
      val asked = (data \ "ClassifierCodeList" \ "ClassifierCode").map(_.text.trim).toSet
      val records = classifierRecords.filter(r => asked((r \ "ClassifierCode").text.trim))
      code match {
        case "GetClassifierRecordsExternal" =>
          s"<GetClassifierRecordsExternalResponseStructure><ClassifierStandardDataList>${records.mkString}" +
            "</ClassifierStandardDataList></GetClassifierRecordsExternalResponseStructure>"
        case "GetChangedClassifiersExternal" =>
          val since = time((data \ "LastActualizationTime").text.trim)
          val changed = records.filter(r => time((r \ "LastChangeDateTime").text.trim).isAfter(since))
            .map(r => (r \ "ClassifierCode").text.trim).distinct
          s"<GetChangedClassifiersExternalResponseStructure><ClassifierCodeList>" +
            changed.map(c => s"<ClassifierCode><ClassifierCode>$c</ClassifierCode></ClassifierCode>").mkString +
            "</ClassifierCodeList></GetChangedClassifiersExternalResponseStructure>"
        case other => sys.error(s"Unknown Execute code $other")
      }
    }

    // The flags a monitoring request gives, and what its confirmation marks as delivered.
    def monitoring(data: Elem): (String, () => Unit) = {
      val client = (data \ "ClientCode").text.trim
      val flags = lines("monitoring.txt").filter(_ != "").map(_.split("\\s+"))
      val dateFrom = (data \ "DateFrom").map(_.text.trim).headOption.map(time)
      val delivered = dateFrom match {
        case Some(from) => flags.filter(f => f.length < 3 || !time(f(2)).isBefore(from))
        case None => flags.drop(synchronized(deliveredFlags.getOrElse(client, 0)))
      }
      val records = delivered.map { f =>
        val personCode = if (f(1) == "nil") """<PersonCode i:nil="true"/>""" else s"<PersonCode>${f(1)}</PersonCode>"
        s"<MonitoringData><MonitoringSetTypeCode>${f(0)}</MonitoringSetTypeCode>$personCode</MonitoringData>"
      }
      val start = """<GetMonitoringFlagsResponseStructure xmlns="urn:pmlp:fpris" xmlns:i="http://www.w3.org/2001/XMLSchema-instance">"""
      val body =
        if (records.isEmpty) start + "<MonitoringDataList/></GetMonitoringFlagsResponseStructure>"
        else start + "<MonitoringDataList>" + records.mkString + MonitoringEnd
      (body, () => deliveredFlags += client -> flags.size)
    }

    def persons(method: String, data: Elem): String = {
      val (field, keyLabel, codes) = method match {
        case "GetNonRegisteredPersonAsinhrDAGR" =>
          ("NonRegisteredPerson", "NonRegisteredPersonId", (data \\ "NonRegisteredPersonId").map(_.text.trim))
        case FieldMethod(f) => (f, "PersonCode", (data \\ "PersonCode").map(_.text.trim))
        case other => sys.error(s"Unknown async method $other")
      }
      val people = codes.distinct.map(code => code -> file(s"persons/$code.xml")).filter(p => Files.isRegularFile(p._2)).map {
        case (code, f) =>
          val fieldElems = (XML.loadFile(f.toFile) \ field).map(Utility.trim)
          s"<Person><$keyLabel>$code</$keyLabel>${fieldElems.mkString}</Person>"
      }
      s"<${method}ResponseStructure><PersonList>${people.mkString}</PersonList></${method}ResponseStructure>"
    }

    def requestAsync(method: String, data: Elem): Either[String, String] = synchronized {
      requests.values.find(r => r.method == method && !r.errorStatus && r.status < 5) match {
        case Some(old) =>
          Left(s"Nevar izpildīt pieprasījumu $method, jo nav apstiprināts iepriekš veiktā ${old.id} pieprasījuma rezultāts.")
        case None =>
          val (body, onConfirm) = if (method == "GetMonitoringFlags") monitoring(data) else (persons(method, data), () => ())
          val id = "R" + ids.incrementAndGet()
          requests += id -> AsyncRequest(id, method, body, lines("error-methods.txt").contains(method), 0, onConfirm)
          Right(id)
      }
    }

    def withRequest(id: String)(f: AsyncRequest => Either[String, String]): Either[String, String] = synchronized {
      requests.get(id).map(f).getOrElse(Left(s"Nezināms pieprasījums $id"))
    }

    def answer(envelopeText: String): Either[String, String] = {
      val call = (XML.loadString(envelopeText) \ "Body").flatMap(_.child).collectFirst { case e: Elem => e }
        .getOrElse(sys.error("No SOAP body"))
      val request = call \ "request"
      val requestId = (request \ "RequestId").text.trim
      def data = XML.loadString((request \ "Data").text)
      call.label match {
        case "Execute" =>
          Right(result("Execute", s"<Data>${Utility.escape(execute((request \ "Code").text.trim, data))}</Data>"))
        case "RequestAsync" =>
          requestAsync((request \ "Code").text.trim, data).map(id => result("RequestAsync", s"<RequestId>$id</RequestId>"))
        case "GetAsyncStatus" => withRequest(requestId) { r =>
          if (r.status < 3) r.status = if (r.status == 2 && r.errorStatus) 6 else r.status + 1
          Right(result("GetAsyncStatus", s"<StatusCode>${r.status}</StatusCode>"))
        }
        case "GetAsyncResponse" => withRequest(requestId) { r =>
          if (r.status < 3 || r.status > 5) Left(s"Pieprasījuma $requestId atbilde nav sagatavota")
          else {
            if (r.status == 3) r.status = 4
            Right(result("GetAsyncResponse", s"<Data>${Utility.escape(r.body)}</Data>"))
          }
        }
        case "ConfirmAsync" => withRequest(requestId) { r =>
          if (r.status < 5 && !r.errorStatus) {
            r.status = 5
            r.onConfirm()
          }
          Right(result("ConfirmAsync", ""))
        }
        case other => Left(s"Nezināma metode $other")
      }
    }

    (post & pathEndOrSingleSlash & entity(as[String])) { envelopeText =>
      Try(answer(envelopeText)).fold(ex => Left(String.valueOf(ex.getMessage)), identity) match {
        case Right(response) => complete(HttpEntity(soapXml, response.getBytes(UTF_8)))
        case Left(problem) =>
          complete(StatusCodes.InternalServerError, HttpEntity(soapXml, fault(problem.replace('\n', ' ')).getBytes(UTF_8)))
      }
    }
  }
}
