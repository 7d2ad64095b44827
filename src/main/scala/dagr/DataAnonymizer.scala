/*
 * Anonymizes a stream of JSON records in batches by applying a list of rules, each addressed by a
 * path. flow drops records with null values and cuts the stream into batches of at least
 * min_batch_size with splitToMinBatchSize. It decodes each record into ordered maps and applies
 * the rules group by group: consecutive non-shuffle rules run per record, while each Shuffle
 * permutes values across the whole batch. listByPath and applyRule walk a path the same way,
 * arrays included, so values listed by one are written back in the same order by the other.
 * Rendered records are flattened and capped at Rules.limit.
 */
package dagr

import org.apache.pekko.stream.scaladsl.Flow
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import com.typesafe.config.Config

import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime

import org.mojoz.querease.Querease
import org.slf4j.LoggerFactory

import scala.collection.immutable.TreeSeqMap
import scala.util.Random

object DataAnonymizer {

  /**
   * limit caps the number of output records, min_batch_size is the smallest batch any rule group
   * is applied to, and rules take effect in their listed order.
   */
  case class Rules(limit: Long, min_batch_size: Int, rules: Seq[Rule])

  /**
   * path holds map keys counted from the record root; arrays met on the way are entered element by
   * element, so one path can reach many values.
   */
  sealed trait Rule {
    val path: Seq[String]
  }
  /**
   * SimpleRule cases change one value without looking at other values and go through
   * applySimpleRule; Shuffle and GeneratePersonCode are handled inside flow.
   */
  sealed trait SimpleRule extends Rule
  case class Shuffle              (path: Seq[String])                                     extends Rule
  case class Noise                (path: Seq[String], nFrom: BigDecimal, nTo: BigDecimal) extends SimpleRule
  case class Round                (path: Seq[String], roundTo: BigDecimal)                extends SimpleRule
  case class ChooseRandomly       (path: Seq[String], valuePool: Seq[String])             extends SimpleRule
  case class GeneratePersonCode   (path: Seq[String], shortFormat: Boolean = false)       extends Rule
  case class Mask                 (path: Seq[String], pattern: String)                    extends SimpleRule

  private val logger = LoggerFactory.getLogger("dagr.anonymizer")
  private val decoder = JsonAnyValueDecoder

  /**
   * Digit-only strings, which Noise treats as whole numbers rather than decimals.
   */
  private val intStrR = "^\\d+$".r

  private def throwUnexpectedType(x: Any, fullPath: Seq[String]) =
    sys.error(s"Unexpected type for anonymization on path [${fullPath.mkString(", ")}]: ${x.getClass.getName}. Expecting object or array")
  /**
   * Collects every value the path reaches, in traversal order. A missing last key yields None and
   * a present one yields Some(value), possibly Some(null), while a missing or null intermediate
   * key yields nothing. Arrays are flattened element by element with the same path, e.g. path [a,
   * b] on {a: [{b: 1}, {}, null]} gives [Some(1), None]. Any other non-map, non-array value on the
   * way throws.
   */
  def listByPath(map: Map[String, Any], fullPath: Seq[String]): Seq[Option[Any]] = {
    def listIt(obj: Any, path: Seq[String]): Seq[Option[Any]] = obj match {
      case null => if (path.isEmpty) Vector(Some(null)) else Vector()
      case m: Map[String @unchecked, _] => path match {
        case Nil => Vector(Some(m))
        case Seq(step) => m.get(step).map(v => Vector(Some(v)))getOrElse Vector(None)
        case _ => m.get(path.head).filter(_ != null).map(v => listIt(v, path.tail))getOrElse Vector()
      }
      case s: Seq[_] => s.flatMap(el => listIt(el, path)).toVector
      case x => throwUnexpectedType(x, fullPath)
    }
    listIt(map, fullPath)
  }

  /**
   * Rebuilds the record with newValue applied to exactly the slots listByPath would list for the
   * same path, and in the same order; shuffle depends on this to hand out values from an iterator.
   * None deletes the key and Some(v) sets it, adding a missing key. Missing or null intermediates
   * leave that branch untouched. Maps that are not TreeSeqMap are copied into one in their
   * iteration order, and the top-level result must be a TreeSeqMap.
   */
  def applyRule(map: Map[String, Any], fullPath: Seq[String], newValue: Option[Any] => Option[Any]): TreeSeqMap[String, Any] = {
    def applyIt(obj: Any, path: Seq[String]): Any = obj match {
      case null => if (path.isEmpty) newValue(Some(null)) else null
      case m: TreeSeqMap[String @unchecked, _] => path match {
        case Nil => sys.error("Unexpected empty path")
        case Seq(step) =>
          val oldV = m.get(step)
          val newV = newValue(oldV)
          (oldV, newV) match {
            // The map instance is returned as it is when nothing changes, including a null that
            // stays null.
            case (None, None) => m
            case (Some(null), Some(null)) => m
            case (_, None) => m - step
            case (_, Some(v)) => m.updated(step, v)
          }
        // Deeper paths descend only into a present, non-null child; otherwise the map is returned
        // unchanged and newValue is not called.
        case _ => m.get(path.head).filter(_ != null)
          .map(v => m.updated(path.head, applyIt(v, path.tail)))
          .getOrElse(m)
      }
      case m: Map[String @unchecked, _] => applyIt(TreeSeqMap.empty[String, Any] ++ m, path) // other maps are converted to seq map
      case s: Seq[_] => s.map(el => applyIt(el, path))
      case x => throwUnexpectedType(x, fullPath)
    }
    applyIt(map, fullPath) match {
      case r: TreeSeqMap[String @unchecked, _] => r
      case x => sys.error("Unexpected return class: " + x.getClass.getName)
    }
  }

  // value, if provided, must match rule type (add noise to string value is allowed and results in string anyway)
  def applySimpleRule(
    simpleRule: SimpleRule,
    value: Option[Any],
    random: Random = null,
  ): Option[Any] = {
    // Adds a uniform random fraction in [nFrom, nTo) and floors the sum back to the input's scale,
    // e.g. 10.25 plus 1.237 gives 11.487, floored to 11.48. A Double's scale comes from its
    // decimal string, so 10.5 keeps one decimal.
    def noise(random: Random, nFrom: BigDecimal, nTo: BigDecimal, n: BigDecimal) = {
      val decimal = n + random.between(nFrom.toDouble, nTo.toDouble)
      val scale = n.scale
      decimal.setScale(scale, BigDecimal.RoundingMode.FLOOR) // keeps the scale of the original value
    }
    // Rounds half up to the nearest multiple of roundTo: with roundTo 5, 12.5 / 5 = 2.5 → 3 → 15,
    // and 12 → 2.4 → 2 → 10. A zero roundTo makes the division throw.
    def round(roundTo: BigDecimal, n: BigDecimal) = {
      val decimal = (n / roundTo) setScale (0, BigDecimal.RoundingMode.HALF_UP)
      decimal * roundTo
    }
    // Uniform pick from the pool; an empty pool makes nextInt throw.
    def pick(valuePool: Seq[String], random: Random): String =
      valuePool(random.nextInt(valuePool.size))
    // None stays None for every rule and null stays null. random is read only by Noise and
    // ChooseRandomly, so those two need a non-null one.
    simpleRule match {
      case Noise(_, nFrom, nTo) => value.map {
        case null => null
        case d: Double => noise(random, nFrom, nTo, BigDecimal(d)).toDouble
        case f: Float => noise(random, nFrom, nTo, BigDecimal(f)).toFloat
        // Whole-number types get an integer offset drawn from nFrom to nTo inclusive, hence the +
        // 1 on the exclusive upper bound. The result type follows each case, e.g. Int comes back
        // as Long and Long as java.math.BigDecimal.
        case n: Int => (BigDecimal(n) + random.between(nFrom.toInt, nTo.toInt + 1)).toLong
        case n: Long => (BigDecimal(n) + random.between(nFrom.toLong, nTo.toLong + 1)).bigDecimal
        case n: Short => (BigDecimal(n) + random.between(nFrom.toShort, nTo.toShort + 1)).toInt
        case n: java.math.BigDecimal => noise(random, nFrom, nTo, BigDecimal(n)).bigDecimal
        case n: BigInteger => (BigInt(n) + random.between(nFrom.toLong, nTo.toLong + 1)).bigInteger
        // Dates move by whole days and timestamps by whole seconds within the same range; a
        // timestamp keeps its offset but loses any fraction of a second.
        case t: LocalDate => LocalDate.ofEpochDay(t.toEpochDay + random.between(nFrom.toLong, nTo.toLong + 1))
        case t: OffsetDateTime => Instant.ofEpochSecond(t.toEpochSecond + random.between(nFrom.toLong, nTo.toLong + 1))
          .atOffset(t.getOffset)
        // Strings shaped like ISO dates or offset timestamps are parsed and sent back through the
        // LocalDate or OffsetDateTime case, and that result is returned. Digit-only strings get an
        // integer offset, and any other string must parse as a decimal or BigDecimal throws.
        case s: String if s.length == 10 && s.charAt(4) == '-' => // local date
          applySimpleRule(simpleRule, Some(LocalDate.parse(s)), random).get
        case s: String if s.length > 11 && s.charAt(10) == 'T' => // time with offset
          applySimpleRule(simpleRule, Some(OffsetDateTime.parse(s)), random).get
        case s: String if intStrR.matches(s) => (BigInt(s) + random.between(nFrom.toLong, nTo.toLong + 1)).toString
        case s: String => noise(random, nFrom, nTo, BigDecimal(s)).toString
        case x => sys.error(s"Unexpected class for rule $simpleRule, can not apply to: " + x.getClass.getName)
      }
      case Round(_, roundTo) => value.map {
        case null => null
        case d: Double => round(roundTo, BigDecimal(d)).toDouble
        case f: Float => round(roundTo, BigDecimal(f)).toDouble
        case n: Int => round(roundTo, BigDecimal(n)).toLong
        case n: Long => round(roundTo, BigDecimal(n)).bigDecimal
        case n: Short => round(roundTo, BigDecimal(n)).toShort
        case n: java.math.BigDecimal => round(roundTo, n).bigDecimal
        case n: BigInteger => round(roundTo, BigDecimal(BigInt(n))).toBigInt.bigInteger
        // Dates round their epoch day and timestamps their epoch second to a multiple of roundTo,
        // so roundTo 7 snaps a date to a multiple of seven days counted from the epoch.
        case t: LocalDate =>
          val decimal = round(roundTo, BigDecimal(t.toEpochDay)) setScale (0, BigDecimal.RoundingMode.HALF_UP)
          LocalDate.ofEpochDay(decimal.toLong)
        case t: OffsetDateTime =>
          val decimal = round(roundTo, BigDecimal(t.toEpochSecond)) setScale (0, BigDecimal.RoundingMode.HALF_UP)
          Instant.ofEpochSecond(decimal.toLong).atOffset(t.getOffset)
        case s: String if s.length == 10 && s.charAt(4) == '-' => // local date
          applySimpleRule(simpleRule, Some(LocalDate.parse(s)), random).get
        case s: String if s.length > 11 && s.charAt(10) == 'T' => // time with offset
          applySimpleRule(simpleRule, Some(OffsetDateTime.parse(s)), random).get
        case s: String => round(roundTo, BigDecimal(s)).toString
        case x => sys.error(s"Unexpected class for rule $simpleRule, can not apply to: " + x.getClass.getName + ", value " + value)
      }
      case ChooseRandomly(_, valuePool) => value.map {
        case null => null
        // The pool holds strings, which are converted to the old value's type, so a numeric field
        // needs a numeric pool or the conversion throws.
        case _: Double => pick(valuePool, random).toDouble
        case _: Float => pick(valuePool, random).toFloat
        case _: Int => pick(valuePool, random).toInt
        case _: Long => pick(valuePool, random).toLong
        case _: Short => pick(valuePool, random).toShort
        case _: java.math.BigDecimal => BigDecimal(pick(valuePool, random)).bigDecimal
        case _: BigInteger => BigInt(pick(valuePool, random)).bigInteger
        case _: LocalDate => LocalDate.parse(pick(valuePool, random))
        case _: OffsetDateTime => OffsetDateTime.parse(pick(valuePool, random))
        case _: String => pick(valuePool, random)
        case x => sys.error(s"Unexpected class for rule $simpleRule, can not apply to: " + x.getClass.getName)
      }
      case Mask(_, pattern) => value.map {
        case null => null
        // zip stops at the shorter input, so the output is as long as the shorter of value and
        // pattern. '*' keeps the value's character and any other pattern character replaces it,
        // e.g. 12345678 with **-*** gives 12-456.
        case s: String => s.zip(pattern).map { case (c, p) =>
          if (p == '*') c else p
        }.mkString
        case x => sys.error(s"Unexpected class for rule $simpleRule, can not apply to: " + x.getClass.getName)
      }
    }
  }

  /**
   * Emits batches of at least min_batch_size elements by folding a short final group into the one
   * before it. The Nil sentinel lets sliding(2) pair the last group with a marker. With size 3 and
   * elements 1..7, the groups [1,2,3], [4,5,6], [7], Nil yield [1,2,3], [4,5,6,7] and [7], and the
   * filter drops the trailing [7]. A stream shorter than min_batch_size produces no batch.
   */
  def splitToMinBatchSize[T](min_batch_size: Int): Flow[T, Seq[T], org.apache.pekko.NotUsed] = {
    val nilSource = Source(List(Nil)) // to signal last element in window
    Flow[T].grouped(min_batch_size).concat(nilSource).sliding(2).map {
      case Seq(a, b) => if (b.size == min_batch_size) a else a ++ b // merge last 2 batches if less than min_batch_size
      // A single-element window arises only for an empty stream, where grouped emits nothing and
      // only Nil is seen.
      case Seq(a) => a
    }.filter { q =>
      val size = q.size
      if (size < min_batch_size) {
        // A zero-size batch comes only from an empty stream and is dropped without logging.
        if (size > 0)
          logger.debug(
            s"Skipping batch of size $size because it is less " +
            s"than configured minimum batch size $min_batch_size " +
            "and therefore not suitable for anonymization by shuffling"
          )
        false
      } else true
    }
  }

  def flow(
    config: Config,
    qe: Querease,
    view_name: String,
    rules: Rules,
  ): Flow[Record, Record, org.apache.pekko.NotUsed] =
    // Builds the renderer from config and delegates with a fresh unseeded Random.
    flow(view_name, rules, new Renderer(config, qe, view_name))

  def flow(
    view_name: String,
    rules: Rules,
    renderer: Renderer,
    random: Random = new Random
  ): Flow[Record, Record, org.apache.pekko.NotUsed] = {
    val min_batch_size = rules.min_batch_size
    val hasShuffle = rules.rules.exists(_.isInstanceOf[Shuffle])
    // Fixed seed, so person codes follow the same sequence each time this flow is built, whatever
    // random is passed; the sequence runs on across batches.
    val pkRandom = new Random(42)
    // Produces 32, four digits, a dash and five digits, e.g. 320123-04567, or 32012304567 in short
    // format.
    def generatePersonCode(shortFormat: Boolean) = {
      val pkDelim = if (shortFormat) "" else "-" // no delimiter for short format
      "32" +
      "%04d".format(pkRandom.nextInt(10000)) + pkDelim +
      "%05d".format(pkRandom.nextInt(100000))
    }
    // Checked when the flow is built: shuffling needs at least two values per batch, because a
    // single value has nowhere to move.
    if (hasShuffle)
      if (rules.min_batch_size < 2)
        sys.error(s"Unable to shuffle records of $view_name if min-batch-size is ${rules.min_batch_size}")
    // Records without a value are dropped before batching, so they are neither anonymized nor
    // emitted.
    Flow[Record]
      .filterNot(_.value == null)
      .via(splitToMinBatchSize(min_batch_size))
      .map { records =>
        val batchSize = records.size
        logger.debug(s"Anonymizing batch of size $batchSize")
        // group rules to apply shuffle separately
        val ruleGroups =
          // Consecutive non-shuffle rules share a group and each Shuffle stands alone, in the
          // original order: [Noise a, Round b, Shuffle c, Mask d] becomes [[Noise, Round],
          // [Shuffle], [Mask]]. Groups are prepended while folding, hence the reverse.
          rules.rules.foldLeft(List.empty[Vector[Rule]]) { (acc, rule) =>
            if (acc.isEmpty) List(Vector(rule))
            else if (rule.isInstanceOf[Shuffle]) Vector(rule) +: acc
            else {
              val group = acc.head
              if  (group.head.isInstanceOf[Shuffle]) Vector(rule) +: acc
              else (group :+ rule) +: acc.tail
            }
          }.reverse

        logger.debug("parsing records")
        val parsedRecords = records.map { r =>
          val bb = ByteString(r.value)
          // Objects decode into TreeSeqMap, which keeps key order and is the map type applyRule
          // works on.
          decoder.decodeToMap(bb, mapZero = () => TreeSeqMap.empty[String, Any])
        }

        logger.debug("applying rules")
        val applied =
          // Each group sees the batch as the previous group left it, so definition order is the
          // order of effect.
          ruleGroups.foldLeft(parsedRecords) { (parsedRecords, ruleGroup) =>
            ruleGroup match {
              case Seq(shuffle: Shuffle) => // grouping guarantees only 1 shuffle here
                logger.debug("shuffling")
                val shufflePath = shuffle.path
                // Values at the path from all records of the batch, in record order, with missing
                // keys included as None. Shuffling them also moves absence, so a record may gain
                // or lose the key.
                val shuffleProcessingArray = parsedRecords.flatMap(listByPath(_, shufflePath)).toArray
                val shuffleSize = shuffleProcessingArray.size
                // An empty list passes and leaves records unchanged; exactly one value cannot be
                // moved anywhere.
                if (shuffleSize == 1) {
                  sys.error(s"Unable to shuffle single element - path '$shufflePath', batch size $batchSize")
                }
                // Fisher–Yates shuffle to shuffle values in batch
                // modified so that values never end up on same spots as in input
                var idx = 0
                // swapIdx is drawn only from positions after idx, so each slot receives a value
                // from a later slot and no value stays at its input position, though equal values
                // can still coincide. E.g. [x, y, z] with draws 2 then 2 becomes [z, x, y].
                while (idx <= shuffleSize - 2) {
                  val swapIdx = random.between(idx + 1, shuffleSize)
                  val swapWith = shuffleProcessingArray(swapIdx)
                  val current = shuffleProcessingArray(idx)
                  shuffleProcessingArray(idx) = swapWith
                  shuffleProcessingArray(swapIdx) = current
                  idx += 1
                }
                val iterator = shuffleProcessingArray.iterator
                // applyRule asks for values in the same order listByPath listed them, so the
                // iterator hands each slot its shuffled value.
                parsedRecords.map(applyRule(_, shufflePath, _ => iterator.next()))
              case _ =>
                logger.debug("applying simple rules")
                parsedRecords.map(record =>
                  ruleGroup.foldLeft(record) { (record, rule) =>
                    rule match {
                      case _: Shuffle =>
                        throw new IllegalStateException("Unexpected state") // shuffle is applied separately
                      case genPk: GeneratePersonCode =>
                        // Missing keys stay missing and null stays null; any other value is
                        // replaced by a fresh code in the chosen format.
                        applyRule(record, rule.path, _.map { old =>
                          if (old == null) null
                          else generatePersonCode(genPk.shortFormat)
                        })
                      // All simple rules in the batch share the one random.
                      case r: SimpleRule => applyRule(record, rule.path, applySimpleRule(r, _, random))
                    }
                  }
                )
            }
          }
        // Each batch becomes a sequence of rendered records, which mapConcat flattens into single
        // records.
        applied.map(renderer.renderKeyAndValue)
      }
      .mapConcat(identity)
      .take(rules.limit)
  }
}
