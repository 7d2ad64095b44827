// Stand-in for the YAML metadata source of the package org.mojoz.metadata (org.mojoz.metadata.in.YamlMd): a metadata file or
// string split into its YAML documents, each with its text, file name and first line. Written only from the dagr
// callers (ConnectorQuerease, DataFromRandom, Connector, YamlAnonymizerRulesLoader).
package org.mojoz.metadata.in

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

/** One YAML document: its text, the file it came from (null for a string) and the file line it starts on (1-based). */
case class YamlMd(filename: String, line: Int, body: String)

object YamlMd {
  private val DocumentStart = """^---(\s.*)?$""".r

  /** Reads a metadata file; an empty path means no metadata file and gives no documents. */
  def fromFile(file: File): Seq[YamlMd] =
    if (file.getPath == "") Nil
    else fromString(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8), file.getPath)

  def fromString(s: String): Seq[YamlMd] = fromString(s, null)

  /** Splits the text on `---` lines; documents holding only blanks and comments are left out. */
  private def fromString(s: String, filename: String): Seq[YamlMd] = {
    val lines = Option(s).getOrElse("").replace("\r\n", "\n").split("\n", -1).toVector
    val docs = Vector.newBuilder[YamlMd]
    var start = 0 // index of the first line of the current document
    def flush(end: Int): Unit = {
      val docLines = lines.slice(start, end)
      val first = docLines.indexWhere(l => l.trim != "" && !l.trim.startsWith("#"))
      if (first >= 0)
        docs += YamlMd(filename, start + first + 1, docLines.drop(first).mkString("\n"))
    }
    lines.zipWithIndex.foreach { case (line, i) =>
      line match {
        case DocumentStart(_) =>
          flush(i)
          start = i + 1
        case _ =>
      }
    }
    flush(lines.size)
    docs.result()
  }

  /** Parses one document into plain Java values (maps, lists, scalars). Parser errors give file lines. */
  private[mojoz] def load(d: YamlMd): Any = {
    val settings = LoadSettings.builder
      .setLabel(Option(d.filename).getOrElse("metadata"))
      .setAllowDuplicateKeys(false)
      .build
    try new Load(settings).loadFromString("\n" * (d.line - 1) + d.body)
    catch {
      case e: Exception =>
        throw new RuntimeException(s"Failed to parse metadata ${location(d)}: ${e.getMessage}", e)
    }
  }

  private[mojoz] def location(d: YamlMd): String =
    s"${Option(d.filename).map("file " + _ + ", ").getOrElse("")}line ${d.line}"
}
