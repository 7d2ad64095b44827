/*
 * Synchronises configured datasets from their data sources into a target server and reports each
 * run's outcome. For each dataset a run loads the target's stored key hashes, streams source
 * records through an optional anonymiser and compares SHA-256 hashes of their values to sort them
 * into skips, inserts, updates and deletes. Changed records are grouped into time-bounded batches
 * and sent through an Updater; after each successful batch the target status is saved. The
 * companion object loads configuration, builds the actor system and one data source per dataset,
 * and throws during initialisation on bad configuration. Its main entry either schedules repeated
 * runs with Quartz or runs once and then terminates.
 */
package dagr

import java.security.MessageDigest
import java.time.Instant

import com.typesafe.config.Config
import com.typesafe.config.ConfigValueType
import org.apache.pekko.Done
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.actor.CoordinatedShutdown
import org.apache.pekko.actor.Actor
import org.apache.pekko.actor.Props
import org.apache.pekko.extension.quartz.MessageRequireFireTime
import org.apache.pekko.extension.quartz.MessageWithFireTime
import org.apache.pekko.extension.quartz.QuartzSchedulerExtension
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.stream.scaladsl.Flow
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.stream.scaladsl.Sink
import org.apache.pekko.stream.scaladsl.Keep
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import scala.concurrent.duration.DurationInt
import scala.concurrent.duration.MILLISECONDS
import scala.concurrent.Await
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.Promise
import scala.util.control.NonFatal
import scala.util.Failure
import scala.util.Success
import scala.util.Try
import org.mojoz.metadata.in.YamlMd

import java.nio.charset.Charset
import java.util.Arrays

/**
 * Main flow:
 *   - get latest data version info from target (dagr)
 *   - get added/updated data from source (ur)
 *   - put data to target (dagr)
 * Special flows:
 *   - if source does not support getting updated data then get all data
 *     from source and find inserts/updates/deletes
 *   - if source or target does not support identifying deleted records
 *     then identify and mark deleted records here
 */
class Connector(
  dataset_names: Seq[String],
  datasetNameToDataSource: Map[String, ConnectorData],
  anonymizerFactory: String => Option[Flow[Record, Record, NotUsed]],
  remoteTaskDetailsOpt: Option[RemoteTaskDetails],
  qe: ConnectorQuerease = Connector.querease) {
  import Connector._
  /**
   * One status object per dataset, built at construction and kept for the connector's lifetime, so
   * later runs reuse it. Every name in dataset_names must be a key of datasetNameToDataSource,
   * otherwise construction throws NoSuchElementException.
   */
  val datasetNameToRemoteDataStatus: Map[String, RemoteDataStatus] = dataset_names.map { dataset_name =>
    val config = datasetNameToDataSource(dataset_name).config
    val remoteDataStatus =
      new RemoteDataStatus(config, dataset_name, datasetNameToDataSource(dataset_name).syncType)
    (dataset_name, remoteDataStatus)
  }.toMap
  /**
   * Second status view, read as applied data, only for datasets that both validate on startup and
   * diff. syncData compares it once against the plain status to detect changes the target never
   * applied.
   */
  val datasetNameToRemoteAppliedDataStatus: Map[String, RemoteDataStatus] = dataset_names
    .filter(datasetNameToDataSource(_).target_data_validate_on_startup)
    .filter(datasetNameToDataSource(_).syncType.doDiff)
    .map { dataset_name =>
    val config = datasetNameToDataSource(dataset_name).config
    val remoteDataStatus =
      new RemoteDataStatus(config, dataset_name, SyncTypeDiffAllApplied)
    (dataset_name, remoteDataStatus)
  }.toMap

  /**
   * Compares key sets for missing inserts and deletes, then hashes of shared keys for missing
   * updates, logging counts and sample keys. Nothing is returned or thrown.
   */
  def reportDataConsistencyProblems(
    dataset_name: String,
    remoteStatusHashes: Map[String, Array[Byte]],
    remoteStatusAppliedHashes: Map[String, Array[Byte]],
    maxSampleSize: Int
  ): Unit = {
    val remoteStatusKeys = remoteStatusHashes.keysIterator.toSet
    val remoteStatusAppliedKeys = remoteStatusAppliedHashes.keysIterator.toSet
    // Example: status keys {a, b} and applied keys {b, c} give a as a missing insert and c as a
    // missing delete.
    val missingInserts = remoteStatusKeys -- remoteStatusAppliedKeys
    if (missingInserts.size > 0) {
      logger.error(s"Inserts not applied or other data consistency problem for $dataset_name: ${missingInserts.size}")
      missingInserts.take(maxSampleSize).foreach { key =>
        logger.error(s"  key to ins: $key")
      }
    }
    val missingDeletes = remoteStatusAppliedKeys -- remoteStatusKeys
    if (missingDeletes.size > 0) {
      logger.error(s"Deletes not applied or other data consistency problem for $dataset_name: ${missingDeletes.size}")
      missingDeletes.take(maxSampleSize).foreach { key =>
        logger.error(s"  key to del: $key")
      }
    }
    var missingUpdatesCount = 0
    var missingUpdatesSample = List[String]()
    // Only keys present in both maps can count as updates. Arrays.equals is needed because byte
    // arrays compare by reference with ==.
    remoteStatusKeys.foreach { k =>
      val h1 = remoteStatusHashes.get(k)
      val h2 = remoteStatusAppliedHashes.get(k)
      if (h1.nonEmpty && h2.nonEmpty && !Arrays.equals(h1.get, h2.get)) {
        missingUpdatesCount += 1
        // A key is sampled only while the count is still below maxSampleSize, so a limit of 20
        // logs at most 19 update keys.
        if (missingUpdatesCount < maxSampleSize)
          missingUpdatesSample ::= k
      }
    }
    if (missingUpdatesCount > 0) {
      logger.error(s"Updates not applied or other data consistency problem for $dataset_name: $missingUpdatesCount")
      // Samples were prepended, so reversing restores the order in which they were found.
      missingUpdatesSample.reverse.foreach { key =>
        logger.error(s"  key to upd: $key")
      }
    }
    if (missingInserts.isEmpty && missingUpdatesCount == 0 && missingDeletes.isEmpty)
      logger.info(s"Data on target server is consistent with changelist for $dataset_name")
  }

  /**
   * Folds over the datasets so each sync starts only after the previous one's future completes. A
   * failed dataset fails the chain and skips the rest. The result is the last dataset's result.
   */
  def syncAndReportAll(schedulerInfo: SchedulerInfo): Future[Option[(String, UpdateInfo)]] =
    dataset_names.foldLeft(Future.successful(Option.empty[(String, UpdateInfo)])) {
      case (prevF, dataset_name)  =>
        prevF.flatMap { _ =>
          // Marks the current dataset in DatasetHistory for the duration of its sync and clears it
          // with null afterwards, whatever the outcome.
          DatasetHistory.setDataset(dataset_name)
          report(dataset_name, syncData(dataset_name, schedulerInfo))
            .andThen { case _ => DatasetHistory.setDataset(null) }
        }
    }.recover { case ex => ex.printStackTrace; throw ex }

  /**
   * Runs one dataset. It loads the remote status, optionally checks applied-data consistency, then
   * builds and runs the record stream. The stream's completion future and a promise completed by a
   * side branch are combined into the result. The result is None when the source reports nothing
   * to sync.
   */
  def syncData(dataset_name: String, schedulerInfo: SchedulerInfo): Future[Option[(String, UpdateInfo)]] = {
    // With no previous report the first deadline is the current time floored to a whole second
    // plus the progress interval.
    val initialReportAt = Connector.nextReportAt()
    val connectorData = datasetNameToDataSource(dataset_name)
    val validator = new Validator(connectorData.config, qe)
    val isDiffing = connectorData.syncType.doDiff
    val isCheckingTs = connectorData.syncType.checkTs
    val isValidationEnabled = validator.isValidationEnabled(dataset_name)

    // Completed by a side branch of the stream with the final UpdateInfo, or with the stream's
    // failure.
    val finalInfoPromise = Promise[Option[UpdateInfo]]()
    val finalInfoFuture = finalInfoPromise.future
    val remoteDataStatus = datasetNameToRemoteDataStatus(dataset_name)
    val remoteDataStatusAppliedOpt = datasetNameToRemoteAppliedDataStatus.get(dataset_name)

    // Logs progress only once the deadline has passed and returns the next deadline. The message
    // is logged as a warning when a double-check case is set and any insert, update or delete
    // happened; otherwise it is logged as info.
    def reportProgress(sourceInfo: SourceInfo, fullName: String, reportAt: Long, updateInfo: UpdateInfo): Long =
      if (reportAt <= System.currentTimeMillis) {
        Option(sourceInfo.doubleCheckCase)
          .filter(_ => updateInfo.insertedCount + updateInfo.updatedCount + updateInfo.deletedCount > 0)
          .map(_ => progress.warn(s"${connectorData.syncOrFake} progress for " + fullName +
                s": ${updateInfo.render(isDiffing)}"))
          .getOrElse(
            progress.info(s"${connectorData.syncOrFake} progress for " + fullName +
              s": ${updateInfo.render(isDiffing)}"))
        Connector.nextReportAt(reportAt)
      } else reportAt

    // The timestamp is omitted from the debug line when the record has none.
    def dataMessage(record: Record) = {
      if (record.timestamp == null) s"k = ${record.key}, v = ${record.value}"
      else s"t = ${record.timestamp}, k = ${record.key}, v = ${record.value}"
    }
    // resolve maybeAnonymizer
    for {
      // Falls back to an identity flow when the dataset has no anonymiser. Running the factory
      // inside Future turns any exception it throws into a failed run.
      maybeAnonymizer <- Future(anonymizerFactory(dataset_name).getOrElse(Flow[Record]))
      remoteStatus <- remoteDataStatus.apply(httpClient, stsClient).recover {
        case NonFatal(ex) => throw new RuntimeException("Failed to load remote data status", ex)
      }
      // The applied-data comparison runs only on the first scheduled run. If loading it fails, the
      // error is logged and mapped to null, which skips the check without failing the sync.
      _ <- remoteDataStatusAppliedOpt
        .filter(_ => schedulerInfo.count == 1) // first run on particular connector startup
        .map(_.apply(httpClient, stsClient).recover {
          case NonFatal(ex) =>
            logger.error("Failed to load remote status of applied data", ex)
            null
        })
        .map(_.map { remoteStatusApplied =>
          if (remoteStatusApplied != null)
            reportDataConsistencyProblems(dataset_name, remoteStatus.hashes, remoteStatusApplied.hashes, 20)
        })
        .getOrElse(Future(()))
      updater = new Updater(connectorData.config, httpClient, stsClient, dataset_name, connectorData.onBatchSuccess)
      // Seeds the stream state with the target's current hashes so each record is compared with
      // what the target already holds.
      initialUpdatesState = UpdateInfo(remoteHashes = remoteStatus.hashes)
      // A source of None means nothing to sync, and the dataset result becomes None.
      updateInfo <- connectorData.source(remoteStatus.timestampInfo, schedulerInfo).flatMap(_.map { (sourceInfo, source) =>
        // Example: dataset "ds", source name "x" and double-check case "y" give "ds (x) [double
        // check case: y]".
        val fullName = s"$dataset_name${Option(sourceInfo.name).map(" (" + _ + ")").getOrElse("")}" +
            s"${Option(sourceInfo.doubleCheckCase).map(" [double check case: " + _ + "]").getOrElse("")}"
        // The stream yields a callback, which receives the final result, and a completion future,
        // via Keep.both below.
        val (sourceCallback, doneF) = source
          .via(maybeAnonymizer)
          .statefulMap(() => initialUpdatesState)({ (updateInfo, record) =>
            if (isValidationEnabled)
              validator.validateAndReport(dataset_name, record)
            if (isDiffing) {
              // A null value, meaning a deletion, gets a null hash. It is therefore Missing when
              // the key is absent remotely and Differs when the key is present.
              val hash: Array[Byte] =
                if (record.value == null) null
                else MessageDigest.getInstance("SHA-256").digest(record.value.getBytes("UTF-8"))
              // sourceHashes holds only keys already seen in this run, so a warning means the
              // source sent the key twice. The two warnings tell equal values from different ones.
              if (connectorData.report_duplicates) updateInfo.sourceHashes.get(record.key).foreach { previousHash =>
                if (Arrays.equals(previousHash, hash))
                  logger.warn(s"Duplicate identical record for key ${record.key}")
                else
                  logger.warn(s"Duplicate record for key ${record.key}")
              }
              val recordStatus: RecordStatus =
                updateInfo.remoteHashes.getOrElse(record.key, null) match {
                  case null                    => Missing
                  case remoteHash if Arrays.equals(remoteHash, hash) => Same
                  case _                       => Differs
                }
              // also update remote and source hashes to not update duplicate even if remote has old value
              if (recordStatus == Same) {
                // Remote hashes stay untouched because they already match. Only the skip count and
                // the source-side record of the key change.
                val newUpdateInfo = updateInfo.copy(
                  skippedCount = updateInfo.skippedCount + 1,
                  sourceHashes = updateInfo.sourceHashes + (record.key -> hash),
                  srcLastRecord = record,
                )
                (newUpdateInfo, ConnectorStreamElement(DataRecord, recordStatus, record, newUpdateInfo))
              } else {
                // Missing counts as an insert and Differs as an update. Storing the new hash
                // remotely makes a later identical duplicate classify as Same.
                val newUpdateInfo = updateInfo.copy(
                  insertedCount = updateInfo.insertedCount + (if (recordStatus == Missing) 1 else 0),
                  updatedCount = updateInfo.updatedCount + (if (recordStatus == Missing) 0 else 1),
                  remoteHashes = updateInfo.remoteHashes + (record.key -> hash),
                  sourceHashes = updateInfo.sourceHashes + (record.key -> hash),
                  srcLastRecord = record,
                )
                (newUpdateInfo, ConnectorStreamElement(DataRecord, recordStatus, record, newUpdateInfo))
              }
            } else {
              // Without diffing every record is forwarded as Missing. A null value counts as a
              // delete and any other value as an insert; hashes are maintained through the status
              // object's updatedHashes.
              val newUpdateInfo = updateInfo.copy(
                insertedCount = updateInfo.insertedCount + (if (record.value == null) 0 else 1),
                deletedCount = updateInfo.deletedCount + (if (record.value == null) 1 else 0),
                remoteHashes = remoteDataStatus.updatedHashes(updateInfo.remoteHashes, record.key, record.value),
                sourceHashes = remoteDataStatus.updatedHashes(updateInfo.sourceHashes, record.key, record.value),
                srcLastRecord = record,
              )
              (newUpdateInfo, ConnectorStreamElement(DataRecord, Missing, record, newUpdateInfo))
            }
          }, { updateInfo =>
            // When the source completes, one extra AfterDataRecords element carries the final
            // state so unpaired remote keys can be handled.
            Some(ConnectorStreamElement(AfterDataRecords, null, null, updateInfo))
          })
          .mapConcat {
            case el if el.event == DataRecord => List(el)
            // End-of-data produces nothing when not diffing or when timestamps are checked, so no
            // automatic deletes happen in those modes.
            case ConnectorStreamElement(AfterDataRecords, _, _, _) if !isDiffing || isCheckingTs => Nil
            case ConnectorStreamElement(AfterDataRecords, _, _, updateInfo) =>
              var newUpdateInfo = updateInfo
              // Unpaired keys are remote keys that this run's source never sent.
              val unpaired = remoteStatus.keysNotIn(updateInfo.sourceHashes.keySet)
              // When the key set is empty this falls through to the branches below and yields an
              // empty iterator.
              if (unpaired.nonEmpty && !connectorData.delete_unpaired_records) {
                logger.info(s"Automatic deletes disabled. Not deleted: ${unpaired.size}")
                Nil
              } else if (dataset_name == CfgDs) {
                Nil
              } else {
                // Each unpaired key becomes an Excess element whose null timestamp and value mark
                // a delete. The captured variable makes each element carry the cumulative delete
                // count and the remote hashes minus every key emitted so far.
                unpaired.iterator.map { unpairedKey =>
                  newUpdateInfo = newUpdateInfo.copy(
                    deletedCount = newUpdateInfo.deletedCount + 1,
                    remoteHashes = newUpdateInfo.remoteHashes - unpairedKey,
                  )
                  ConnectorStreamElement(DataRecord, Excess, Record(unpairedKey, null, null), newUpdateInfo)
                }
              }
            case el => sys.error(s"Unexpected element type: ${el.event}")
          }.alsoTo(Sink.fold(initialReportAt) { (reportAt, record) =>
            reportProgress(sourceInfo, fullName, reportAt, record.updateInfo)
          }).alsoTo(Flow[ConnectorStreamElement]
            .statefulMap(() => initialUpdatesState)({ (updateInfo, record) =>
              (record.updateInfo, record)
            }, { updateInfo =>
              finalInfoPromise.complete(Success(Some(updateInfo)))
              None
            }).recover { case ex: Throwable =>
              finalInfoPromise.complete(Failure(ex))
            }.to(Sink.ignore)
          ).filter(_.status != Same)
          .mapAsync(1) { element =>
            FileHandler.uploadAttachments(fileHandlerTools, dataset_name, element.record, connectorData.dry_run)
              .map(_ => element)
          }.keepAlive(http_conn_max_idle_timeout, () => BatchEndElement)
          .statefulMapConcat { () =>
            // group records in batches for bulk upsert
            // send each batch in separate http upsert request
            var inBatch = false
            var nextBatchTime = 0L
            streamRecord =>
              streamRecord match {
                case BatchEndElement =>
                  inBatch = false
                  List(BatchEndElement)
                case r =>
                  if (!inBatch) {
                    inBatch = true
                    nextBatchTime = System.currentTimeMillis + connectorData.batch_interval_ms
                    List(r)
                  } else if (nextBatchTime <= System.currentTimeMillis) {
                    inBatch = false
                    List(r, BatchEndElement)
                  } else {
                    List(r)
                  }
              }
          }.splitWhen(_ == BatchEndElement).filter(_ != BatchEndElement)
          .prefixAndTail(1)
          .mapAsync(1) {
            case (prefix, tail) if prefix.size > 0 =>
              // Set from the stream thread when the batch ends and read in the update callback.
              // Both sides lock on the batch's first element.
              var lastEl: ConnectorStreamElement = null
              // The batch is rebuilt with a trailing marker so the inner stage can record the last
              // element before completing.
              val subSource = Source(prefix)
                .concat(tail)
                .concat(Source(List(BatchEndElement)))
                .statefulMapConcat { () =>
                  // propagate last record
                  var last: ConnectorStreamElement = null
                  element =>
                    if (element == BatchEndElement) {
                      prefix.head.synchronized { lastEl = last }
                      Nil
                    } else {
                      last = element
                      List(element)
                    }
                }
                .map { element =>
                  val record = element.record
                  dataLogger.debug(dataMessage(record))
                  record
                }
              // The check uses the global datasource_type, not the dataset's own setting. Such
              // batches are only drained, and no remote status is stored.
              if (datasource_type == "jdbc_export" && dataset_name != CfgDs)
                subSource.runWith(Sink.ignore)
              else if (!connectorData.dry_run) {
                // The update future's result is unchanged by andThen, so a failed update still
                // fails the stream.
                updater.update(subSource)
                  .andThen {
                    case Success(_) =>
                      // store remote status only after successful update of dagr db
                      val last = prefix.head.synchronized(lastEl)
                      // Saves the last element's remote hashes and the last source record's key
                      // and timestamp, with position -1. The next run can then resume from there.
                      remoteStatus.setStatus(
                        last.updateInfo.remoteHashes,
                        Option(last.updateInfo.srcLastRecord)
                          .map(r => RemoteRecordTimestampInfo(r.key, -1, r.timestamp))
                      )
                    case Failure(ex) =>
                      // clear remote status stored in memory
                      if (updater.incompleteOrFailedUpdates) remoteDataStatus.clear()
                  }
              } else {
                // Dry run: the batch is consumed and logged but nothing is sent or stored.
                subSource.runWith(Sink.ignore)
              }
            case (_, tail) =>
              tail.runWith(Sink.ignore) // empty substream
          }.mergeSubstreams
          .recover {
            case ex: Throwable =>
              throw ex
          }.toMat(Sink.ignore)(Keep.both)
          .run()
        // Waits for the stream, then for the promised final info, tags it with the source name and
        // passes the outcome to the source callback.
        doneF.flatMap(_ => finalInfoFuture).map(_.map((sourceInfo.name, _)))
          .andThen { case result => sourceCallback(result) }
      }.getOrElse(Future.successful(None)))
    } yield
      updateInfo
  }

  /**
   * Logs the dataset outcome and reports it to Reporter and, if set, to the remote task. It then
   * returns the original future, so the success value or failure passes through unchanged.
   */
  private def report(dataset_name: String, resultF: Future[Option[(String, UpdateInfo)]]) = {
    // With no remote task details nothing is sent. The task kind is chosen by the global mode
    // flags.
    def reportRemoteTaskStatus(status: String, message: String) = remoteTaskDetailsOpt.map { rt =>
      if (isRemoteAnonymizer)
        remoteAnonymizerTask.setStatus(httpClient, stsClient, rt.taskKey, status, message)
      else if (isRemoteDataImport)
        remoteDataImportTask.setStatus(httpClient, stsClient, rt.taskKey, status, message)
      else Future.successful(())
    }.getOrElse(Future.successful(()))
    // Both futures are already running. This waits for both and swallows their failures so
    // reporting problems never replace the sync result.
    def completeAll(f1: Future[_], f2: Future[_]) = {
      val recovered1 = f1.recover { case _ => () }
      val recovered2 = f2.recover { case _ => () }
      recovered1.flatMap(_ => recovered2.map(_ => ()))
    }
    resultF transformWith {
      case Success(resultOpt) => resultOpt match {
        case Some((sourceName, result)) =>
          val connectorData = datasetNameToDataSource(dataset_name)
          val isDiffing = connectorData.syncType.doDiff
          val syncOrFake = connectorData.syncOrFake
          val fullName = s"$dataset_name${Option(sourceName).map(" (" + _ + ")").getOrElse("")}"
          val message =
            s"$syncOrFake done $fullName: ${result.render(isDiffing)} "+
            s"(ver. ${Connector.version})"
          logger.info(message)
          completeAll(reportRemoteTaskStatus("izpildīts", message), Reporter.reportSuccess(dataset_name, message))
            .transformWith(_ => resultF)
        case None =>
          val message = s"No new data to sync for $dataset_name"
          logger.debug(message)
          completeAll(reportRemoteTaskStatus("izpildīts", message), Reporter.reportSuccess(dataset_name, message))
            .transformWith(_ => resultF)
      }
      case Failure(ex) =>
        logger.error(ex.getMessage, ex)
        completeAll(reportRemoteTaskStatus("kļūda", ex.getMessage),
          Reporter.reportFailure(dataset_name, ex.getMessage, false))
          .transformWith(_ => resultF)
    }
  }

}

/**
 * Initialisation loads configuration, starts the actor system and builds all data sources. A
 * configuration problem throws here, before main can run anything.
 */
object Connector {

  /**
   * Message that the Quartz schedules deliver to the scheduling actors.
   */
  case object Tick

  /**
   * End-of-data and batch-end markers travel in the same stream as data records and are told apart
   * by this event.
   */
  sealed trait ConnectorStreamEvent
  case object DataRecord extends ConnectorStreamEvent
  case object AfterDataRecords extends ConnectorStreamEvent
  case object BatchEnd extends ConnectorStreamEvent
  /**
   * Same records are filtered out. Missing and Differs are sent, and Excess marks remote keys to
   * delete.
   */
  sealed trait RecordStatus
  final case object Same extends RecordStatus
  final case object Missing extends RecordStatus
  final case object Differs extends RecordStatus
  final case object Excess extends RecordStatus

  final case class ConnectorStreamElement(
    event: ConnectorStreamEvent,
    status: RecordStatus,
    record: Record,
    updateInfo: UpdateInfo,
  )

  /**
   * Shared marker with null fields. Stages detect it with == through case-class equality.
   */
  val BatchEndElement = ConnectorStreamElement(BatchEnd, null, null, null)

  private val dagrConnectorLoggerName = "dagr.connector"
  private val logger: Logger = LoggerFactory.getLogger(dagrConnectorLoggerName)

  /**
   * Read from version.txt on the classpath. A missing or blank file gives "?.?.?", and a found
   * version is logged once.
   */
  private val version = Try(
    scala.io.Source.fromResource("version.txt").mkString
  ).toOption.map(_.trim).filter(_ != "").map { v =>
    logger.info(s"DAGR connector version: $v")
    v
  }.getOrElse("?.?.?")

  private val mainConfig = com.typesafe.config.ConfigFactory.load()
  private val dataLogger = LoggerFactory.getLogger("dagr.data")

  private val progressLoggerName = "dagr.progress"
  // Called before the progress logger is obtained, with both logger names and the input-files
  // setting.
  DagrLogbackEvents.init(Set(dagrConnectorLoggerName, progressLoggerName), mainConfig.getString("input-files"))
  private val progress = LoggerFactory.getLogger(progressLoggerName)

  // Daemon threads, so that a start refused while this object is initialised (the checks and data sources below)
  // ends the program; main waits for the system's termination instead.
  implicit val system: ActorSystem =
    ActorSystem("connector", com.typesafe.config.ConfigFactory.parseString("pekko.daemonic = on").withFallback(mainConfig))
  implicit val ec: ExecutionContext = system.dispatcher
  // Closes the HTTP connection pools during coordinated shutdown, before the service-unbind phase
  // finishes.
  CoordinatedShutdown(system)
    .addTask(CoordinatedShutdown.PhaseBeforeServiceUnbind, "shutdown-pekko-http-connection-pools") { () =>
      Http().shutdownAllConnectionPools().map(_ => Done)
    }

  val progress_report_interval_ms = mainConfig.getDuration("progress_report_interval").toMillis
  /**
   * Returns the previous deadline plus the interval while that is still in the future. Otherwise
   * it restarts from now. Example with a 60000 ms interval: now 1234567 gives 1234000 + 60000 =
   * 1294000.
   */
  def nextReportAt(lastReportAt: Long = 0L) = {
    val now = System.currentTimeMillis
    val next = lastReportAt + progress_report_interval_ms
    if (next > now) next else {
      now / 1000 * 1000 + progress_report_interval_ms // next round interval
    }
  }

  /**
   * Accepts a string or a list. Example: "a, b c" splits on commas and whitespace into a, b and c,
   * with empty pieces dropped.
   */
  private val main_dataset_names: Seq[String] =
    if (mainConfig.getValue("dataset_names").valueType == ConfigValueType.STRING)
      mainConfig.getString("dataset_names").split("[\\s,]").toSeq.filter(_ != "")
    else
      import scala.jdk.CollectionConverters._
      mainConfig.getStringList("dataset_names").asScala.toList

  val datasource_type       = mainConfig.getString("datasource_type")

  val http_conn_max_idle_timeout = scala.concurrent.duration.Duration.fromNanos(
    mainConfig.getDuration("pekko.http.client.idle-timeout").toNanos
  ) - scala.concurrent.duration.Duration(100, MILLISECONDS) // subtract a little for safety

  val logToDagrPrintDebug =
    // False when the setting is absent.
    Option("pekko.quartz.schedules.logToDagr.printDebug").filter(mainConfig.hasPath).exists(mainConfig.getBoolean)

  val httpClient = new HttpClient
  val stsClient = new SecurityTokenServiceClient(mainConfig, "provider", httpClient)

  val infoToDagr = new InfoToDagr(mainConfig, httpClient, stsClient)
  val querease = new ConnectorQuerease(mainConfig)

  lazy val remoteAnonymizerTask = new RemoteAnonymizerTask(mainConfig)

  lazy val remoteDataImportTask = new RemoteDataImportTask(mainConfig)

  lazy val uploader = new Uploader(mainConfig, httpClient, stsClient)

  lazy val apiParvaldnieks = new ApiParvaldnieks(mainConfig, httpClient)
  lazy val csddSession = new CsddApi(mainConfig, httpClient)
  lazy val dbAccess = new DbAccess(mainConfig)

  /**
   * Wires the shared clients into the file-handling tools lazily, so they are created only when
   * attachments are handled.
   */
  lazy val fileHandlerTools: FileHandlerTools = new FileHandlerTools {
    override lazy val apiParvaldnieks = Connector.apiParvaldnieks
    override lazy val dbAccess        = Connector.dbAccess
    override lazy val httpClient      = Connector.httpClient
    override lazy val uploader        = Connector.uploader
  }

  if (main_dataset_names.isEmpty) {
    throw new RuntimeException("No dataset_names configured")
  }

  /**
   * Remote task modes take their dataset from the task, so the marker must be the only configured
   * name.
   */
  val isRemoteAnonymizer = main_dataset_names contains "[remote_anonymizer_task]"
  if (isRemoteAnonymizer && main_dataset_names.sizeIs > 1) {
    throw new RuntimeException("No other dataset names should be configured for remote anonymizer")
  }
  val isRemoteDataImport = main_dataset_names contains "[remote_data_import_task]"
  if (isRemoteDataImport && main_dataset_names.sizeIs > 1) {
    throw new RuntimeException("No other dataset names should be configured for remote data import")
  }

  val CfgDs = "connector_config"
  /**
   * The connector_config dataset, when enabled, is synced first, ahead of the configured datasets.
   */
  val all_dataset_names: Seq[String] =
    (if (mainConfig.getBoolean("report_status.connector_config")) Seq(CfgDs) else Nil) ++
      main_dataset_names

  /**
   * Builds one data source per dataset from its layered config.
   */
  private val mainDatasetNameToDataSource: Map[String, ConnectorData] = all_dataset_names.map { dataset_name =>
    val config = datasetConfig(mainConfig, dataset_name)
    // Example: "sandbox/x/y/z" gives view "y/z", and "a/b" gives "a".
    val view_name =
      if (dataset_name.startsWith("sandbox/")) dataset_name.split("/").drop(2).mkString("/")
      else dataset_name.split("/")(0)

    val datasource: ConnectorData =
      // The type is read from the dataset's layered config, so a dataset section can override the
      // global value. The config dataset matches first regardless of type, and an unknown type
      // throws.
      config.getString("datasource_type") match {
        case _ if dataset_name == CfgDs =>
          new DataFromConfig(config)
        case "urSpousalPropertyRelation" | "urForeignLe" | "urNpLe" | "urLe" | "urInsolvencyProceeding" | "urInsolvencyPractitioner" | "urCommercialPledge" | "urMassMedium" =>
          new DataFromUr(config, view_name, apiParvaldnieks)
        case "urAr" | "urPublicDocument" =>
          new DataFromUrWithFileUpload(config, querease, view_name, apiParvaldnieks, uploader)
        case "ckan_classifiers" =>
          new DataForCkanClassifiers(config, view_name, httpClient)
        case "random" =>
          new DataFromRandom(config, view_name)
        case "vdeavk" =>
          new DataFromVdeavk(config, view_name, apiParvaldnieks)
        case "virsis" =>
          // Only these two dataset names are accepted; any other throws MatchError.
          dataset_name match {
            case "data_access_control" =>
              new DataFromVirsis(config, querease, apiParvaldnieks, httpClient)
            case "virsis_dagr_dataset" =>
              new DataFromVirsisAttr(config, querease, apiParvaldnieks, httpClient)
          }
        case "data_import_task_file" =>
          new DataFromDagrDataImportFile(config, null, null, null, null, null)
        case "fpr_classifier" =>
          new DataFromFprClassifiers(config)
        case "csv" =>
          new DataFromCsv(config, querease, view_name)
        case "fpr" =>
          new DataFromFpr(config)
        case "vzd" =>
          new DataFromVzd(config, querease, view_name)
        case "xml" =>
          new DataFromXml(config, querease, view_name)
        case "csdd" =>
          new DataFromCsdd(config, stsClient, httpClient, csddSession, querease, view_name)
        case "dagr" =>
          new DataFromDagr(config, view_name, httpClient)
        case "jdbc" =>
          new DataFromJdbc(config, querease, view_name, dataset_name, dbAccess)
        case "json" =>
          new DataFromJson(config, querease, view_name)
        case "jdbc_export" =>
          new DataToJdbc(config, querease, dataset_name, dbAccess, httpClient)
        case x =>
          throw new RuntimeException(s"Unexpected datasource_type: $x")
      }
    (dataset_name, datasource)
  }.toMap

  private val yamlAnonymizerRulesLoader = new YamlAnonymizerRulesLoader(querease.yamlMetadata)
  /**
   * Returns an anonymising flow only for datasets that have rules in the YAML metadata.
   */
  private def fromConfigAnonymizerFactory(dataset_name: String) =
    yamlAnonymizerRulesLoader.nameToRules.get(dataset_name).map(
      DataAnonymizer.flow(mainConfig, querease, dataset_name, _)
    )

  val mainConnector = {
    new Connector(all_dataset_names, mainDatasetNameToDataSource, fromConfigAnonymizerFactory, None)
  }

  /**
   * Walks nested config objects named by the path parts and layers them so the deepest wins.
   * Example: "a/b" with objects a and a.b gives b over a over main. The walk stops at the first
   * missing or non-object part. Any part with non-word characters keeps only the main config.
   */
  private def datasetConfig(mainConfig: Config, dataset_name: String): Config = {
    val parts = dataset_name.split("/").filterNot(_.isEmpty)
    var chain = List(mainConfig)
    var current = mainConfig
    if (parts exists (!_.matches("\\w+"))) {
      // fall back to single config
    } else {
      var ok = true
      parts foreach { part =>
        if (ok) {
          if (current.hasPath(part) && current.getValue(part).valueType == ConfigValueType.OBJECT) {
            current = current.getConfig(part)
            chain ::= current
          } else ok = false
        }
      }
    }
    chain.tail.foldLeft(chain.head)((acc, fb) => acc.withFallback(fb))
  }

  /**
   * Chooses what one run syncs. In remote anonymiser mode it is the next anonymiser task, in
   * remote import mode the next import task, and otherwise the main connector. None means no
   * pending task.
   */
  private def getConnector: Future[Option[Connector]] =
    if (isRemoteAnonymizer)
      remoteAnonymizerTask.getNextTask(httpClient, stsClient).flatMap {
        case None => Future.successful(Option.empty[Connector])
        case Some(rt) =>
          Try {
            val dataset_names = Seq(rt.target_dataset)
            val datasetNameToDataSource: Map[String, ConnectorData] = Map(
              rt.target_dataset  -> new DataFromDagr(mainConfig, rt.source_dataset, httpClient)
            )
            // Example: "id, alt" makes id required and alt nullable. Every key after the first
            // counts as nullable.
            val keyFieldNames = rt.key_field_names.split(",\\s*").toSeq.map(_.trim).filter(_ != "")
            val nullableKeyFieldNames =
              if (keyFieldNames.isEmpty) Set.empty[String] else keyFieldNames.tail.toSet
            val rulesLoader = new YamlAnonymizerRulesLoader(YamlMd.fromString(rt.anonymizer_template))
            val filenameFieldPaths = Seq.empty
            // The running status is sent without awaiting its future before the connector is
            // returned.
            remoteAnonymizerTask.setStatus(httpClient, stsClient, rt.taskKey, "izpildē", "")
            new Connector(
              dataset_names,
              datasetNameToDataSource,
              dataset_name => rulesLoader.nameToRules.get(dataset_name).map(
                DataAnonymizer.flow(
                  dataset_name,
                  _,
                  new Renderer(mainConfig, keyFieldNames, nullableKeyFieldNames, filenameFieldPaths)
                )
              ),
              Option(rt)
            )
          } match {
            case Success(connector) => Future.successful(Option(connector))
            // A setup error is logged and reported as the task's error status, and the run yields
            // no connector.
            case Failure(NonFatal(ex)) =>
              logger.error("Failed to initialize connector for anonymizer", ex)
              remoteAnonymizerTask.setStatus(httpClient, stsClient, rt.taskKey, "kļūda", ex.getMessage)
                .map(_ => Option.empty[Connector])
            case Failure(ex) => throw ex
          }
      }
    else if (isRemoteDataImport) {
      for {
        remoteDataImportTaskOpt <- remoteDataImportTask.getNextTask(httpClient, stsClient)
        taskDetailsOpt <- remoteDataImportTaskOpt.map { rt =>
          remoteDataImportTask.getTaskDetails(httpClient, stsClient, rt)
        }.getOrElse(Future.successful(None)).recover {
          // A failure to fetch details marks the task as failed and turns the run into a no-op.
          case NonFatal(ex) =>
            logger.error("Failed to get task details for remote data import", ex)
            remoteDataImportTask.setStatus(
              httpClient, stsClient, remoteDataImportTaskOpt.get.taskKey, "kļūda", ex.getMessage)
            None
        }
        connectorOpt <- taskDetailsOpt.map { taskDetails =>
          try {
            val rt = remoteDataImportTaskOpt.get
            val dataset_names = Seq(rt.target_dataset)
            val querease = new DataImportTaskQuerease(taskDetails.structure)
            val customConnectorConfig = taskDetails.conf.toConfig
            // Task-specific settings take precedence, and the main config supplies everything
            // else.
            val taskConfig = customConnectorConfig withFallback mainConfig
            val datasetNameToDataSource: Map[String, ConnectorData] = Map(
              rt.target_dataset  -> new DataFromDagrDataImportFile(
                taskConfig,
                rt.target_dataset,
                querease,
                rt.uid,
                httpClient,
                stsClient
              )
            )
            val connector =
              new Connector(
                dataset_names,
                datasetNameToDataSource,
                _ => None,
                Option(rt),
                querease
              )
            // The connector is returned only after the running status has been set.
            remoteDataImportTask
              .setStatus(httpClient, stsClient, remoteDataImportTaskOpt.get.taskKey, "izpildē", "")
              .map(_ => Some(connector))
          } catch {
            case NonFatal(ex) =>
              logger.error("Failed to create connector for remote data import", ex)
              remoteDataImportTask.setStatus(
                httpClient, stsClient, remoteDataImportTaskOpt.get.taskKey, "kļūda", ex.getMessage).map(_ => None)
          }
        }.getOrElse(Future.successful(None))
      } yield
        connectorOpt
    } else
      Future.successful(Some(mainConnector))

  /**
   * Entry point. It logs the default charset and checks resource access. It then runs either
   * scheduled jobs or a single sync, and blocks until the actor system terminates.
   */
  def main(args: Array[String]): Unit = {

    println(s"\nThe default charset is: ${Charset.defaultCharset()}\n")

    ResourceAccessGuard.check(mainDatasetNameToDataSource, mainConfig)

    Option("pekko.quartz.schedules.logToDagr").filter(mainConfig.hasPath).foreach { confPath =>
      val scheduler = QuartzSchedulerExtension(system)
      scheduler.schedule("logToDagr", system.actorOf(Props(new Actor {
        // Guards against overlap: ticks that arrive while a log send is still pending are ignored.
        // The flag is reset on completion or on a synchronous exception.
        private var isRunning = false
        override def receive: Receive = {
          case MessageWithFireTime(Tick, _, _, _) => {
            if (synchronized {
              if (!isRunning) { isRunning = true; true } else false
            }) {
              try {
                infoToDagr.sendLog(logToDagrPrintDebug).onComplete { result =>
                  result.failed.foreach(_.printStackTrace())
                  synchronized { isRunning = false }
                }
              } catch {
                case e: Exception =>
                  e.printStackTrace()
                  synchronized { isRunning = false }
              }
            }}}})), MessageRequireFireTime(Tick))
    }

    Option("pekko.quartz.schedules.connector").filter(mainConfig.hasPath).map { confPath =>
      val scheduler = QuartzSchedulerExtension(system)
      scheduler.schedule("connector", system.actorOf(Props(new Actor {
        private var isRunning = false
        // Counts runs across ticks. previousRun takes the prior thisRun, and thisRun takes the
        // scheduled fire time, or now if none is given.
        private var schedulerInfo = SchedulerInfo(0, Instant.now, Instant.now)
        override def receive: Receive = {
          case MessageWithFireTime(Tick, _, scheduledFireTimeOpt, _) => {
            if (synchronized {
              if (!isRunning) { isRunning = true; true } else false
            }) {
              synchronized {
                schedulerInfo = SchedulerInfo(
                  schedulerInfo.count + 1,
                  schedulerInfo.thisRun,
                  scheduledFireTimeOpt.map(_.toInstant).getOrElse(Instant.now)
                )
              }
              // Ticks arriving during a run are dropped, and the flag is cleared whatever the
              // run's outcome.
              getConnector
                .flatMap(_.map(_.syncAndReportAll(schedulerInfo)).getOrElse(Future.successful(None)))
                .onComplete(_ => synchronized { isRunning = false })
            }}}})), MessageRequireFireTime(Tick))
      logger.info("Connector scheduled")
    }.getOrElse {
      // Without a schedule: one run with count 1, so the consistency check applies. An optional
      // log send follows, and then the actor system terminates, which releases main.
      getConnector
        .flatMap(_.map(_.syncAndReportAll(SchedulerInfo(1, Instant.now, Instant.now)))
          .getOrElse(Future.successful(None)))
        .onComplete { _ =>
          (if (mainConfig.hasPath("pekko.quartz.schedules.logToDagr"))
             infoToDagr.sendLog(logToDagrPrintDebug)
           else
             Future.successful(())
          ).onComplete(_ => system.terminate())
        }
    }
    // With schedules this blocks until the system is shut down externally.
    Await.ready(system.whenTerminated, scala.concurrent.duration.Duration.Inf)
  }
}

/**
 * Running counts and hash maps threaded through the stream. remoteHashes reflects the target after
 * the changes so far, and sourceHashes holds the keys seen in the source.
 */
final case class UpdateInfo(
  skippedCount: Long = 0,
  insertedCount: Long = 0,
  updatedCount: Long = 0,
  deletedCount: Long = 0,
  remoteHashes: Map[String, Array[Byte]] = Map.empty,
  sourceHashes: Map[String, Array[Byte]] = Map.empty,
  srcLastRecord: Record = null,
) {
  /**
   * plural(1, "insert") gives "1 insert", and both 0 and 2 take the plural, such as "2 inserts".
   */
  def plural(n: Long, v: String) = s"$n ${v}${if (n == 1) "" else "s"}"
  /**
   * Diffing example: "1 insert, 0 updates, 2 deletes, 5 skips". Without diffing only records and
   * deletes are shown, and a zero delete count is omitted, for example "3 records".
   */
  def render(isDiffing: Boolean): String = {
    if (isDiffing)
      List(
        insertedCount -> "insert",
        updatedCount -> "update",
        deletedCount -> "delete",
        skippedCount -> "skip",
      ).map { case (n, v) => plural(n, v) }.mkString(", ")
    else
      List(
        insertedCount -> "record",
        deletedCount -> "delete",
      ).filter {
        case (0L, "delete") => false
        case _ => true
      }.map { case (n, v) => plural(n, v) }.mkString(", ")
  }
}

/**
 * A null value marks a deletion, and timestamp may be null.
 */
final case class Record(key: String, timestamp: String, value: String, position: Long = 0L,
  attachments: Seq[Attachment]  = null) {
  /**
   * Builds a record without a timestamp.
   */
  def this(key: String, value: String) =
    this(key, null, value)
}

final case class Attachment(scheme: String, source: String, target:String, params: Seq[Any],
  trackingUri: String, fieldPath: Seq[String]
)

// sync types

sealed trait SyncType(
  val doDiff: Boolean,
  val checkTs: Boolean,
  applied: Boolean,
)
/**
 * doDiff turns on hash comparison and automatic deletes of unpaired keys. checkTs suppresses those
 * deletes even when diffing.
 */
case object SyncTypeDiffAll           extends SyncType(doDiff = true , checkTs =  false, applied = false)
case object SyncTypeDiffAllApplied    extends SyncType(doDiff = true , checkTs =  false, applied = true)
case object SyncTypeForwardAll        extends SyncType(doDiff = false, checkTs =  false, applied = false)
case object SyncTypeCheckHasValue     extends SyncType(doDiff = false, checkTs =  false, applied = false)
case object SyncTypeCheckTimestamps   extends SyncType(doDiff = false, checkTs =  true,  applied = false)
case object SyncTypeDiffAndTimestamps extends SyncType(doDiff = true,  checkTs =  true,  applied = false)

/**
 * A data source for one dataset. source yields None when there is nothing to sync. Its
 * materialised callback is invoked with the dataset's final result.
 */
trait ConnectorData {
  def config: Config
  def source(
    ts: Option[RemoteRecordTimestampInfo],
    schedulerInfo: SchedulerInfo,
  ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]]

  /**
   * Either flag makes the run a dry run. Both keys must exist in the config, or getBoolean throws.
   */
  val dry_run           = config.getBoolean("dry_run") || config.getBoolean("dry_run_full")
  val syncOrFake        = if (!dry_run) "Sync" else "Fake sync"
  val report_duplicates = config.getBoolean("report_duplicates")
  val delete_unpaired_records  = config.getBoolean("delete_unpaired_records")
  val target_data_validate_on_startup = config.getBoolean("target_server_data.validate_on_startup")

  /**
   * Defaults to 10 seconds when batch_interval is not configured.
   */
  val batch_interval_ms = Option("batch_interval").filter(config.hasPath).map(p =>
    config.getDuration(p).toMillis
  ).getOrElse(10.seconds.toMillis)

  def syncType: SyncType = SyncTypeDiffAll

  /**
   * Passed to the Updater. The default does nothing.
   */
  def onBatchSuccess(lastRecord: Record): Unit = {}
}

/**
 * count includes the current run, so 1 marks the first run since startup.
 */
case class SchedulerInfo(
  count: Int,
  previousRun: Instant,
  thisRun: Instant,
)

/**
 * A non-null doubleCheckCase adds a tag to the progress name and raises progress logging to
 * warning when records change.
 */
case class SourceInfo(
  name: String,
  doubleCheckCase: String = null,
)
