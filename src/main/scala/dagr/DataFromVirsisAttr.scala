package dagr

import scala.collection.immutable.VectorMap
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.Source
import org.mojoz.querease.Querease

import com.typesafe.config.Config

import scala.util.Try

import DataFromVirsis._

/**
 * The target datasets named in VIRSIS permissions: on the same permissions fetch as
 * DataFromVirsis, one record per distinct `dagrRigths` tree name, rendered through the view
 * `virsis_dagr_dataset` as `{"name": <dataset name>}`. Every permission counts, whatever its
 * validity dates or quota.
 */
class DataFromVirsisAttr(
  config: Config,
  querease: Querease,
  apiParvaldnieks: ApiParvaldnieks,
  client: HttpClient,
)(
  implicit system: ActorSystem, ec: ExecutionContext,
) extends DataFromVirsis(config, querease, apiParvaldnieks, client) {

  private val datasetRenderer = new Renderer(config, querease, "virsis_dagr_dataset")

  /** Gives a record per dataset named in the permission, instead of its access control records. */
  override def toAccessControlRecord(permission: virsis_permission): Seq[Record] =
    Option(permission.permission).flatMap(p => Option(p.dagrRigths)).getOrElse(Nil)
      .filter(_ != null)
      .map(_.tree)
      .filter(tree => tree != null && tree.name != null)
      .map(tree => datasetRenderer.renderKeyAndValue(VectorMap("name" -> tree.name)))

  override def source(
    ts: Option[RemoteRecordTimestampInfo],
    schedulerInfo: SchedulerInfo,
  ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] =
    super.source(ts, schedulerInfo).map(_.map { case (sourceInfo, source) =>
      // A dataset named by several permissions gives one record, at its first mention.
      (sourceInfo, source.statefulMapConcat { () =>
        var seenKeys = Set.empty[String]
        record =>
          if (seenKeys.contains(record.key)) Nil
          else {
            seenKeys += record.key
            List(record)
          }
      })
    })
}
