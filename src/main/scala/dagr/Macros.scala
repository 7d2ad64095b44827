package dagr

/**
 * The tresql macros DataFromJdbc gives its queries (`withMacros(Macros)`). The queries it runs are
 * plain SQL, so there are none of the connector's own.
 */
object Macros
