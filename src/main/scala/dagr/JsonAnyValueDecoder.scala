/*
 * Decodes JSON or CBOR bytes held in a Pekko ByteString into untyped Scala values through borer.
 * anyValueDecoder inspects each data item and turns it into a plain value, recursing into arrays,
 * which become Lists, and into maps, which toMapDecoder fills entry by entry from a
 * caller-supplied empty map. The public entry points install that map factory as a given, so every
 * nesting level builds the same map type M.
 */
package dagr

import io.bullet.borer.*
import io.bullet.borer.compat.pekko
import org.apache.pekko.util.ByteString

import scala.annotation.tailrec
import scala.reflect.ClassTag

object JsonAnyValueDecoder {

  given anyValueDecoder[M <: Map[String, Any]: ClassTag](using
                                                         mapZero: () => M): Decoder[Any] = {
    r =>
      // The recursive given lets forArray[Any] decode each element with this same decoder, so
      // nesting of any depth works.
      given decoder: Decoder[Any] = anyValueDecoder[M]
      r.dataItem() match {
        // JSON null and CBOR undefined both become a Scala null.
        case DataItem.Null =>
          r.readNull()
          null
        case DataItem.Undefined =>
          r.readUndefined()
          null
        case DataItem.Boolean =>
          Decoder.forBoolean.read(r)
        case DataItem.Int =>
          Decoder.forInt.read(r)
        case DataItem.Long =>
          Decoder.forLong.read(r)
        // Integers beyond Long range become java.math.BigInteger, and number strings become
        // java.math.BigDecimal.
        case DataItem.OverLong =>
          Decoder._forJBigInteger.read(r)
        case DataItem.Float16 =>
          Decoder.forFloat.read(r)
        case DataItem.Float =>
          Decoder.forFloat.read(r)
        case DataItem.Double =>
          Decoder.forDouble.read(r)
        case DataItem.NumberString =>
          Decoder._forJBigDecimal.read(r)
        case DataItem.String =>
          Decoder.forString.read(r)
        case DataItem.Chars =>
          Decoder.forString.read(r)
        case DataItem.Text =>
          Decoder.forString.read(r)
        case DataItem.TextStart =>
          Decoder.forString.read(r)
        case DataItem.Bytes =>
          Decoder.forByteArrayDefault.read(r)
        case DataItem.BytesStart =>
          Decoder.forByteArrayDefault.read(r)
        case DataItem.ArrayHeader =>
          // forArray yields an Array[Any], which toSeq turns into an immutable List.
          toSeq[Any](Decoder.forArray[Any].read(r))
        case DataItem.ArrayStart =>
          toSeq[Any](Decoder.forArray[Any].read(r))
        case DataItem.MapHeader =>
          toMapDecoder[M].read(r)
        case DataItem.MapStart =>
          toMapDecoder[M].read(r)
        case DataItem.SimpleValue =>
          r.readSimpleValue()
      }
  }

  private def toSeq[T](array: Any): Seq[T] = array.asInstanceOf[Array[T]].toList

  /**
   * Definite-length maps are read by count and indefinite ones until the break marker; each starts
   * from a fresh mapZero() value.
   */
  def toMapDecoder[M <: Map[String, Any]: ClassTag](using mapZero: () => M): Decoder[M] = { r =>
    if (r.hasMapHeader) {
      val size = r.readMapHeader()
      // The header size is a Long, so counts above Int.MaxValue raise an overflow error instead of
      // being truncated by toInt.
      if (size <= Int.MaxValue)
        readSized(r, mapZero, size.toInt, mapZero())
      else
        r.overflow(s"Cannot deserialize Map with size $size (> Int.MaxValue)")
    } else if (r.hasMapStart) {
      r.readMapStart()
      readUntilBreak(r, mapZero, mapZero())
    } else r.unexpectedDataItem(expected = "Map")
  }

  def reader(
      data: ByteString,
      decodeFrom: Target
  ): InputReader[? <: Reader.Config] =
    decodeFrom match {
      case Cbor => Cbor.reader(data)(using pekko.ByteStringProvider)
      case Json =>
        // Default JSON config except for the cap on the absolute number exponent.
        Json.reader(
            data,
            Json.DecodingConfig
              .default
              .copy(
                  maxNumberAbsExponent = 308
              )
        )(using pekko.ByteStringProvider)
    }

  /**
   * By default maps start from an empty immutable Map, cast to M.
   */
  def decode[M <: Map[String, Any]: ClassTag](
      data: ByteString,
      decodeFrom: Target = Json,
      mapZero: () => M = () => Map.empty.asInstanceOf[M]
  ): Any = {
    given (() => M) = mapZero
    given Decoder[Any] = anyValueDecoder[M]
    val decoder = summon[Decoder[Any]]
    decoder.read(reader(data, decodeFrom))
  }

  def decodeToSeq[M <: Map[String, Any]: ClassTag](
      data: ByteString,
      decodeFrom: Target = Json,
      mapZero: () => M = () => Map.empty.asInstanceOf[M]
  ): Seq[Any] = {
    given (() => M) = mapZero
    given Decoder[Any] = anyValueDecoder[M]
    // Borer's array decoder reads each element with the given Any decoder; input that is not an
    // array fails.
    val decoder = summon[Decoder[Array[Any]]]
    toSeq[Any](decoder.read(reader(data, decodeFrom)))
  }

  def decodeToMap[M <: Map[String, Any]: ClassTag](
      data: ByteString,
      decodeFrom: Target = Json,
      mapZero: () => M = () => Map.empty.asInstanceOf[M]
  ): M = {
    given (() => M) = mapZero
    val decoder = toMapDecoder[M]
    decoder.read(reader(data, decodeFrom))
  }

  def decodeToSeqOfMaps[M <: Map[String, Any]: ClassTag](
      data: ByteString,
      decodeFrom: Target = Json,
      mapZero: () => M = () => Map.empty.asInstanceOf[M]
  ): Seq[M] = {
    given (() => M) = mapZero
    given Decoder[M] = toMapDecoder[M]
    val decoder = Decoder.forArray[M]
    toSeq[M](decoder.read(reader(data, decodeFrom)))
  }

  private def updateEntry[M <: Map[String, Any]: ClassTag](
      r: InputReader[? <: Reader.Config],
      mapZero: () => M,
      map: M
  ): M = {
    given (() => M) = mapZero
    // Keys must be strings; readString fails on any other key type.
    val key = r.readString()
    given decoder: Decoder[Any] = anyValueDecoder[M]
    // Indefinite maps and arrays are matched directly; all other items, sized ones included, go
    // through the full decoder.
    val m = r.dataItem() match {
      case DataItem.MapStart =>
        map.updated(key, toMapDecoder[M].read(r))
      case DataItem.ArrayStart =>
        map.updated(key, toSeq(Decoder.forArray[Any].read(r)))
      case _ =>
        map.updated(key, decoder.read(r))
    }
    // updated returns Map[String, Any], so the result is cast back to M.
    m.asInstanceOf[M]
  }

  @tailrec
  private def readSized[M <: Map[String, Any]: ClassTag](
      r: Reader,
      mapZero: () => M,
      remaining: Int,
      map: M
  ): M =
    // Counts down once per entry: a size of 2 gives two updateEntry calls, then returns the map;
    // size 0 returns it unchanged.
    if (remaining > 0)
      readSized(
          r,
          mapZero,
          remaining - 1,
          updateEntry(r, mapZero, map)
      )
    else map

  @tailrec
  private def readUntilBreak[M <: Map[String, Any]: ClassTag](
      r: Reader,
      mapZero: () => M,
      map: M
  ): M =
    // tryReadBreak consumes the break when present, so an empty indefinite map returns the
    // starting map.
    if (!r.tryReadBreak())
      readUntilBreak(
          r,
          mapZero,
          updateEntry(r, mapZero, map)
      )
    else map

}
