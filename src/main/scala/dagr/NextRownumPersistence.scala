package dagr

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.slf4j.Logger

/** Stores the row of a codes file where the next run goes on (CodesFromFile reads it back). */
class NextRownumPersistence(file: File, logger: Logger) {
  def saveNextReadPos(pos: Long): Unit = {
    Files.writeString(file.toPath, pos.toString, StandardCharsets.UTF_8)
    logger.info(s"Next run starts with row $pos of the codes file")
  }
}
