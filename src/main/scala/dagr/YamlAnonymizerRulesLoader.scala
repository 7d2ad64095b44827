/*
 * Finds anonymizer definitions among YAML metadata documents and turns each into a Rules value
 * keyed by anonymizer name. rawDefs keeps the documents with an anonymizer key at the start of a
 * line, loads each with SnakeYAML and rejects duplicate names. nameToRules, computed once on first
 * use, reads limit, min-batch-size and the rule tree; getRules walks nested field maps and parses
 * rule strings into DataAnonymizer rule cases with full paths. get, getStringSeq and getSeq
 * normalize raw YAML values that may be a list, a scalar, null or absent.
 */
package dagr

import java.{lang => jl}
import java.{util => ju}
import org.mojoz.metadata.in.YamlMd
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

import scala.math.BigDecimal
import scala.collection.immutable.Seq
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class YamlAnonymizerRulesLoader(val yamlMd: Seq[YamlMd]) {
  import DataAnonymizer._

  private def isAnonymizer(d: YamlMd): Boolean =
    anonymizerPattern.findFirstIn(d.body).isDefined
  /**
   * Matches an anonymizer key at the start of any line, allowing leading whitespace, an opening
   * brace and quotes around the key.
   */
  private val anonymizerPattern = "(^|\\n)\\s*\\{?\\s*['\\\"]?anonymizer['\\\"]?\\s*:".r
  private val logger: Logger = LoggerFactory.getLogger("dagr.anonymizer")

  /**
   * Joins the string items into one string: null when the key is absent, empty when the value is
   * an empty list or null.
   */
  def get(m: ju.Map[String, _], name: String): String =
    getStringSeq(m, name) match {
      case null => null
      case Nil => ""
      case x => x.mkString("")
    }

  /**
   * A single-entry map stands for its key, so an item written as key: value counts as that key's
   * name; returns null when the key is absent.
   */
  def getStringSeq(m: ju.Map[String, _], name: String): Seq[String] =
    Option(getSeq(m, name)).map(_.map {
      case s: String => s
      case m: ju.Map[String @unchecked, _] if m.size == 1 => m.entrySet.asScala.toList.head.getKey.toString
      case x => x.toString
    }).orNull

  /**
   * Tells an absent key (null) from an explicit null (Nil); null list items are dropped and a
   * scalar becomes a one-item list.
   */
  def getSeq(m: ju.Map[String, _], name: String): Seq[_] =
    m.asScala.get(name) match {
      case Some(list: ju.ArrayList[_]) => list.asScala.toList.filter(_ != null)
      case Some(elem: String) => List(elem)
      case Some(null) => Nil
      case Some(elem) => List(elem)
      case None => null
    }

  lazy val nameToRules: Map[String, Rules] = rawDefs.transform { (name, rawDef) =>
    // YAML integers arrive as Integer or Long depending on size; a missing limit means no limit.
    val limit = rawDef.asScala.get("limit") match {
      case None => Long.MaxValue
      case Some(int: jl.Integer) => int.toLong
      case Some(long: jl.Long) => long.toLong
      case Some(x) => sys.error(s"Unexpected class for limit: " + x.getClass + ". Expecting int or long.")
    }
    val min_batch_size =
      rawDef.asScala.get("min-batch-size") match {
        // Defaults to 1, which DataAnonymizer.flow accepts unless the rules contain a shuffle.
        case None => 1
        case Some(int: jl.Integer) => int.toInt
        case Some(x) => sys.error(s"Unexpected class for min-batch-size: " + x.getClass + ". Expecting int.")
      }
    val rules = getSeq(rawDef, "rules") match {
      case null =>
        logger.warn(s"No rules for anonymizer $name")
        List[Rule]()
      case rules =>
        // Dotted field names add one path step per segment, e.g. prefix [address] with city.name
        // gives [address, city, name]; split with -1 keeps empty segments.
        def fullPath(path: Seq[String], fullName: String) = path ++ fullName.split("\\.", -1).toList
        def fullPathString(path: Seq[String], fullName: String) = s"'${fullPath(path, fullName) mkString "."}'"
        def getRules(ruleDef: Any, path: Seq[String]): Seq[Rule] = {
          lazy val pathString = s"'${path mkString "."}'"
          ruleDef match {
            // Rule entries arrive as (field, value) pairs taken from single-key maps; a null value
            // is rejected.
            case (f: String, null) =>
              sys.error(s"Null rule not allowed, field ${fullPathString(path, f)}")
            case null =>
              sys.error(s"Null rule not allowed, path $pathString")
            case (f: String, r: String) => try {
              r match {
                case q if q.startsWith("add noise ") =>
                  // substring(9) leaves the space after noise, which trim removes. Parameters are
                  // whole numbers split on single spaces and the bounds are ordered, so add noise
                  // 5 gives -5 to 5 and add noise 10 -3 gives -3 to 10.
                  q.substring(9).trim.split(" ").toList match {
                    case List(n) => Seq(Noise(fullPath(path, f), BigDecimal(math.min(-n.toLong, n.toLong)), BigDecimal(math.max(-n.toLong, n.toLong))))
                    case List(from, to) => Seq(Noise(fullPath(path, f), BigDecimal(math.min(from.toLong, to.toLong)), BigDecimal(math.max(from.toLong, to.toLong))))
                    case x => sys.error(s"Expecting 1 or 2 parameters for 'add noise', got ${x.size}")
                  }
                // The exact round is matched before the round prefix and rounds to whole units.
                case "round" => Seq(Round(fullPath(path, f), 1))
                case "shuffle" => Seq(Shuffle(fullPath(path, f)))
                case "generate short person code" => Seq(GeneratePersonCode(fullPath(path, f), true))
                case "generate person code" => Seq(GeneratePersonCode(fullPath(path, f)))
                case q if q.startsWith("round ") => Seq(Round(fullPath(path, f), BigDecimal(q.substring(5).trim)))
                case q if q.startsWith("mask ") => Seq(Mask(fullPath(path, f), q.substring(4).trim))
                case ""  => Nil // empty rule is ignored
                case q: String => sys.error(s"Unknown rule: $q")
              }
            } catch { case NonFatal(ex) =>
              throw new RuntimeException(s"Failed to read rule $r, path ${fullPath(path, f)}", ex)
            }
            // A list value is a value pool for ChooseRandomly, each item kept in its string form.
            case (f: String, l: ju.ArrayList[_]) =>
              Seq(ChooseRandomly(fullPath(path, f), l.asScala.toSeq.map(_.toString)))
            case m: ju.Map[_, _] if m.size == 0 =>
              sys.error(s"Unknown rule - empty map, path $pathString")
            case m: ju.Map[_, _] if m.size == 1 => // map with 1 key is processed as (key -> val)
              m.asScala.flatMap(x => getRules(x, path)).toList
            // The first entry gives the field and its own rule, and the rules list holds nested
            // rules under that field: {address: '', rules: [{city: shuffle}]} yields Shuffle at
            // [address, city].
            case m: ju.Map[String @unchecked, _] if m.size == 2 => // map with 2 keys is processed as (key -> val) + ("rules" -> Seq[String])
              m.asScala.headOption.toSeq.flatMap(x => getRules(x, path)) ++
                Option(getSeq(m, "rules")).getOrElse(sys.error(s"Unknown rule - map of 2 keys without 'rules', path $pathString: $m"))
                  .flatMap(x => getRules(x, path :+ m.asScala.head._1.toString))
            case m: ju.Map[_, _] =>
              sys.error(s"Unknown rule of class ${m.getClass.getName} of size ${m.size} (path $pathString): $m")
            case x =>
              sys.error(s"Unknown rule of class ${x.getClass.getName} (path $pathString): $x")
          }
        }
        // Top-level rules start from an empty path.
        rules.flatMap(r => getRules(r, Nil))
    }
    Rules(
      limit = limit,
      min_batch_size = min_batch_size,
      rules = rules,
    )
  }
  /**
   * Recomputed on every call; nameToRules, being lazy, calls it once.
   */
  def rawDefs = {
    val defName = "anonymizer"
    def loadYamlRawDef(defString: String, labelOrFilename: String = null, lineNumber: Int = 0) = {
      val loaderSettings = LoadSettings
        .builder
        .setLabel(Option(labelOrFilename).getOrElse(defName))
        .setAllowDuplicateKeys(false) // prevent duplicate keys
        .build
      val lineNumberCorrection = if (lineNumber > 1) "\n" * (lineNumber - 1) else ""
      new Load(loaderSettings).loadFromString(lineNumberCorrection + defString) match {
        case defMap: ju.Map[String @unchecked, _] =>
          // The anonymizer value may list several names, and each name maps to the same definition
          // map.
          val names = Option(getStringSeq(defMap, defName)).filter(_ != Nil).getOrElse(sys.error(s"Missing $defName name"))
          names.map(_ -> defMap)
        case x => sys.error(s"Unexpected class: " + Option(x).map(_.getClass).orNull)
      }
    }
    val sources =
      yamlMd.filter(isAnonymizer)
    val ds = sources.flatMap { d =>
      try loadYamlRawDef(d.body, d.filename, d.line)
      catch { case e: Exception =>
        throw new RuntimeException(s"Failed to load anonymizer definition from ${d.filename}, line ${d.line}", e)
      }
    }
    // Names are checked for duplicates across all documents, since toMap would keep only the last
    // one.
    val duplicateNames = ds.map(_._1).groupBy(identity).filter(_._2.size > 1).keys
    require(
      duplicateNames.isEmpty,
      s"Duplicate anonymizer definitions: ${duplicateNames.mkString(", ")}"
    )
    ds.toMap
  }
}
