/*
 * Collects logback ERROR and WARN events, plus INFO events from logger names chosen in init, as
 * one-line JSON strings tagged with the dataset active at the event's timestamp. Events are held
 * in an in-memory cache. When a directory is configured, the cache is spilled to sequence-numbered
 * temp files on overflow and on each getData call. A consumer calls getData and then clean on each
 * package it handled, which deletes the file or drops those events from the cache. DatasetHistory
 * keeps the timestamped dataset names that add looks up.
 */
package dagr

import java.io._
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.{AtomicLong, AtomicReference}

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.Level
import spray.json.JsString

import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

object DagrLogbackEvents {

  case class LogToDagrPackage(events: Seq[String], fileOpt: Option[File])

  val infoToDagrLoggerName = "dagr.problemUpdater"
  private val classNamesForInfoLevelLogging = new AtomicReference[Set[String]](Set())
  private val inputFilesDirOpt = new AtomicReference[Option[File]](None)
  private val events = new CopyOnWriteArrayList[String]()
  private val maxEventsCacheSize = 500
  private val onCacheOverflowMoveItemsToFile = true
  private val fileSeq = new AtomicLong(0)

  /**
   * Quotes and escapes through spray-json, but emits the bare literal null so a missing dataset
   * still yields valid JSON.
   */
  private def jsStr(s: String): String = if (s == null) "null" else JsString(s).compactPrint
  private def logMsgToJsObjStr(dataset: String, ts: Long, clazz: String, lvl: String, msg: String) =
    // Logger and level are inlined unescaped, unlike dataset and msg; e.g. dataset null, ts 5
    // gives {"dataset":null,"ts":5,...}.
    s"""{"dataset":${jsStr(dataset)},"ts":$ts,"logger":"$clazz","level":"$lvl","msg":${jsStr(msg)}}"""

  /**
   * An empty set keeps the earlier INFO filter, and a non-directory path keeps the earlier
   * directory and only prints a warning.
   */
  def init(logClassNames: Set[String], dir: String): Unit = {
    if(logClassNames.nonEmpty) classNamesForInfoLevelLogging.set(logClassNames)
    Try{new File(dir)}.toOption.foreach{ f =>
      if(f.isDirectory) inputFilesDirOpt.set(Some(f))
      else println(s"\nBrīdinājums. Konfigurācijas 'input-files' vērtība '$dir' nav mape!!! Atstājot konfigurāciju kā ir, var tikt daļēji traucēta žurnālfailu ierakstu nodošanas funkcionalitāte uz DAGR\n")// scalastyle:ignore  line.size.limit
    }
  }

  def add(e: ILoggingEvent): Unit = {
    val dataset = DatasetHistory.getDataset(e.getTimeStamp)
    val event = logMsgToJsObjStr(dataset, e.getTimeStamp, e.getLoggerName, e.getLevel.levelStr, e.getFormattedMessage)
    // Events from the updater logger itself are skipped at every level.
    if(e.getLoggerName != infoToDagrLoggerName) {
      //collect errors or warnings or info from selected className-s
      e.getLevel match {
        case Level.ERROR =>
          addToCache(event)
        case Level.WARN  =>
          addToCache(event)
        case Level.INFO if classNamesForInfoLevelLogging.get().contains(e.getLoggerName) =>
          addToCache(event)
        case _           =>
      }
    }
  }

  /**
   * Synchronized with getData so an append and a spill never interleave.
   */
  def addToCache(event: String,
                 maxSize: Int = maxEventsCacheSize,
                 moveToFile: Boolean = onCacheOverflowMoveItemsToFile): Unit = synchronized {
    events.add(event)
    if (events.size > maxSize) {
      //limit momery cache items count

      if (moveToFile && inputFilesDirOpt.get.nonEmpty) {
        //move all events to tmp file
        println(s"reached max allowed event's cache size $maxSize, moving cached events to tmp file")
        // The whole cache, including the new event, goes into one file; with maxSize 500 the 501st
        // event writes 501 lines.
        storeEventsToTmpFile(events.asScala.toSeq)

      } else {
        // Without a directory the oldest entries are dropped until size equals maxSize, so at 501
        // exactly one is removed.
        while (events.size > maxSize) {
          //discard first/oldest log event
          events.remove(0)
          println(s"reached max allowed event's cache size ${events.size()+1}/$maxSize, the oldest events will be discarded")
        }
      }
    }
  }

  private def storeEventsToTmpFile(items: Seq[String]): Unit = {
    try {
      val seq = fileSeq.getAndIncrement()
      // The 20-digit zero-padded sequence makes name order equal creation order, which
      // getEventsToDagrFiles sorts by.
      val tmpFile = File.createTempFile(f"events-to-dagr-$seq%020d-", ".tmp", inputFilesDirOpt.get.get)
      val writer = new FileWriter(tmpFile)
      try {
        writer.write(items.mkString("\n"))
        // The cache is cleared only after the write; on any failure the events stay cached and
        // spilling stops because the directory is unset.
        clean(LogToDagrPackage(items, None))
      } finally {
        writer.close()
      }
    } catch {
      case e: Throwable =>
        e.printStackTrace()
        println("error while moving cached events to file! Further usage of storing events into tmp files disabled till connector restart")
        inputFilesDirOpt.set(None)
    }
  }

  def getEventsToDagrFiles(): Seq[File] =
    inputFilesDirOpt.get.map(_.listFiles().toSeq
      .filter(f => f.getName match {
        // createTempFile appends its own random part after the trailing hyphen, which the suffix
        // pattern absorbs.
        case s"events-to-dagr-$seqNo-$suffix.tmp" => true
        case other                                => false
      })
      .sortBy(_.getName)
    ).getOrElse(Seq())

  // Synchronized with addToCache, so one snapshot of the cache is moved to a file only once.
  def getData(): Seq[LogToDagrPackage] = synchronized {
    val items = events.asScala.toSeq
    if (onCacheOverflowMoveItemsToFile && inputFilesDirOpt.get.nonEmpty) {
      //move all cached events to file
      if (items.nonEmpty)
        storeEventsToTmpFile(items)

      //process file event data
      getEventsToDagrFiles().map { f =>
        // Each file becomes one package of its lines; .get rethrows read failures to the caller.
        val eventsFromFile = Using(Source.fromFile(f))(_.getLines().toSeq).get
        LogToDagrPackage(eventsFromFile, Some(f))
      }
    } else {
      //keep process cached data
      if(items.isEmpty) List()
      else List(LogToDagrPackage(items, None))
    }
  }

  /**
   * For an in-memory package this removes every cached string equal to any packaged one,
   * duplicates included, while events added after getData remain.
   */
  def clean(p: LogToDagrPackage): Unit = {
    p.fileOpt.map{
      case file if file.exists() =>
        println(s"delete file ${file.getName}")
        // check again, the file may have been deleted meanwhile
        if (file.exists) file.delete() //scalastyle:ignore if.brace
      case _ => // already deleted
    }.getOrElse {
      if (p.events.nonEmpty) {
        println(s"cleaning events cache")
        events.removeIf(e => p.events.contains(e))
      }
    }
  }

}

object DatasetHistory {
  /** Historical list of dataset names. Item: (<from epoch millis>, <item>) */
  private var history = Vector.empty[(Long, String)]

  private val retentionMillis = 2 * 60 * 1000L

  def setDataset(dataset: String): Unit = {
    val now = System.currentTimeMillis()
    synchronized {
      history = history :+ (now, dataset)
      // Remove old data, but always leave at least one item
      while (history.length >= 2 && history(1)._1 <= now - retentionMillis) {
        history = history.tail
      }
    }
  }

  /** Returns dataset that was active at given timestamp. */
  def getDataset(timestamp: Long): String = {
    // The vector is immutable, so only reading the reference needs the lock.
    val h = synchronized {history}
    if (h.isEmpty) null
    else if (timestamp < h(0)._1) null
    else {
      var i = h.length - 1
      // Finds the last entry starting at or before timestamp; with (100,a),(200,b), 150 gives a,
      // and 50 gave null above.
      while (i > 0 && h(i)._1 > timestamp) i -= 1
      h(i)._2
    }
  }
}
