/*
 * Produces an endless synthetic stream of records for a view with a single key field, code,
 * described by metadata built in memory. From the start and then every batch_interval, it emits
 * batch_size records with random codes from 0 to max_key. Each code is zero-padded to the width of
 * max_key and rendered as key and value. The completion callback does nothing.
 */
package dagr

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.concurrent.duration.FiniteDuration
import scala.util.Random
import scala.util.Try

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import org.mojoz.querease.Querease
import org.mojoz.metadata.in.YamlMd

import com.typesafe.config.Config

class DataFromRandom(override val config: Config,
  view_name: String) extends ConnectorData {
  private val dfrMaxKey = config.getInt("random.max_key")
  private val dfrBatchSize = config.getInt("random.batch_size")
  /**
   * Source.tick needs a Scala FiniteDuration, so the Java Duration from config is converted
   * through nanoseconds.
   */
  private val dfrBatchInterval: FiniteDuration = {
    val d = config.getDuration("random.batch_interval")
    Duration.fromNanos(d.toNanos)
  }

  val qe = new Querease {
    override lazy val yamlMetadata =
      YamlMd.fromString(
        List(
          s"name: $view_name",
          "table:",
          "key: code",
          "fields: [code]").mkString("\n")
      )
  }

  val renderer = new Renderer(config, qe, view_name)
  val random = new Random
  /**
   * Padding width, for example 3 when max_key is 999.
   */
  val dfrMaxKeyLength = dfrMaxKey.toString.length
  implicit val ec: ExecutionContext = ExecutionContext.global

  override def source(
    ts: Option[RemoteRecordTimestampInfo],
    schedulerInfo: SchedulerInfo,
  ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = Future {
    Some(
      SourceInfo(null),
      Source
        .tick(Duration.Zero, dfrBatchInterval, NotUsed)
        .mapConcat { _ =>
          (1 to dfrBatchSize)
            .map { _ =>
              // zero-padded to the length of the largest key
              val code = random.nextInt(dfrMaxKey + 1).toString
                .reverse.padTo(dfrMaxKeyLength, '0').reverse
              renderer.renderKeyAndValue(Map("code" -> code))
            }
        }
        .mapMaterializedValue(_ => (_: Try[_]) => ())
    )
  }
}
