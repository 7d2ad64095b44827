// Stand-in for borer's `borer-compat-pekko` module (io.bullet.borer.compat.pekkoHttp), which the registries this build
// uses do not serve: the JSON stream unmarshaller and the JSON entity unmarshaller for any borer Decoder.
package io.bullet.borer.compat

import io.bullet.borer.{Decoder, Json}
import org.apache.pekko.NotUsed
import org.apache.pekko.http.scaladsl.common.EntityStreamingSupport
import org.apache.pekko.http.scaladsl.model.HttpEntity
import org.apache.pekko.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshaller}
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString

import scala.annotation.targetName

object pekkoHttp {

  private def decodeJson[T](bytes: ByteString)(implicit decoder: Decoder[T]): T =
    Json.decode(bytes.toArray).to[T].value

  /**
   * A JSON array, or JSON values one after another, into a stream of elements, each decoded with its
   * Decoder. The support's framing splits the elements and fails the stream on one over its size limit.
   */
  def borerStreamUnmarshaller[T](support: EntityStreamingSupport)(using
      decoder: Decoder[T]): FromEntityUnmarshaller[Source[T, NotUsed]] =
    Unmarshaller.strict[HttpEntity, Source[T, NotUsed]] { entity =>
      entity.dataBytes.via(support.framingDecoder).map(decodeJson[T](_)).mapMaterializedValue(_ => NotUsed)
    }

  /** The same, with the streaming support given implicitly. */
  @targetName("borerStreamUnmarshallerImplicit")
  def borerStreamUnmarshaller[T](implicit support: EntityStreamingSupport,
      decoder: Decoder[T]): FromEntityUnmarshaller[Source[T, NotUsed]] =
    borerStreamUnmarshaller[T](support)(using decoder)

  /** The whole entity as one JSON value, decoded with its Decoder. */
  implicit def borerJsonUnmarshaller[T](implicit decoder: Decoder[T]): FromEntityUnmarshaller[T] =
    Unmarshaller.byteStringUnmarshaller.map(decodeJson[T](_))
}
