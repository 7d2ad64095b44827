/*
 * Holds one doRequest call's inputs; a null serviceName or sessionId is omitted.
 */
package dagr

case class CsddRequestData(
  serviceName: String,
  sessionId: String,
  params: Map[String, Any],
  extraReqData: Map[String, Any],
)
