package dagr

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.HttpResponse
import org.apache.pekko.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshal, Unmarshaller}
import org.apache.pekko.util.ByteString
import spray.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/** Unmarshallers of JSON answers, whatever content type they are sent with. */
object HttpResponseParser {

  implicit val toJsObjectUnmarshaller: FromEntityUnmarshaller[JsObject] =
    Unmarshaller.byteStringUnmarshaller.map(bytes => JsonParser(bytes.toArray).asJsObject)

  implicit val toJsArrayUnmarshaller: FromEntityUnmarshaller[JsArray] =
    Unmarshaller.byteStringUnmarshaller.map { bytes =>
      JsonParser(bytes.toArray) match {
        case array: JsArray => array
        case other => deserializationError(s"JSON array expected, got ${other.getClass.getSimpleName}")
      }
    }

  /** The raw bytes, kept for logging, and the JSON object they hold. */
  implicit val toByteStringAndMapUnmarshaller: FromEntityUnmarshaller[(ByteString, Map[String, Any])] =
    Unmarshaller.byteStringUnmarshaller.map(bytes => (bytes, JsonAnyValueDecoder.decodeToMap[Map[String, Any]](bytes)))

  /** The answer of `requestUrl` as raw bytes and the JSON object they hold; a failure names the URL. */
  def unmarshallData(requestUrl: String, response: HttpResponse)(implicit system: ActorSystem, ec: ExecutionContext): Future[(ByteString, Map[String, Any])] =
    Unmarshal(response.entity).to[(ByteString, Map[String, Any])]
      .recover { case NonFatal(ex) =>
        throw new RuntimeException(s"Failed to parse the answer of $requestUrl: ${ex.getMessage}", ex)
      }
}
