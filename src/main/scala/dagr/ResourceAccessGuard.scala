/*
 * Checks at startup that configured resources can be reached. Each check yields a future of a
 * success flag and a message. `check` gathers them, prints the messages of failed checks, and then
 * either stops the JVM or returns a failed future.
 */
package dagr

import java.sql.DriverManager

import com.typesafe.config.Config
import org.apache.pekko.stream.Materializer

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

object ResourceAccessGuard {

  def dbGuard(datasetNameToDataSource: Map[String, ConnectorData], config: Config)(implicit executor: ExecutionContext): Future[(Boolean, String)] = {

    // Only the first entry whose value's runtime class is dagr.DataFromJdbc triggers a check, and
    // the URL always comes from config, not from that entry. With no such entry, the check passes
    // as skipped.
    datasetNameToDataSource.filter(_._2.getClass.getName.equals("dagr.DataFromJdbc")).headOption.map { dataset =>

      var conn: java.sql.Connection = null

      try {
        val jdbcUrl = config.getString("jdbc.data.jdbcUrl")
        // An absent key yields null, which is passed straight to DriverManager.
        val user: String = Option("jdbc.data.username").filter(config.hasPath(_)).map(config.getString(_)).orNull
        val pwd: String = Option("jdbc.data.password").filter(config.hasPath(_)).map(config.getString(_)).orNull

        println(s"jdbcUrl: ${jdbcUrl}, user: ${user}, psw length: ${Option(pwd).map(_.length).getOrElse(0)}")

        conn = DriverManager.getConnection(jdbcUrl, user, pwd)

        // The validity probe runs before `finally` closes the connection, so each wrapped future
        // holds only a constant.
        if (conn.isValid(1)) Future { (true, "DB connection available") }
        else Future { (false, "DB connection not available") }

      } catch {
        // A missing URL or a failed connection becomes a false result rather than a failed future.
        case NonFatal(e) => {
          Future {
            (false, s"DB check failed with error: ${e.getMessage}")
          }
        }
      } finally {
        if (conn != null) conn.close()
      }
    }.getOrElse {
      Future {
        (true, "DB check skipped")
      }
    }

  }

  def check(datasetNameToDataSource: Map[String, ConnectorData], config: Config)(implicit executor: ExecutionContext, materializer: Materializer): Future[Unit] = {

    val checkDb = config.getBoolean("resource-access-guard.check-db")
    val exitOnError = config.getBoolean("resource-access-guard.exit-on-error")

    val resourceAccessCheck =
      Future.sequence(
        Seq(
          if (checkDb) dbGuard(datasetNameToDataSource, config) else Future { (true, "DB check skipped, configuration disabled") }
        )
      )

    resourceAccessCheck.flatMap(resourceAccessCheck => {
      // If every check reports true, the result is a successful unit.
      if (resourceAccessCheck.isEmpty || resourceAccessCheck.forall(_._1)) Future.successful(())
      else {
        resourceAccessCheck.filter(!_._1).foreach(err => println("\n" + err._2 + "\n"))

        // With exit-on-error set, the JVM stops with status 1 and the failed future is never
        // returned.
        if (exitOnError)
          System.exit(1)

        Future.failed(new RuntimeException("Failed on resourceAccessCheck"))
      }
    })
  }
}
