package dagr

import java.util.UUID

import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.coding.{Coder, Coders}
import org.apache.pekko.http.scaladsl.model.headers.{HttpEncodings, Location}
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Flow, Sink, Source}
import org.slf4j.LoggerFactory

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ ExecutionContext, Future }
import scala.util.control.NonFatal
import scala.util.{ Failure, Success, Try }

/** A class that provides methods for performing HTTP requests and handling HTTP responses.
 *  @param system  The Pekko actor system.
 *  @param ec      An execution context.
 */
class HttpClient(implicit system: ActorSystem, ec: ExecutionContext) {
  private val logger = LoggerFactory.getLogger("dagr.http")

  /**
   * The pool is chosen per request from its absolute URI. The Unit context is unused because each
   * stream carries a single request.
   */
  protected val httpFlow: Flow[(HttpRequest, Unit), (Try[HttpResponse], Unit), NotUsed] =
    Http(system).superPool[Unit]()

  /**
   * Performs an HTTP request to the remote service with automatic handling of redirects and HTTP errors. Redirects (301)
   * and other redirect responses (302, 303) with a valid "Location" header field will cause the
   * request to be resend to the location mentioned in the Location field. A maximum of 20 redirects are followed by default.
   * Any other response status than 200, 201, 204 or 206 will cause a ClientException to be thrown (see below).
   *
   * Exceptions thrown by this method carry the HTTP status code if a response was received. Otherwise
   * (e.g. for client-side error conditions such as socket errors, timeouts etc.) exceptions are generated without an
   * HTTP status code.
   *
   * @param req The HTTP request to perform.
   * @param maxRedirects The maximum number of redirects that are followed before a failure is returned (could be set to 0)
   * @param uuid An identifier used to correlate the log messages of this request.
   * @param debugUriOpt If supplied, this text is logged instead of the request URI.
   * @return A future holding the HTTP response.
   *
   * @throws ClientException The HTTP status code, the content returned by the server
   *         (such as an error description in JSON format), the HTTP request that caused the exception.
   */
  def doRequest(req: HttpRequest, maxRedirects: Int = 20, uuid: UUID = UUID.randomUUID, debugUriOpt: Option[String] = None): Future[HttpResponse] = {

    val request = req.withHeaders(req.headers)

    logger.debug(s"[$uuid] HTTP ${request.method.value} ${debugUriOpt.getOrElse(request.uri)}")

    // Perform HTTP request.
    Source.single(request -> ()).via(httpFlow).runWith(Sink.head).recover {
      // Failures of the stream itself are turned into a Failure, so they reach the same handler as
      // connection errors reported by the pool.
      case NonFatal(ex) => (Failure(ex), ()) // unify exception handling thru Try class
    }.flatMap {
      case (Failure(error), _) => // exceptions are re-thrown
        val errClass = Option(error).map(_.getClass.getName).orNull
        // Falls back to toString when getMessage is null or blank. It is "" only when error is
        // null.
        val errMsg = Option(error).flatMap(e=>Option(e.getMessage).filter(_.trim.nonEmpty)).getOrElse(
          Option(error).map(_.toString).getOrElse(""))
        logger.debug(s"[$uuid] error occurred, class $errClass, message: $errMsg")
        throw requestFailed(if (errMsg.nonEmpty) errMsg else error.getClass.getSimpleName, error, status = null, content = null, request)
      case (Success(response), _) =>
        logger.debug(s"[$uuid] HTTP ${response.status.intValue}")
        onSuccessHttpResponse(request, response, maxRedirects, req.headers)
    }
  }

  def onSuccessHttpResponse(request: HttpRequest, response: HttpResponse, maxRedirects: Int, originReqHeaders: Seq[HttpHeader]): Future[HttpResponse] = {
    val location = response.header[Location]
    response.status.intValue match {
      case 200 | 201 | 204 | 206 =>
        Future.successful(response)
      case 301 | 302 | 303 if location.isDefined =>
        // The redirect is sent as a new default HttpRequest, so it is always a GET without a body,
        // whatever the original method.
        // A relative location is resolved against the URI of the request that was redirected.
        val uri = location.get.uri.resolvedAgainst(request.uri)
        // ensure response body is read (and thus the underlying connection freed)
        response.discardEntityBytes()(Materializer.matFromSystem)
        // and perform redirect
        if (maxRedirects > 0) {
          // only the headers of the original request are sent to the redirected location,
          // credentials and cookies only if that location has the same scheme, host and port
          doRequest(HttpRequest(uri = uri, headers = redirectHeaders(request.uri, uri, originReqHeaders)), maxRedirects - 1).recover {
            // requestFailed keeps the status of a ClientException cause. A failed redirect chain
            // therefore reports the status of the failing response, not this 30x.
            case NonFatal(e) =>
              val msg = Option(e.getMessage).filter(_.trim().nonEmpty).getOrElse(e.getClass.getSimpleName)
              throw requestFailed(msg, e, response.status, content = null, request)
          }
        } else {
          // maxRedirects 0 fails on the first redirect response. The default of 20 follows 20
          // redirects and fails on the 21st, with its target URI as content.
          throw requestFailed("Too many http redirects", cause = null, response.status, uri.toString, request)
        }
      case _ =>
        // A body that cannot be read gives empty content, so the status error is still thrown.
        Unmarshal(decodeResponse(response).entity).to[String].recover {
          case NonFatal(e1) =>
            logger.error(s"Failed to unmarshal response for unexpected status ${response.status.intValue}", e1)
            ""
        }.flatMap { content =>
          // For a 404 the first line is "404 Not Found", followed by the default reason text and
          // the body.
          val exceptionMessage = s"${response.status.value}\n${response.status.defaultMessage}\n$content"
          throw requestFailed(exceptionMessage, cause = null, response.status, content, request)
        }
    }
  }

  private def redirectHeaders(from: Uri, to: Uri, headers: Seq[HttpHeader]): Seq[HttpHeader] = {
    val target = to.resolvedAgainst(from)
    val sameOrigin = target.scheme.equalsIgnoreCase(from.scheme) &&
      target.authority.host.address.equalsIgnoreCase(from.authority.host.address) &&
      target.effectivePort == from.effectivePort
    if (sameOrigin) headers
    else headers.filterNot(h => h.is("authorization") || h.is("proxy-authorization") || h.is("cookie"))
  }

  private def decodeResponse(response: HttpResponse): HttpResponse = {
    import HttpEncodings._
    // Any other encoding is passed on without decoding.
    val coder: Coder = response.encoding match {
      case `gzip` => Coders.Gzip
      case `deflate` => Coders.Deflate
      case _ => Coders.NoCoding
    }
    coder.decodeMessage(response)
  }

  private def requestFailed(message: String, cause: Throwable, status: StatusCode, content: String, request: HttpRequest): Nothing = {
    // A blank message is replaced by the cause's text, or by "unknown error" when there is no
    // cause.
    val effectiveMessage = if (message == null || message.trim.isEmpty) Option(cause).map(_.toString).getOrElse("unknown error") else message

    val verboseMessage = request match {
      // A null request does not match the type pattern and falls to the default case.
      case r: HttpRequest => s"Request ${Option(r.method).map(_.value).orNull} ${r.uri} failed: $effectiveMessage"
      case _ => effectiveMessage
    }

    val causeStatus = cause match {
      case ce: ClientException => ce.status
      case _ => status
    }

    // log the JSON request body (with sensitive values replaced), or the raw body if it can't be decoded
    if (request != null && request.entity.isStrict && request.entity != HttpEntity.Empty && request.entity.contentType == ContentTypes.`application/json`) {
      // toStrict completes asynchronously, so this log line may appear after the exception has
      // been thrown.
      request.entity.toStrict(1.second)(Materializer.matFromSystem).onComplete {
        case Success(strict) =>
          Try {
            val jsonM = JsonAnyValueDecoder.decodeToMap(strict.data)
            logger.debug(DataParserUtils.toJsonString(
              sanitizedQueryData(jsonM)))
          }.toOption.getOrElse(logger.debug(strict.data.utf8String))
        case _ =>
      }
    }

    throw new ClientException(verboseMessage, cause = cause, status = causeStatus, responseContent = content, request = request)
  }

  /** Replaces sensitive values of a query with a constant.
   */
  def sanitizedQueryData(q: Map[String, Any]): Map[String, Any] = q.map {
    // Keys are matched exactly and case-sensitively.
    case (k, v) => k match {
      case "SessionID" => (k, "???")
      case "parole" => (k, "???")
      case _ =>
        v match {
          // The type arguments are erased, so any Map value is descended into. Values of other
          // types, such as lists of maps, are kept as they are.
          case mv: Map[String, Any] => (k, sanitizedQueryData(mv))
          case _ => (k, v)
        }

    }
  }

}
