/*
 * Logback appender that passes each logging event it receives to DagrLogbackEvents, but only while
 * started.
 */
package dagr

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase

class DagrLogbackAppender extends AppenderBase[ILoggingEvent] {
  override protected def append(event: ILoggingEvent): Unit = {
    if (isStarted) {
      DagrLogbackEvents.add(event)
    }
  }
}
