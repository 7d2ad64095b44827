package dagr

/** Decoder of JSON into the views' values, lenient about value types; only its construction is used. */
class JsonLenientDecoder(typeDefs: Seq[?], nameToViewDef: Map[String, ?])
