/*
 * Supplies JDBC connections for the settings under jdbc.data. When jdbc.use_connection_pool is
 * true they come from a Hikari pool built from that subtree on first use; otherwise each call
 * opens a new connection through DriverManager.
 */
package dagr

import java.sql.*
import com.typesafe.config.Config
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource

import scala.concurrent.duration.MILLISECONDS
import scala.jdk.CollectionConverters.*

class DbAccess(config: Config) {

  private val jdbcUrl = config.getString("jdbc.data.jdbcUrl")
  private val useCp = config.getBoolean("jdbc.use_connection_pool")

  /**
   * A missing key leaves the credential null rather than failing the config lookup.
   */
  private val user = Option("jdbc.data.username").filter(config.hasPath).map(config.getString).orNull
  private val pwd = Option("jdbc.data.password").filter(config.hasPath).map(config.getString).orNull

  private def createConnectionPool(config: Config) = {
    // System properties serve only as defaults for lookups here; the loop copies in every entry of
    // the jdbc.data subtree.
    val props = new java.util.Properties(System.getProperties)
    config.entrySet().asScala.foreach { e =>
      val key = e.getKey
      // Hikari takes these as milliseconds, so "30s" is written as "30000". Driver properties
      // (dataSource.*) are handed on as they are.
      if (!key.startsWith("dataSource.") && (key.toLowerCase.contains("time") || key == "leakDetectionThreshold"))
      // convert values of *time* keys to numbers
        props.setProperty(key, String.valueOf(config.getDuration(key, MILLISECONDS)))
      else
        props.setProperty(key, config.getString(key))
    }
    new HikariDataSource(new HikariConfig(props))
  }

  lazy val cp: javax.sql.DataSource =
    // The pool is built only when first read, which getConnection does only with useCp set. An
    // error is printed and rethrown, and a lazy val whose initializer throws runs again on the
    // next access.
    try createConnectionPool(config.getConfig("jdbc.data"))
    catch {
      case e: Throwable =>
        e.printStackTrace()
        throw e
    }

  def getConnection: Connection =
    if (useCp) cp.getConnection
    else DriverManager.getConnection(jdbcUrl, user, pwd)

}
