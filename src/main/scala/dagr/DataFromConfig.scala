/*
 * Builds one record that describes a connector's configuration and serves it as a single-element
 * stream. customizedConfigAsMap compares the config with the reference defaults. cfgRecord masks
 * sensitive-looking keys, reads an optional metadata file and renders everything through Renderer.
 * The class wraps that record in an already-completed Future holding a one-element Source.
 */
package dagr

import org.apache.pekko.stream.scaladsl._
import com.typesafe.config._
import scala.collection.immutable.TreeMap
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

object DataFromConfig {
  val keyFieldNames = Seq("connector_id")

  def customizedConfigAsMap(config: Config): Map[String, Any] = {
    val referenceConf = ConfigFactory.defaultReference
    // pick those keys where the value differs from defaults:
    config
      .entrySet()
      .asScala
      .map(entry => entry.getKey() -> entry.getValue().unwrapped())
      .filter { case (k, v) =>
        // The schedule expression key is always kept, even when it equals its default.
        k == "pekko.quartz.schedules.connector.expression" || !referenceConf.hasPath(k) || referenceConf
          .getValue(k)
          .unwrapped() != v
      }
      .toMap ++
      // add missing defaults with value 'null':
      referenceConf
        .entrySet()
        .asScala
        .map(entry => entry.getKey() -> entry.getValue().unwrapped())
        .filter { case (k, _) => !config.hasPath(k) }
        .map { case (k, _) => k -> null }
        .toMap
  }

  val hideValuesFor = Seq("username", "password", "secret", "key")

  def cfgRecord(config: Config): Record = {
    // not real data - just produce config as a record
    val renderer = new Renderer(config, keyFieldNames, Set(), Nil)
    val connector_id = config.getString("provider.client_id")
    val mdFileName = config.getString("metadata_file")
    // An empty metadata_file skips reading; an unreadable file makes .get throw.
    val mdFileBody = if (mdFileName == "") "" else
      Using(scala.io.Source.fromFile(mdFileName)){ s =>
        s.getLines().mkString("\n")
      }.get
    renderer.renderKeyAndValue(Map("connector_id" -> connector_id,
      "conf" -> (TreeMap[String, Any]() ++ customizedConfigAsMap(config).map { case (k, v) =>
        // Masking matches substrings, so "provider.client_secret" becomes "***". The TreeMap sorts
        // the keys.
        if (hideValuesFor.exists(k.contains(_))) k -> "***" else k -> v }),
      "metadata" -> mdFileBody))
  }
}

/** make a stream of connector config records */
class DataFromConfig(override val config: Config)
                    (implicit system: org.apache.pekko.actor.ActorSystem, ec: ExecutionContext)
  extends ConnectorData {

  /** the graph to produce config-records */
  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo)
  : Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    Future.successful{
      Some(
        (SourceInfo("config"),
          Source.single(DataFromConfig.cfgRecord(config))
            .mapMaterializedValue(_ => (_: Try[_]) => ()))
      )
    }
  }
}
