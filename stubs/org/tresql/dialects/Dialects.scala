// Stand-in for the package org.tresql's SQL dialects (package org.tresql.dialects), written only from how
// DataFromJdbc picks one by the JDBC URL. Queries run as plain SQL, so a dialect only names the database kind.
package org.tresql.dialects

import org.tresql.CoreTypes.Dialect

object ANSISQLDialect extends Dialect
object OracleDialect extends Dialect
object PostgresqlDialect extends Dialect
