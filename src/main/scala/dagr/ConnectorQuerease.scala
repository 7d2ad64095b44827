/*
 * Extends Querease with metadata read from YAML: a file named by the metadata_file setting or, in
 * the data-import subclass, a given string. Loaded views lacking a table get an empty table name.
 * Result columns typed json come back wrapped in Json. Strings "0" and "1" convert to Boolean, and
 * dd.MM.yyyy dates are parsed before the inherited date formats are tried.
 */
package dagr

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.mojoz.metadata.Type
import org.mojoz.metadata.ViewDef
import org.mojoz.metadata.in.YamlMd
import org.mojoz.metadata.in.YamlViewDefLoader
import org.mojoz.querease.Querease
import org.mojoz.querease.ValueConverter.ClassOfJavaLangBoolean
import org.tresql.RowLike

import com.typesafe.config.Config

case class Json(json: String)

class ConnectorQuerease(config: Config) extends Querease {
  private lazy val mdFileName = config.getString("metadata_file")

  override lazy val yamlMetadata = YamlMd.fromFile(new File(mdFileName))

  override lazy val viewDefLoader =
    new YamlViewDefLoader(tableMetadata, yamlMetadata, joinsParser,
      metadataConventions, uninheritableExtras, typeDefs) {
      /* views without a table get an empty table name */
      override def transformRawViewDefs(raw: Seq[ViewDef]): Seq[ViewDef] =
        raw map { view =>
          if (view.table != null)
            view
          else
            view.copy(table = "")
        }
    }
  private lazy val decoder = new JsonLenientDecoder(typeDefs, nameToViewDef)

  override protected def typedValue(row: RowLike, index: Int, type_ : Type): Any = {
    super.typedValue(row, index, type_) match {
      // Only json-typed columns are wrapped; a null stays null rather than becoming Json("null")
      // through String.valueOf.
      case v if type_.name != "json" => v
      case null => null
      case value => Json(String.valueOf(value))
    }
  }

  override def convertToType(value: Any,targetClass:Class[_]):Any  =
    (value,targetClass) match {
      case ("0",ClassOfJavaLangBoolean) => false
      case ("1",ClassOfJavaLangBoolean) => true
      // Any other string, or any other target class, falls through to the inherited conversion.
      case _ => super.convertToType(value, targetClass)
    }

  private val LvDateRegex = """^\d{2}\.\d{2}\.\d{4}$""".r
  private val LvDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
  override protected def parseDateTimeString(d: String) =
    if (d == null || d == "") null
    else d.length match {
      // For example, "05.03.2024" becomes 2024-03-05, while "2024-03-05" is also 10 characters
      // long but fails the regex and goes to super.
      case 10 if LvDateRegex.matches(d) =>
        LocalDate.parse(d, LvDateFormatter)
      case _ =>
        super.parseDateTimeString(d)
    }
}

class DataImportTaskQuerease(structure:String) extends ConnectorQuerease(null) {
  override lazy val yamlMetadata =  YamlMd.fromString(structure)
}
