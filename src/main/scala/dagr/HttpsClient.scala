/*
 * Builds PMLP's HTTP client, whose connection pool uses a TLS context made from an optional client
 * key store and an optional trust store, both set under `remote.pmlp.ssl`. Both stores are loaded
 * once, when the object is built, and together they decide the context. With neither file set, the
 * pool is the plain super pool.
 */
package dagr

import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import com.typesafe.config.Config
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.{ConnectionContext, Http}
import org.apache.pekko.http.scaladsl.model.{HttpRequest, HttpResponse}
import org.apache.pekko.stream.scaladsl.Flow

import scala.concurrent.ExecutionContext
import scala.util.{Try, Using}

/**
 * PMLP's HTTP client: HttpClient whose HTTPS connections present the client key store
 * (`remote.pmlp.ssl.key-store`) and trust the trust store (`remote.pmlp.ssl.trust-store`) when these
 * are set; otherwise the same as HttpClient.
 */
class HttpsClient(config: Config, system: ActorSystem, ec: ExecutionContext) extends HttpClient()(system, ec) {
  /**
   * A missing setting and an empty string both count as unset, so an empty file path turns its
   * store off.
   */
  private def setting(name: String): Option[String] =
    Option(s"remote.pmlp.ssl.$name").filter(config.hasPath).map(config.getString).filter(_.nonEmpty)

  /**
   * None when the file setting is unset. Otherwise the password defaults to an empty one and the
   * type to the JVM default, and the stream is closed after loading. An unreadable file or a wrong
   * password throws from the constructor.
   */
  private def loadKeyStore(fileSetting: String, passwordSetting: String, typeSetting: String): Option[(KeyStore, Array[Char])] =
    setting(fileSetting).map { file =>
      val password = setting(passwordSetting).getOrElse("").toCharArray
      val keyStore = KeyStore.getInstance(setting(typeSetting).getOrElse(KeyStore.getDefaultType))
      Using.resource(new FileInputStream(file))(keyStore.load(_, password))
      (keyStore, password)
    }

  private val sslContextOpt: Option[SSLContext] = {
    val keyStoreOpt = loadKeyStore("key-store", "key-store-password", "key-store-type")
    val trustStoreOpt = loadKeyStore("trust-store", "trust-store-password", "trust-store-type")
    if (keyStoreOpt.isEmpty && trustStoreOpt.isEmpty) None
    else {
      // With only one store set, the other side stays null, and SSLContext.init then takes the
      // provider's default managers for it.
      val keyManagers = keyStoreOpt.map { case (ks, password) =>
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
        kmf.init(ks, password)
        kmf.getKeyManagers
      }.orNull
      val trustManagers = trustStoreOpt.map { case (ts, _) =>
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
        tmf.init(ts)
        tmf.getTrustManagers
      }.orNull
      val sslContext = SSLContext.getInstance("TLS")
      // A null SecureRandom leaves the choice of random source to the provider.
      sslContext.init(keyManagers, trustManagers, null)
      Some(sslContext)
    }
  }

  override protected val httpFlow: Flow[(HttpRequest, Unit), (Try[HttpResponse], Unit), NotUsed] =
    sslContextOpt
      .map(sslContext => Http(system).superPool[Unit](connectionContext = ConnectionContext.httpsClient(sslContext)))
      .getOrElse(Http(system).superPool[Unit]())
}
