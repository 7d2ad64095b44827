// Stand-in for the servers the connector talks to (target server with its token service, API manager, CSDD,
// PMLP, CKAN and open-data files): one program on one localhost port, each server under its own path prefix,
// each serving what a user puts in its sub-folder of the data folder. Not the real services.
package standin

import java.nio.file.{Path, Paths}

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.Directives._

import scala.concurrent.Future

object StandInServers {
  def start(port: Int, dataDir: Path)(using system: ActorSystem): Future[Http.ServerBinding] = {
    // Each route is built once: the directives below would otherwise build it again for every request.
    val target = TargetServer.route(dataDir.resolve("target"))
    val token = TargetServer.tokenRoute
    val api = ApiManager.route(dataDir.resolve("api"))
    val csdd = Csdd.route(dataDir.resolve("csdd"))
    val pmlp = Pmlp.route(dataDir.resolve("pmlp"))
    val files = OpenDataFiles.route(dataDir.resolve("files"))
    Http().newServerAt("localhost", port).bind(
      pathPrefix("target")(target) ~ pathPrefix("sts")(token) ~ pathPrefix("api")(api) ~
      pathPrefix("csdd")(csdd) ~ pathPrefix("pmlp")(pmlp) ~ pathPrefix("files")(files)
    )
  }

  def main(args: Array[String]): Unit = {
    given system: ActorSystem = ActorSystem("standin")
    val port = args.headOption.map(_.toInt).getOrElse(8090)
    val dir = Paths.get(args.drop(1).headOption.getOrElse("standin-data")).toAbsolutePath
    start(port, dir).foreach(b => println(s"Stand-in servers at http://localhost:${b.localAddress.getPort}, data in $dir"))(system.dispatcher)
  }
}
