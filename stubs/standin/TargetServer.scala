// Placeholder, to be replaced by the stand-in for the target server and its token service.
package standin

import java.nio.file.Path

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route

object TargetServer {
  def route(dir: Path)(using system: ActorSystem): Route = reject
  def tokenRoute: Route = reject
}
