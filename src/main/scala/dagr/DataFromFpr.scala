package dagr

import java.nio.file.{FileSystems, Path}
import java.util.concurrent.atomic.AtomicReference

import com.typesafe.config.Config
import org.apache.pekko.stream.scaladsl.Source
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Person register data: person events from PMLP monitoring flags, or all person events for the
 * codes of `codes-to-refresh.txt` in input-files, fetched by personEventsFlow and analyzed by
 * DataFromFprAnalyzer into `<personCode>/<field>` records.
 */
class DataFromFpr(override val config: Config) extends ConnectorData {
  implicit val ec: ExecutionContext = ExecutionContext.global
  private val logger: Logger = LoggerFactory.getLogger("dagr.fpr")

  override def syncType: SyncType = SyncTypeCheckHasValue

  private val workingDir: String = config.getString("input-files")
  private def codesFile: Path = FileSystems.getDefault.getPath(workingDir, "codes-to-refresh.txt")
  private def nextRowFile: Path = codesFile.resolveSibling(codesFile.getFileName.toString + ".next-row")
  lazy private val positionPersister: NextRownumPersistence = new NextRownumPersistence(nextRowFile.toFile, logger)

  private val maxRowsFromFile: Long =
    Option("remote.pmlp.max-rows-from-file").filter(config.hasPath).map(config.getLong).getOrElse(Long.MaxValue)

  /**
   * Set by CodesFromFile when a block ended before the end of the file: the next run then reads
   * monitoring flags, and the run after it the next block.
   */
  private val yieldedFlag = new AtomicReference[Boolean](false)

  /**
   * Volatile because the source call writes it and batch callbacks read it on other threads.
   */
  @volatile private var savingFilePositions = false

  /**
   * A codes file asks all person events but -28, whose request takes non-registered person ids, and
   * 68, whose request is 67's.
   */
  private val codesFileEventCodes: Seq[Int] = PMLP.allPersonEventRequestCodes.filterNot(Set(-28, 68))

  /**
   * A null value (no value now) is sent only for a key the target has a value for, as the status
   * of the dataset being synced tells.
   */
  private def keepRecord: Record => Boolean = {
    val statusOpt = Option(DatasetHistory.getDataset(System.currentTimeMillis))
      .flatMap(Connector.mainConnector.datasetNameToRemoteDataStatus.get)
    record => record.value != null || statusOpt.forall(_.hasValue(record.key))
  }

  // The savepoint is the smallest row still waiting, so a failed run resumes the block there.
  override def onBatchSuccess(lastRecord: Record): Unit =
    if (savingFilePositions) positionPersister.saveNextReadPos(lastRecord.position)

  private def sourceFromCodesFile: Option[(SourceInfo, Source[Record, Try[_] => Unit])] =
    CodesFromFile.source(logger, codesFile, nextRowFile, positionPersister, maxRowsFromFile, yieldedFlag)
      .map { case (sourceInfo, codes) =>
        sourceInfo -> codes
          .mapConcat(record => codesFileEventCodes.map(eventCode => (eventCode, record.key, record.position)))
          .via(PMLP.personEventsFlow(DataFromFprAnalyzer.analyze, advanceSavepoints = true))
      }

  private def sourceFromMonitoring: Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    // After a failed monitoring request the flags are asked again from the last confirmed one.
    val since =
      if (PMLP.monitoringOrUnknownRequestFailed) Option(PMLP.lastSuccessfulMonitoringStartTime).map(_.toString)
      else None
    PMLP.doAsyncRequest(PMLP.monitoringFlagsRequest(since)).map { case (monitoringMessage, confirm) =>
      Some((
        SourceInfo(s"monitoringa izmaiņas${since.map(" kopš " + _).getOrElse("")}"),
        PMLP.personEventsSourceFromMonitoringMessage(monitoringMessage)
          .via(PMLP.personEventsFlow(DataFromFprAnalyzer.analyze, advanceSavepoints = false))
          .mapMaterializedValue(_ => (result: Try[_]) => result match {
            // Confirmed only when all its records are synced; otherwise the next run gets it again.
            // Waited for, so that a one-shot run does not end before the confirmation is sent.
            case Success(_) =>
              Try(Await.result(confirm(result), 1.minute)).failed.foreach(ex => logger.error("Failed to confirm monitoring response", ex))
            case Failure(ex) =>
              logger.error("Failed to sync person events, monitoring response not confirmed", ex)
          })
      ))
    }
  }

  override def source(
    ts: Option[RemoteRecordTimestampInfo],
    schedulerInfo: SchedulerInfo
  ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    val keep = keepRecord
    val fromFile = if (yieldedFlag.getAndSet(false)) None else sourceFromCodesFile
    savingFilePositions = fromFile.nonEmpty
    (if (fromFile.nonEmpty) Future.successful(fromFile) else sourceFromMonitoring)
      .map(_.map { case (sourceInfo, source) => (sourceInfo, source.filter(keep)) })
  }
}
