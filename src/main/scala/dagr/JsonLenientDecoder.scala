package dagr

/** Decoder of JSON into the views' values, lenient about value types; ConnectorQuerease names it in a lazy val it never reads. */
class JsonLenientDecoder(typeDefs: Seq[?], nameToViewDef: Map[String, ?])
