package dagr

import org.apache.pekko.http.scaladsl.model.{HttpRequest, StatusCode}

/** An exception representing client-side errors, such as connection (socket or DNS) errors, timeouts,
 *  and non-2XX HTTP responses.
 *
 *  @param status  The  HTTP status code, if received from the server. Otherwise null.
 *  @param responseContent The string content (usually a JSON string in the case of Web service calls)
 *                 received from the remote API as the HTTP message body.
 *                 It may carry useful error data on the server-side failure reason
 *  @param request The HTTP request that triggered the exception.
 *  @param message Details on the exception condition.
 */
class ClientException(message: String, cause: Throwable, val status: StatusCode,
                      val responseContent: String, val request: HttpRequest) extends Exception(message, cause) {
}

object ClientException {
  def apply(status: StatusCode, message: String, responseContent: String, request: HttpRequest): ClientException =
    new ClientException(message, null, status, responseContent, request)
  def apply(status: StatusCode, message: String, request: HttpRequest): ClientException =
    new ClientException(message, null, status, null, request)
  /**
   * Leaves status, responseContent and request null. Used for failures where no response was
   * received.
   */
  def apply(message: String, cause: Throwable): ClientException =
    new ClientException(message, cause, null, null, null)
  /**
   * The message comes from the cause, so it is null when the cause has no message.
   */
  def apply(cause: Throwable): ClientException =
    this.apply(cause.getMessage,cause)
  /**
   * Carries no cause, status, content or request.
   */
  def apply(message: String): ClientException =
    this.apply(message, null)
}
