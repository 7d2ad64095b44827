/*
 * Produces classifier records for one view name, taken either from an RDF/XML document or from a
 * CKAN JSON API, with each URL looked up by view name in one of two config tables. source checks
 * the RDF table first, then the CKAN table, and answers None for any other view. Both paths turn
 * each entry into a Record through toRecord, keyed by a hash of its code and text. The streams are
 * given a no-op completion callback and a SourceInfo label.
 */
package dagr

import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.HttpMethods.GET
import org.apache.pekko.http.scaladsl.model.{HttpRequest, Uri}
import org.apache.pekko.stream.OverflowStrategy
import org.apache.pekko.stream.scaladsl.Source
import org.eclipse.rdf4j.model
import scala.jdk.CollectionConverters._
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.query.QueryResults
import java.util.UUID
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

class DataForCkanClassifiers(override val config: com.typesafe.config.Config, view_name: String, val http: HttpClient)(
  implicit system: ActorSystem, ec: ExecutionContext) extends ConnectorData {
  
  private val logger = org.slf4j.LoggerFactory.getLogger("connector.ckan.classifiers")
                      
  private val target_server_uri = config.getString("target_server_uri")
  
  /**
   * Maps each child name under remote.ckan_classifiers.rdf to the string value of its url key;
   * lazy, so the config section is read on first use by source.
   */
  lazy private val rdfClassifiers: Map[String,String] = {
    config.getObject("remote.ckan_classifiers.rdf")
    .asScala.map(kv => {
      val name = kv._1
      val url  = kv._2.atKey(name).getObject(name).get("url").unwrapped.toString
      name -> url
    }).toMap
  }
  lazy private val ckanClassifiers: Map[String,String] = {
    config.getObject("remote.ckan_classifiers.ckan")
    .asScala.map(kv => {
      val name = kv._1
      val url  = kv._2.atKey(name).getObject(name).get("url").unwrapped.toString
      name -> url
    }).toMap
  }
                      
  private val valueRenderer: Renderer = new Renderer(config)

  override def syncType: SyncType = SyncTypeDiffAll

  def rdfData(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo, url: String): Future[Source[dagr.Record,NotUsed]] = {
    Future {
      // Runs blocking on the execution context; the finally block closes the parse result and
      // stream only after sortBy has forced the whole iterator into memory.
      val inputStream = new java.net.URL(url).openStream
      val result      = QueryResults.parseGraphBackground(inputStream, url, RDFFormat.RDFXML)
      try {
        // Keeps only statements whose object is a literal tagged "lv": subject X with labels
        // "A"@lv and "B"@en yields the single pair (X, "A"). A subject with two lv labels gives
        // two records.
        val data:Seq[dagr.Record] = result.iterator.asScala.map(st => {
          val obj = Option(st.getObject).map(_.stringValue()).orNull
          val isLvLabel = Option(st.getObject).filter(_.isLiteral).map(_.asInstanceOf[model.Literal])
            .filter(l => l.getLanguage.isPresent && l.getLanguage.get() == "lv")
          (Option(st.getSubject).map(_.stringValue()),isLvLabel,obj)
        }).toSeq
        .filter(t => t._1.nonEmpty && t._2.nonEmpty)
        .map(t => (t._1.get,t._3))
        .sortBy(_._1)
        .map(t => {
          toRecord(Map(
              "code" -> t._1,
              "name" -> t._2
            ), "code", "name")
        })
        Source(data);
      } catch {
        // Errors are printed and rethrown, so the returned Future fails.
        case NonFatal(e) =>
          e.printStackTrace
          throw e
      } finally {
        result.close()
        inputStream.close()
      }
    }.recover({
      case e: Throwable =>
        e.printStackTrace()
        throw e
    })    
  }

  /**
   * Streams pages with the offset as state; -1 marks a single-request view as already fetched.
   */
  def ckanData(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo, url: String): Future[Source[dagr.Record,NotUsed]] = Future {
    //prepare request
    Source.unfoldAsync(0)(offset => {

      val request =
        // Only organization and group views are paged, 25 per request, sorted by title; other
        // views request the URL unchanged.
        if(view_name == "ckan_organization" || view_name == "ckan_group") {
          HttpRequest(
            method = GET,
            uri = Uri(url).withQuery(Uri.Query(
              Map(
                "sort" -> "title asc",
                "all_fields" -> "true",
                "limit" -> "25",
                "offset" -> offset.toString
              ))
            )
          )
      } else {
        HttpRequest(
          method = GET,
          uri = Uri(url)
        )
      }

      //process request
      val getPageDataUuid = UUID.randomUUID();
      logger.info(s"[${getPageDataUuid}] ${request.uri}")
      (
        if(offset != -1) {
           // The body must arrive within 5 seconds; if success is false or result is missing,
           // Future.filter fails with NoSuchElementException and the stream fails.
           http.doRequest(request).map(_.entity.toStrict(5.seconds).map(_.data))
            .flatMap(_.map(data => JsonAnyValueDecoder.decodeToMap(data))
            .filter(m => m("success").asInstanceOf[Boolean] && m.contains("result"))
            .map(m => m("result").asInstanceOf[List[Map[String, Any]]])
            .map(m => m.map(data => toRecord(data, "id", "title")))
        )
      } else {
          Future.successful(Nil)
      }).map(pageData => {
        // Paged views stop at the first empty page or once the offset passes 5000. The request at
        // offset 5025 is still sent but its page is dropped, so offset 5000 is the last page
        // emitted, giving at most 201 pages.
        if ((view_name == "ckan_organization" || view_name == "ckan_group")
            && offset > 5000
        ) {
          None
        } else if((view_name == "ckan_organization" || view_name == "ckan_group")
            && pageData.nonEmpty
        ) {
          logger.info(s"[${getPageDataUuid}] processing ${offset} ${offset+25}")
          Some((offset + 25, pageData))
        } else if(pageData.nonEmpty)
          // A single-request view emits its one page, then the next step sees -1, returns Nil and
          // ends.
          Some((-1, pageData))
        else None
      })

    }).buffer(3, OverflowStrategy.backpressure).flatMapConcat(m => {
      // Flattens each page into separate records, while the buffer lets up to 3 pages be fetched
      // ahead.
      Source.fromIterator(() => m.iterator)
    })
  }
  
  /**
   * Throws NoSuchElementException if either field is absent; for example, code 7 and info "X" are
   * hashed as "7:X", and that hash is both the record key and the hash field.
   */
  private def toRecord(record:Map[String,Any], codeFieldName:String, infoFieldName:String):dagr.Record = {
    val codeVal = record(codeFieldName)
    val infoVal = record(infoFieldName);
    val hash = DataParserUtils.entityNrHash(s"$codeVal:$infoVal");
    Record(    
      hash,
      null,
      Option(Map(
        "hash"  -> hash,
        "code"  -> codeVal,
        "info"  -> infoVal
      )).map(valueRenderer.renderValue).orNull
    )
  }

  /**
   * The materialized callback ignores its Try, so completion needs no cleanup.
   */
  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    if(rdfClassifiers.contains(view_name)) {
        rdfData(ts, schedulerInfo, rdfClassifiers(view_name))
          .map(_.mapMaterializedValue(_ => (_: Try[_]) => ()))/*ignore materialized value*/.map(s => Option(s).map(SourceInfo("rdf-for-ckan-classifiers") -> _))
    } else if(ckanClassifiers.contains(view_name)) {
        ckanData(ts, schedulerInfo, ckanClassifiers(view_name))
          .map(_.mapMaterializedValue(_ => (_: Try[_]) => ()))/*ignore materialized value*/.map(s => Option(s).map(SourceInfo("ckan-for-ckan-classifiers") -> _))
    } else Future.successful(None)
  }

}
