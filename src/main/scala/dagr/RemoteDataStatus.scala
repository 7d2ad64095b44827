/*
 * Fetches and caches what a remote server already holds for one dataset, so a sync can compare
 * records against it. apply picks a loader by sync type and streams a JSON array from a server
 * endpoint with a bearer token. It folds the records into a Status of per-key byte arrays plus an
 * optional last-update timestamp, and caches that Status until clear. Hash endpoints yield decoded
 * SHA-256 bytes per key. The has-value endpoint yields one flag byte per field for each code,
 * which hasValue reads and updatedHashes extends. The cache field uses this object's lock, while
 * Status locks its own two fields.
 */
package dagr

import com.typesafe.config.Config
import io.bullet.borer.Decoder
import io.bullet.borer.Nullable
import io.bullet.borer.compat.pekkoHttp.*
import io.bullet.borer.derivation.MapBasedCodecs.deriveDecoder
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.HttpMethods.GET
import org.apache.pekko.http.scaladsl.model.Uri.Query
import org.apache.pekko.http.scaladsl.model.headers.{Accept, Authorization, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.http.scaladsl.common.JsonEntityStreamingSupport
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshaller
import org.apache.pekko.stream.scaladsl.Sink
import org.apache.pekko.stream.scaladsl.Source
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Success

// code and field_name must match: (code + "/" + field_name) == key
final case class RemoteHasValueInfo(key: String, offset: Long, has_value: Boolean)

// sha256 must be a hexadecimal string
final case class RemoteRecordInfo(key: String, offset: Long, sha256: Nullable[String])

// sha256 must be a hexadecimal string
final case class RemoteRecordInfoApplied(key: String, sha256: Nullable[String])

/**
 * Only the first such record a response carries is read, and the timestamp is kept as the raw
 * string received.
 */
final case class RemoteRecordTimestampInfo(key: String, offset: Long, timestamp: String)

/**
 * Answers by a key of the form code/fieldName.
 */
trait RemoteDataValueStatus {
    def hasValue(key: String): Boolean
}

/**
 * Loads the remote status once per cache lifetime; call apply before hasValue, because hasValue
 * reads the cached Status directly.
 */
class RemoteDataStatus(config: Config, dataset_full_name: String, syncType: SyncType)
  extends RemoteDataValueStatus {
    /**
     * Map-based derived decoders match JSON object members by field name; they are implicit so the
     * Decoder context bound of largeFrameJsonStreamUnmarshaller resolves for each record type.
     */
    implicit val hasValueInfoDecoder: Decoder[RemoteHasValueInfo] = deriveDecoder[RemoteHasValueInfo]
    implicit val recordInfoDecoder: Decoder[RemoteRecordInfo] = deriveDecoder[RemoteRecordInfo]
    implicit val recordInfoAppliedDecoder: Decoder[RemoteRecordInfoApplied] = deriveDecoder[RemoteRecordInfoApplied]
    implicit val recordTsInfoDecoder: Decoder[RemoteRecordTimestampInfo] = deriveDecoder[RemoteRecordTimestampInfo]

    /**
     * Both fields are read and replaced under this Status instance's own lock, so setStatus swaps
     * the map and timestamp together and readers never see one without the other.
     */
    class Status(private var keyToHash: Map[String, Array[Byte]],
                 private var lastTimestamp: Option[RemoteRecordTimestampInfo]) {
        def hashes: Map[String, Array[Byte]] = synchronized {
            keyToHash
        }

        def timestampInfo: Option[RemoteRecordTimestampInfo] = synchronized {
            lastTimestamp
        }

        /**
         * True both for a dry run and when the remote side returned nothing.
         */
        def isEmpty: Boolean = synchronized {
            keyToHash.isEmpty && lastTimestamp.isEmpty
        }

        /**
         * Keys the remote side holds that the caller did not name, e.g. map keys {a, b, c} minus
         * {b} gives {a, c}.
         */
        def keysNotIn(otherKeys: Set[String]): Set[String] = synchronized {
            keyToHash.keySet -- otherKeys
        }

        def setStatus(status: Map[String, Array[Byte]],
                      tsInfo: Option[RemoteRecordTimestampInfo]): Unit = synchronized {
            keyToHash = status
            lastTimestamp = tsInfo
        }
    }

    /**
     * Null means nothing is loaded yet; apply fills it and clear resets it, both under this
     * object's lock.
     */
    private var currentStatus: Status = null

    private val logger = LoggerFactory.getLogger("dagr.data")
    private val progress = LoggerFactory.getLogger("dagr.progress")
    private val dry_run_full = config.getBoolean("dry_run_full")
    private val progress_report_interval_ms = config.getDuration("progress_report_interval").toMillis

    /**
     * Returns the deadline to carry into the next fold step: unchanged until the current time
     * reaches it, then logs the count and moves on to the value from Connector.nextReportAt.
     */
    def reportProgress(count: Int, reportAt: Long): Long = {
        if (reportAt <= System.currentTimeMillis()) {
            progress.info(s"Remote data status retrieval in progress: received $count records")
            Connector.nextReportAt(reportAt)
        }
        else reportAt
    }

    /**
     * Raises the maximum JSON frame to 4 * 2 * 1024 * 1024 = 8,388,608 bytes, so a single large
     * record in the streamed array is still accepted.
     */
    def largeFrameJsonStreamUnmarshaller[T: Decoder]: Unmarshaller[HttpEntity, Source[T, NotUsed]] =
        borerStreamUnmarshaller(support = JsonEntityStreamingSupport(4 * 2 * 1024 * 1024))

    // Each code maps to one byte per known field: -1 (0xff) when the field has a value, 0 otherwise
    private def updatedMapForHasValue(map: Map[String, Array[Byte]],
                                      key: String,
                                      has_value: Boolean):Map[String, Array[Byte]] = {
        // The limit of 2 splits only at the first slash, so "C1/a/b" gives code "C1" and field
        // name "a/b".
        val parts = key.split("/", 2)
        if (parts.size != 2) sys.error(s"Unexpected format for key $key. Expecting code/fieldName")
        val code = parts(0)
        val fieldName = parts(1)
        // A field name missing from fieldToIndex leaves the map unchanged. An existing code's
        // array is written in place, while a new code gets a fresh zeroed array. For example, with
        // four known fields, index 2 and has_value true, a new code maps to [0, 0, -1, 0].
        DataFromFprAnalyzer.fieldToIndex.get(fieldName).map{ index =>
            val byte = if (has_value) 0xff.toByte else 0x00.toByte
            if (map.contains(code)) {
                map(code)(index) = byte
                map
            }
            else {
                val bytes = Array.fill[Byte](datasetTypeCount)(0)
                bytes(index) = byte
                map + (code -> bytes)
            }
        }.getOrElse(map)
    }

    /**
     * For the has-value sync type it marks the field as present when value is non-null and absent
     * otherwise. Diff sync types fail, and all other types return hashes unchanged.
     */
    def updatedHashes(hashes: Map[String, Array[Byte]], key: String, value:String): Map[String, Array[Byte]] = {
        if (syncType.doDiff) sys.error("Unexpected sync type for updatedHashes")
        else if (syncType == SyncTypeCheckHasValue) {
            updatedMapForHasValue(hashes, key, value != null)

        }
        else hashes
    }

    /**
     * One byte slot per known field in each code's array.
     */
    lazy private val datasetTypeCount = DataFromFprAnalyzer.fieldToIndex.size

    /**
     * An unknown code yields false, while an unknown field name fails, unlike
     * updatedMapForHasValue, which ignores it.
     */
    override def hasValue(key: String): Boolean =
        if (syncType == SyncTypeCheckHasValue) {
            val parts = key.split("/", 2)
            if (parts.size != 2) sys.error(s"Unexpected format for key $key. Expecting code/fieldName")
            val code = parts(0)
            val fieldName = parts(1)
            DataFromFprAnalyzer.fieldToIndex.get(fieldName).map { index =>
                currentStatus.hashes.get(code).exists(_(index) == 0xff.toByte)
            }.getOrElse(sys.error(s"Unexpected fieldName: $fieldName"))
        }
        else sys.error(s"Unexpected call to hasValue(key) for sync type $syncType")

    /**
     * For "sandbox/s1/a/b" this gives "a/b"; names without the sandbox prefix are used as they
     * are.
     */
    private val dataset_name: String =
        if (dataset_full_name.startsWith("sandbox/")) dataset_full_name.split("/").drop(2).mkString("/")
        else dataset_full_name
    /**
     * For "sandbox/s1/a/b", take(2) with mkString("/", "/", "") gives "/sandbox/s1", which is
     * appended to the server base URI; otherwise it is empty.
     */
    private val maybe_sandbox = if (dataset_full_name.startsWith("sandbox/")) dataset_full_name.split("/").take(2).mkString("/", "/","") else ""
    private val target_server_uri: String = s"${config.getString("target_server_uri")}$maybe_sandbox"

    /**
     * Returns the cached Status when present. A dry run caches an empty Status without any
     * request. Otherwise the loader for the sync type runs, and its result is cached only on
     * success, so a failed load is retried on the next call.
     */
    def apply(http: HttpClient,
              tokenS: SecurityTokenServiceClient)
             (implicit system: ActorSystem, ec: ExecutionContext): Future[Status] = {
        // Read under this object's lock, since clear and the andThen callback write the field from
        // other threads.
        val current = synchronized { currentStatus }

        def loadHasValue(): Future[Status] = {
            logger.info(s"Requesting current data existence from $target_server_uri for $dataset_name")
            for (
                token <- tokenS.getToken;
                response <- http.doRequest(HttpRequest(
                    method = GET,
                    uri = Uri(s"$target_server_uri/updates_has_value/$dataset_name").withQuery(Query("offset" -> "0")),
                    headers = Seq(Accept(MediaRange(MediaTypes.`application/json`)),
                        Authorization(OAuth2BearerToken(token.access_token)))
                ));
                records <- Unmarshal(response.entity).to[Source[RemoteHasValueInfo, NotUsed]](largeFrameJsonStreamUnmarshaller, implicitly, implicitly);
                result <- records
                  .recover {
                      case e: Throwable =>
                          throw e
                  }
                  .named("remote-data-has-value-reader")
                  .runWith(Sink.fold((0, Map[String, Array[Byte]](), Connector.nextReportAt())) {
                      case ((count, map, reportAt), record) =>
                          (count + 1, updatedMapForHasValue(map, record.key, record.has_value), reportProgress(count, reportAt))
                  })
            ) yield {
                val (count, map, _) = result
                // Counts 0xff bytes across all codes, i.e. fields that have a value; a code with
                // two of three fields set adds 2.
                val datasetCount: Long =
                    map.foldLeft(0L) { (x, entry) => x + entry._2.count(_ == 0xff.toByte) }

                logger.info(s"Remote data status: received $count records, compacted to $datasetCount datasets for ${map.size} codes")
                Status(map, None)
            }
        }

        // Records arrive in server order, so a later record for a key replaces an earlier one.
        // This is why the logged map size can be smaller than the record count.
        def loadRemoteStatus(): Future[Status] = {
            logger.info(s"Requesting current data status from $target_server_uri for $dataset_name")
            for (
                token <- tokenS.getToken;
                response <- http.doRequest(HttpRequest(
                    method = GET,
                    uri = Uri(s"$target_server_uri/updates_sha256/$dataset_name").withQuery(Query("offset" -> "0")),
                    headers = Seq(Accept(MediaRange(MediaTypes.`application/json`)),
                        Authorization(OAuth2BearerToken(token.access_token)))
                ));
                records <- Unmarshal(response.entity).to[Source[RemoteRecordInfo, NotUsed]](largeFrameJsonStreamUnmarshaller, implicitly, implicitly);
                result <- records
                  .recover {
                      case e: Throwable =>
                          throw e
                  }
                  .named("remote-data-status-reader")
                  .runWith(Sink.fold((0, Map[String, Array[Byte]](), Connector.nextReportAt())) {
                      case ((count, map, reportAt), record) =>
                          val updatedMap =
                              // An empty hash drops the key. Otherwise each pair of hex digits
                              // becomes one byte, e.g. "ff01" gives bytes -1 and 1.
                              if (record.sha256.isEmpty) map - record.key
                              else map + (record.key ->
                                (record.sha256.sliding(2, 2).map { h =>
                                    Integer.parseInt(h, 16).toByte
                                }.toArray))

                          (count + 1, updatedMap, reportProgress(count, reportAt))
                  })
            ) yield {
                val (count, map, _) = result
                logger.info(s"Remote data status: received $count records" +
                      (if (count == map.size) "" else s", compacted to ${map.size} records"))
                Status(map, None)
            }
        }

        // Same fold as loadRemoteStatus, but against the applied-hash endpoint, with no offset
        // parameter and records that carry no offset.
        def loadRemoteStatusApplied(): Future[Status] = {
            logger.info(s"Requesting current applied data status from $target_server_uri for $dataset_name")
            for (
                token <- tokenS.getToken;
                response <- http.doRequest(HttpRequest(
                    method = GET,
                    uri = Uri(s"$target_server_uri/updates_sha256_applied/$dataset_name"),
                    headers = Seq(Accept(MediaRange(MediaTypes.`application/json`)),
                        Authorization(OAuth2BearerToken(token.access_token)))
                ));
                records <- Unmarshal(response.entity).to[Source[RemoteRecordInfoApplied, NotUsed]](largeFrameJsonStreamUnmarshaller, implicitly, implicitly);
                result <- records
                  .recover {
                      case e: Throwable =>
                          throw e
                  }
                  .named("remote-data-status-reader")
                  .runWith(Sink.fold((0, Map[String, Array[Byte]](), Connector.nextReportAt())) {
                      case ((count, map, reportAt), record) =>
                          val updatedMap =
                              if (record.sha256.isEmpty) map - record.key
                              else map + (record.key ->
                                (record.sha256.sliding(2, 2).map { h =>
                                    Integer.parseInt(h, 16).toByte
                                }.toArray))

                          (count + 1, updatedMap, reportProgress(count, reportAt))
                  })
            ) yield {
                val (count, map, _) = result
                logger.info(s"Remote data status: received $count records" +
                  (if (count == map.size) "" else s", compacted to ${map.size} records"))
                Status(map, None)
            }
        }

        // Sink.headOption reads at most the first record of the response, so the Status holds
        // either that record or no timestamp, and never any hashes.
        def loadLastTimestamp(): Future[Status] = {
            logger.info(s"Requesting timestamp of last update from $target_server_uri for $dataset_name")
            for (
                token <- tokenS.getToken;
                response <- http.doRequest(HttpRequest(
                    method = GET,
                    uri = Uri(s"$target_server_uri/updates_last_timestamp/$dataset_name"),
                    headers = Seq(Accept(MediaRange(MediaTypes.`application/json`)),
                        Authorization(OAuth2BearerToken(token.access_token)))
                ));
                records <- Unmarshal(response.entity).to[Source[RemoteRecordTimestampInfo, NotUsed]](largeFrameJsonStreamUnmarshaller, implicitly, implicitly);
                tsInfo <- records
                  .recover {
                      case e: Throwable =>
                          throw e
                  }
                  .named("remote-data-status-reader")
                  .runWith(Sink.headOption)
            ) yield {
                tsInfo match {
                    case None =>
                        logger.info(s"Remote data status: no timestamp info received")
                        Status(Map.empty, None)
                    case Some(tsInfo) =>
                        logger.info(s"Remote data status: received last record timestamp ${tsInfo.timestamp}. Offset ${tsInfo.offset}")
                        Status(Map.empty, Some(tsInfo))
                }
            }
        }

        // The cached value was read once above, so a clear made after that point does not affect
        // this call.
        if (current != null) Future.successful(current)
        else if (dry_run_full) {
            // Assigned under the lock before the future is returned, so later calls take the
            // cached branch.
            synchronized {
                currentStatus = new Status(Map.empty, None)
                Future.successful(currentStatus)
            }
        }
        else {
            val future =
                syncType match {
                    case SyncTypeDiffAll => loadRemoteStatus()
                    case SyncTypeDiffAllApplied => loadRemoteStatusApplied()
                    case SyncTypeForwardAll => Future.successful(new Status(Map.empty, None))
                    case SyncTypeCheckHasValue => loadHasValue()
                    case SyncTypeCheckTimestamps => loadLastTimestamp()
                    // Runs the timestamp request first and the hash request only after it
                    // succeeds, then combines the hashes of one with the timestamp of the other.
                    case SyncTypeDiffAndTimestamps => for (
                        ts <- loadLastTimestamp();
                        rs <- loadRemoteStatus()
                    ) yield new Status(rs.hashes, ts.timestampInfo)
                }

            future.andThen {
                case Success(status) => synchronized { currentStatus = status }
            }
        }
    }

    /**
     * Drops the cache so the next apply fetches from the server again.
     */
    def clear(): Unit = synchronized { currentStatus = null }
}
