package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import org.apache.pekko.actor.ActorSystem

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** Starts the stand-in servers in this JVM and runs the connector as its own program in a forked JVM. */
object TestSupport {
  given system: ActorSystem = ActorSystem("test-standins")

  /** A fresh data folder for the stand-ins, and the port they listen on. */
  def withStandIns[T](body: (Path, Int) => T): T = {
    val dir = Files.createTempDirectory("standin")
    val binding = Await.result(standin.StandInServers.start(0, dir), 30.seconds)
    try body(dir, binding.localAddress.getPort)
    finally Await.result(binding.unbind(), 30.seconds)
  }

  def write(path: Path, text: String): Path = {
    Files.createDirectories(path.getParent)
    Files.write(path, text.getBytes(UTF_8))
  }

  /** Settings every run needs, pointing at the stand-ins on `port`; `more` is appended and wins. */
  def conf(port: Int, inputFiles: Path, more: String): String =
    s"""target_server_uri = "http://localhost:$port/target"
       |sts.uri = "http://localhost:$port/sts/token"
       |input-files = "$inputFiles"
       |provider { client_id = "dagr-test", client_secret = "secret" }
       |$more
       |""".stripMargin

  /** Runs `dagr.Connector` with the given settings; gives its exit code and output. */
  def runConnector(confText: String, timeoutSec: Int = 90): (Int, String) = {
    val confFile = Files.createTempFile("connector", ".conf")
    Files.write(confFile, confText.getBytes(UTF_8))
    val out = Files.createTempFile("connector", ".out")
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString
    val cp = Option(System.getProperty("surefire.test.class.path")).getOrElse(System.getProperty("java.class.path"))
    val p = new ProcessBuilder(java, "-cp", cp, s"-Dconfig.file=$confFile", "dagr.Connector")
      .redirectErrorStream(true).redirectOutput(out.toFile).start()
    if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) { p.destroyForcibly(); p.waitFor() }
    (p.exitValue, new String(Files.readAllBytes(out), UTF_8))
  }
}
