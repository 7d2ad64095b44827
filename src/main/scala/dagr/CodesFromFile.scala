/*
 * Reads a newline-delimited data file in blocks of at most maxRowsFromFile rows and turns each
 * non-blank line into a Record, resuming from a row number kept in a side file. source returns
 * None if the data file is missing. Otherwise its stream yields a completion callback that the
 * caller must invoke with the stream's outcome, which either archives the file or saves where the
 * next block starts.
 */
package dagr

import org.apache.pekko.stream.scaladsl.{FileIO, Framing, Source}
import org.apache.pekko.util.ByteString
import org.slf4j.Logger

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.concurrent.atomic.AtomicReference
import scala.util.{Failure, Success, Try}

object CodesFromFile {
  /**
   * The target is deleted first because Files.move without options fails if it exists.
   */
  def moveFile(from: Path, to: Path, fromFileExists: Boolean = false): Unit = {
    if (fromFileExists || from.toFile.exists) {
      if (to.toFile.exists) {
        Files.delete(to)
      }
      Files.move(from, to)
    }
  }

  def source(
      logger: Logger,
      fData: Path,
      fNextRow: Path,
      positionPersister: NextRownumPersistence,
      maxRowsFromFile: Long = Long.MaxValue,
      yieldedFlag: AtomicReference[Boolean] = null
  ): Option[(SourceInfo, Source[Record, Try[_] => Unit])] = {
    if (!fData.toFile.exists) {
      None
    } else {
      // For example, a saved 250 with maxRowsFromFile 100 gives endWithRow 349.
      val startWithRow =
        if (fNextRow.toFile.exists) {
          Files.readString(fNextRow, StandardCharsets.UTF_8).trim.toLong
        } else 0L

      // last row of the block of maxRowsFromFile rows that contains startWithRow
      val endWithRow = startWithRow - startWithRow % maxRowsFromFile + maxRowsFromFile - 1L

      logger.info(s"About to load changes for codes in file $fData starting with row $startWithRow")

      @volatile var yielded = false
      // Row numbers come from zipWithIndex before blank lines are dropped, so blanks still count.
      // Any row past endWithRow sets yielded.
      def includeRow(rownum: Long): Boolean = rownum match {
        case rownum if rownum < startWithRow =>
          false

        case rownum if rownum > endWithRow =>
          yielded = true
          false

        case _ => true
      }

      Some(
        (SourceInfo(s"ielādes bloks no datnes rindas $startWithRow"),
          FileIO.fromPath(fData)
            .via(Framing.delimiter(CodesFromFile.newlineDelimiter, 1024, allowTruncation = true))
            .map(_.utf8String)
            .zipWithIndex
            .filterNot { case (row, _) => row.trim == "" }
            .filter { case (_, rownum) => includeRow(rownum) }
            .map { case (row, rownum) =>
              // A limit of 3 keeps later separators inside value, and missing fields stay null.
              row.trim.split("[,; \\t]+", 3) match {
                case Array(key)            => Record(key, null, null, rownum)
                case Array(key, timestamp) => Record(key, timestamp, null, rownum)
                case Array(key, timestamp, value) => Record(key, timestamp, value, rownum)
              }
            }
            .mapMaterializedValue { _ => {
              // Without yielding, the whole file was read, so it becomes .done and the position
              // file is removed.
              case Success(_) =>
                if (!yielded) {
                  val doneFile = fData.resolveSibling(fData.getFileName.toString + ".done")
                  CodesFromFile.moveFile(fData, doneFile)
                  fNextRow.toFile.delete()
                  ()
                } else {
                  positionPersister.saveNextReadPos(endWithRow + 1)
                  if (yieldedFlag != null) {
                    yieldedFlag.set(true)
                  }
                }

              // Only logs, leaving the saved position unchanged.
              case Failure(e) =>
                logger.error(s"Failed to process input file $fData", e)
            }}
        )
      )
    }
  }

  private val newlineDelimiter = ByteString("\n")
}
