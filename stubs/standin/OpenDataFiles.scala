// Placeholder, to be replaced by the stand-in for this server.
package standin

import java.nio.file.Path

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route

object OpenDataFiles {
  def route(dir: Path)(using system: ActorSystem): Route = reject
}
