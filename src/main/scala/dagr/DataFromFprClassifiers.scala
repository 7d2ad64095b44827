/*
 * Builds sync records for the fpr classifiers from PMLP XML responses. Each ClassifierStandardData
 * element becomes an ordered map with typed values, gains its parent's codes, and is emitted as a
 * Record keyed "ClassifierCode/Code", sorted by LastChangeDateTime. A run fetches everything when
 * there is no stored sync time or PMLP reports any changed classifier since it, and otherwise
 * yields nothing. The stored time advances only when the stream's completion callback receives a
 * Success.
 */
package dagr

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.{Instant, OffsetDateTime}

import com.typesafe.config.Config
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.immutable.VectorMap
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}
import scala.xml.{Elem, Node, XML}

class DataFromFprClassifiers(override val config: Config) extends ConnectorData {
  implicit val ec: ExecutionContext = ExecutionContext.global
  private val logger: Logger = LoggerFactory.getLogger("dagr.fpr_clsfr")
  /**
   * Read at the start of source and written in the stream completion callback, which may run on
   * another thread, hence volatile; None means the first run fetches all.
   */
  @volatile private var lastSyncTime: Option[String] = None

  /**
   * VectorMap keeps the child element order; xsi:nil="true" gives null before any type rule runs.
   */
  private def nodeToMap(node: Node): Map[String, Any] =
    VectorMap(node.child.collect {
        case elem: Elem =>
          if (elem.\@("{http://www.w3.org/2001/XMLSchema-instance}nil") == "true") elem.label -> null
          else {
            // The "Id" suffix is checked before the "Is" prefix, so "IsId" would become a Long;
            // non-numeric text throws NumberFormatException.
            if (elem.label.endsWith("Id")) elem.label -> elem.text.toLong
            else {
              if (elem.label.startsWith("Is")) elem.label -> elem.text.toBoolean
              else
                elem.label ->
                  (if ("CustomJson" != elem.label) { elem.text }
                  else {
                    val decoded =
                      JsonAnyValueDecoder.decodeToMap(ByteString(elem.text), io.bullet.borer.Json, () => VectorMap[String, Any]())
                    val orgAttributes = decoded.get("OORG_ATTRIBUTES").map(_.toString).orNull
                    if (orgAttributes != null) {
                      if ("" != orgAttributes) {
                        // OORG_ATTRIBUTES needs to be double parsed
                        val orgAttributesDecoded =
                          JsonAnyValueDecoder.decodeToMap(ByteString(orgAttributes), io.bullet.borer.Json, () => VectorMap[String, Any]())
                        // Only "Attributes" is replaced, with each entry's non-null Value turned
                        // to a string; a non-Seq Attributes leaves the map unchanged.
                        val saneDecoded = orgAttributesDecoded ++ orgAttributesDecoded
                          .get("Attributes")
                          .map {
                            case s: Seq[Map[String, Any]] =>
                              Map(
                                "Attributes" -> s.map(m =>
                                  m.get("Value").filter(null.!=).map(_.toString).map(v => m + ("Value" -> v)).getOrElse(m)
                                )
                              )
                            case _ => Map.empty
                          }
                          .getOrElse(Map.empty)
                        decoded + ("OORG_ATTRIBUTES" -> saneDecoded)
                      } else decoded
                    } else decoded
                  } match {
                    // A single catch-all case just names the decoded map so the boolean fixes can
                    // apply to it.
                    case decoded =>
                      // For example "True" becomes true and null stays null; a key that is absent
                      // is not added, and other text throws.
                      val typeFixes = List("IsEU", "IsCitizenship")
                        .map(name => name -> decoded.get(name))
                        .filter(_._2.nonEmpty)
                        .map { case (k, v) => k -> (if (null == v.get) null else v.get.toString.toLowerCase.toBoolean) }
                        .toMap
                      decoded ++ typeFixes
                  })
            }
          }
      }.toSeq: _*
    )

  private def toJsonString(map: Map[String, Any]): String =
    DataParserUtils.toJsonString(map)

  private def captureSyncTime: String = {
    // Seconds precision with the zone offset, in the format later passed to GetChangedClassifiers.
    OffsetDateTime.now(DataParserUtils.zoneId).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
  }

  private def mapsFromMessage(classifierRecordsMessage: String): Seq[Map[String, Any]] = {
    val recordsBodyOpt = PMLP.syncResponseBodyOption(classifierRecordsMessage)
    val parsedMessageOpt = recordsBodyOpt.map(XML.loadString)
    // A message with no sync body gives no maps instead of failing.
    val subnodes = parsedMessageOpt.map(_ \ "ClassifierStandardDataList" \ "ClassifierStandardData").getOrElse(Nil)
    subnodes.map(node => nodeToMap(node))
  }

  private def recordsFromMessages(classifierRecordsMessages: Seq[String]): Seq[Record] = {
    val maps = classifierRecordsMessages.flatMap(mapsFromMessage)

    // A duplicate Id keeps the last map seen.
    val idToMap = maps.map(m => m("Id") -> m).toMap

    val mapsWithParentCodes = for (m <- maps)
      yield {
        // Parent fields are added only when the parent is among the fetched maps, and null values
        // are dropped.
        m.get("ParentId")
          .flatMap(idToMap.get)
          .map(parent =>
            m ++ Map(
              "ParentCode" -> parent.getOrElse("Code", null),
              "ParentClassifierCode" -> parent.getOrElse("ClassifierCode", null)
            ).filter { case (_, v) => null != v }
          )
          .getOrElse(m)
      }

    (for {
      record <- mapsWithParentCodes
      // Any record missing ClassifierCode, Code or LastChangeDateTime throws here, failing the
      // whole batch.
      cCode = record("ClassifierCode")
      rCode = record("Code")
      tsStr = record("LastChangeDateTime").toString
      // Instant.parse supplies the sort key, so the records come out oldest change first.
      ts    = Instant.parse(tsStr)
    } yield ts -> Record(s"$cCode/$rCode", tsStr, toJsonString(record))).toSeq.sortBy(_._1).map(_._2)
  }

  private def shouldFetchAllClassifiers(lastSyncTime: Option[String]): Future[Boolean] = {
    lastSyncTime match {
      case None =>
        logger.info("No last sync time - fetching all classifiers")
        Future.successful(true)
      case Some(last) =>
        for {
          changedResponse <- PMLP.GetChangedClassifiers(PMLP.allClassifierCodes, last)
          changedCodes = PMLP.changedClassifierCodesOption(changedResponse).getOrElse(Seq.empty)
          // Any changed code at all triggers a full fetch, not just of that classifier.
          shouldFetchAll = !changedCodes.isEmpty
          _              = if (shouldFetchAll) logger.info(s"Classifier changes since $last: ${changedCodes.mkString(", ")} - fetching all classifiers")
            else logger.info(s"No classifier changes since $last")
        } yield shouldFetchAll
    }
  }

  override def source(
    ts: Option[RemoteRecordTimestampInfo],
    schedulerInfo: SchedulerInfo
  ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    // Captured before the change query, so edits made while this run is in progress fall after the
    // stored time and are seen by the next check.
    val syncTimeToCommit = captureSyncTime
    shouldFetchAllClassifiers(lastSyncTime).flatMap {
      case false =>
        Future.successful(None)
      case true =>
        PMLP.GetAllClassifierRecords.map { classifierRecordsMessages =>
          val records = recordsFromMessages(classifierRecordsMessages)
          // An empty result yields None, and the sync time is then left as it was.
          Option(records)
            .filter(_.nonEmpty)
            .map(records =>
              (
                SourceInfo(null),
                Source
                  .fromIterator(() => records.iterator)
                  .mapMaterializedValue(_ =>
                    (result: Try[_]) => result match {
                      case Success(_) =>
                        // Committed only here, so a failed or empty run repeats the same check
                        // next time.
                        lastSyncTime = Some(syncTimeToCommit)
                        logger.info(s"Confirmed classifier last sync time: $syncTimeToCommit")
                      case Failure(e) =>
                        logger.error("Failed to sync fpr classifiers", e)
                        ()
                    }
                  )
              )
            )
        }
    }
  }

  override def syncType: SyncType = SyncTypeDiffAll
}
