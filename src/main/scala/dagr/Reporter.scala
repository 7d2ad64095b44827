/*
 * Tracks the sync outcome of each dataset in a shared map and decides when to email a summary of
 * it. A failure adds a counted problem message and error timestamps, and it mails at once when
 * forced, on a dataset's first record, or when the last mail is older than the throttle interval.
 * A success only records its stats, unless errors are pending to report; then it mails the full
 * history and resets the dataset's state. When the config flag is off, both paths do nothing and
 * return completed futures.
 */
package dagr

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.{Duration, Instant, ZoneId}

import com.typesafe.config.ConfigFactory

import scala.collection.immutable.VectorMap
import scala.collection.mutable
import scala.concurrent.Future

object Reporter {

  private val config = ConfigFactory.load()

  private val minInterval = Duration.ofMinutes(10)
  private val reportProblems = config.getBoolean("report_problems.by_email")
  private val configProblemsInterval = config.getDuration("report_problems.interval")
  private val reportProblemsTimezone = config.getString("report_problems.timezone")

  private val reportProblemsInterval =
    // Keeps the configured interval only if it is longer than ten minutes: 5 minutes becomes 10,
    // and 30 stays 30.
    Option(configProblemsInterval).filter(interval => interval.compareTo(minInterval) > 0).getOrElse(minInterval)

  val zoneId = ZoneId.of(reportProblemsTimezone)

  private val maxProblems = 25

  /**
   * successMessage stays null until a success is recorded; summary reads it only when
   * successTimestamp is set.
   */
  case class DatasetReportingStatus(problems: VectorMap[String, Long] = VectorMap.empty,
                                    firstErrorTimestamp: Option[Instant] = None,
                                    lastErrorTimestamp: Option[Instant] = None,
                                    errorsReported: Boolean = false,
                                    successMessage: String = null,
                                    successTimestamp: Option[Instant] = None,
                                    lastReport: Option[Instant] = None
                                   )

  /**
   * Read and written only inside synchronized blocks, so concurrent reports for the same dataset
   * don't lose updates.
   */
  private val statuses = mutable.Map.empty[String, DatasetReportingStatus]

  /**
   * Gives millisecond precision with the configured zone's offset, and a space instead of the ISO
   * 'T' separator.
   */
  private def format(dt: Instant) =
    dt.atZone(zoneId).toOffsetDateTime.truncatedTo(ChronoUnit.MILLIS)
      .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
      .replace("T", " ")

  def summary(status: DatasetReportingStatus): String = {
    // Builds up to three timestamped entries, drops the missing ones and sorts them by instant, so
    // the text reads in time order. The last-error entry is left out when it equals the first
    // error, meaning there was a single failure. Each problem with a count n above 1 gets a ×n
    // suffix.
    List(
      status.firstErrorTimestamp map { dt => dt -> (format(dt) + " - pirmā kļūda" + status.problems.map { case (m, n) => s"\n\n- [kļūda] ${m.trim}" + (if (n > 1) s" (×$n)" else "") }.mkString("")) },
      status.lastErrorTimestamp map { dt => dt -> (format(dt) + " - pēdējā kļūda") } filterNot { dt_msg => status.firstErrorTimestamp.exists(_ == dt_msg._1)},
      status.successTimestamp map { dt => dt -> (format(dt) + " - pēdējā veiksmīgā sinhronizācija" + s"\n- ${status.successMessage}") }
    )
      .filter(_.nonEmpty)
      .map(_.get)
      .sorted
      .map(_._2)
      .mkString("\n\n")
  }

  def reportSuccess(datasetName: String, stats: String): Future[Unit] = {
    if (reportProblems) {
      val now = Instant.now

      val reportableStatusOpt = synchronized {
        val old = statuses.get(datasetName)
        val template = old.getOrElse(DatasetReportingStatus())
        // Mail if errors were already mailed, or if unmailed problems exist and the last mail is
        // older than the interval.
        val shouldSend = template.errorsReported || ((template.problems.nonEmpty) && (template.lastReport.nonEmpty && template.lastReport.get.plus(reportProblemsInterval).isBefore(now)))

        val statsStatus = template.copy(successMessage = stats, successTimestamp = Some(now))

        val status =
          if (shouldSend)
            // After mailing, the state restarts with lastReport set to now, so a new failure
            // within the interval waits unless mustSendNow.
            DatasetReportingStatus().copy(successMessage = stats, successTimestamp = Some(now), lastReport = Some(now))
          else
            statsStatus

        statuses.put(datasetName, status)

        if (shouldSend)
          // The mail uses the pre-reset status, which still holds the problems being resolved.
          Some(statsStatus)
        else
          None
      }

      reportableStatusOpt.map { reportableStatus =>
        Connector.infoToDagr.sendMail(s"Datu kopas $datasetName sinhronizācija veiksmīga", summary(reportableStatus))
      } getOrElse Future.successful(())

    } else
      Future.successful(())
  }

  def reportProblem(datasetName: String, problem: String, mustSendNow: Boolean): Future[Unit] = reportFailure(datasetName, problem, mustSendNow)

  def reportFailure(datasetName: String, problem: String, mustSendNow: Boolean): Future[Unit] = {
    // Counts repeated problems; once the limit is reached, older ones are folded into a single catch-all entry
    def addProblem(problems: VectorMap[String, Long], problem: String) =
      if (problems.contains(problem))
        problems + (problem -> (problems(problem) + 1))
      else if (problems.size < maxProblems)
        problems + (problem -> 1L)
      else {
        (problems.take(maxProblems - 2) + ("(citas problēmas)" -> problems.drop(maxProblems - 2).map(_._2).sum)) + (problem -> 1L)
      }

    if (reportProblems) {
      val now = Instant.now

      val reportableStatusOpt = synchronized {
        val old = statuses.get(datasetName)
        // A dataset with no record mails at once; one that has never mailed, as after a success
        // only, also mails at once.
        val shouldSend = mustSendNow || old.isEmpty || old.exists(old => old.lastReport.isEmpty || old.lastReport.get.plus(reportProblemsInterval).isBefore(now))

        val template = old.getOrElse(DatasetReportingStatus())

        val newStatus = template.copy(
          problems = addProblem(template.problems, problem),
          firstErrorTimestamp = template.firstErrorTimestamp orElse Some(now),
          lastErrorTimestamp = Some(now),
          errorsReported = if (shouldSend) true else template.errorsReported,
          lastReport = if (shouldSend) Some(now) else template.lastReport
        )

        statuses.put(datasetName, newStatus)

        if (shouldSend)
          Some(newStatus)
        else
          None
      }

      reportableStatusOpt.map ( reportableStatus =>
        Connector.infoToDagr.sendMail(s"Datu kopas $datasetName sinhronizācijas kļūda", summary(reportableStatus))
      ) getOrElse Future.successful(())

    } else
      Future.successful(())
  }
}
