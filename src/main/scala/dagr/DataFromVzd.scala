/*
 * Turns downloaded address CSV files into a stream of rendered address records. source gets the
 * file lists, then builds three maps through AddressLoader in parallel futures: address objects
 * keyed by code, their historical names, and their document metadata, reading each file's columns
 * from its structure entry. When all three are ready, each address object is emitted at a
 * throttled rate. addressFromObj walks its superCode chain to fill every administrative level and
 * compose a display string, and the view's renderer turns the result into a key and value. Leaf
 * flags are set beforehand by updateIsLeafFlag, which puts every object's root-to-self code path
 * into a sorted tree.
 */
package dagr

import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import scala.collection.mutable
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.math.BigDecimal
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import org.apache.pekko.stream.scaladsl.Source
import org.mojoz.querease.Dto
import org.mojoz.querease.Querease
import org.slf4j.LoggerFactory

import com.typesafe.config.Config

import dagr.DataParserUtils.convertLine

class DataFromVzd(override val config: Config, querease: Querease, view_name: String) extends ConnectorData {

  implicit val qe: Querease = querease
  val logger = LoggerFactory.getLogger("dagr.vzd")

  /**
   * Base map for rendering; in source, the values from addressFromObj are added after it with ++,
   * so a key present in both takes the address value.
   */
  val mapZero = qe.viewNameToMapZero(view_name)
  val renderer = new Renderer(config, querease, view_name)

  import renderer._

  /**
   * Only a single-character delimiter is accepted; any other value fails construction of this
   * class with sys.error.
   */
  private val fields_delimiter = config.getString("csv.files.fields_delimiter") match {
    case s if s.length == 1 => s.head
    case d => sys.error("Unsupported fields delimiter: " + d)
  }

  /**
   * Elements per second passed to throttle in source; 1000 is used when the config path is absent.
   */
  private val uploadToDagrSpeedElementsPerSecond =
    Option(s"VZD.VZD.upload-to-dagr-speed-elements-per-second")
      .filter(config.hasPath).map(config.getInt).getOrElse {
        1000
    }

  class address_history extends Dto {
    var adrese: String = null
  }
  class address_metadata extends Dto {
    var adreses_veids: String = null
    var autors: String = null
    var datums: LocalDate = null
    var veids: String = null
    var numurs: String = null
    var nosaukums: String = null
  }
  class vzd_address extends Dto {
    var adr_code: String = null
    var address: String = null
    var code: Integer = null
    var cieCode: Integer = null
    var cieName: String = null
    var dzvCode: Integer = null
    var dzvName: String = null
    var ielCode: Integer = null
    var ielName: String = null
    var lksCoordLong: math.BigDecimal = null
    var lksCoordLat: math.BigDecimal = null
    var nltCode: Integer = null
    var nltName: String = null
    var novCode: Integer = null
    var novName: String = null
    var pagCode: Integer = null
    var pagName: String = null
    var pilCode: Integer = null
    var pilName: String = null
    var typ: Integer = null
    var pilAtvk: String = null
    var novAtvk: String = null
    var pagAtvk: String = null
    var zipCode: String = null
    var irAdrese: java.lang.Boolean = null
    /**
     * Both lists start empty rather than null, so an address with no history or metadata rows
     * carries Nil.
     */
    var history: List[address_history] = Nil
    var metadata: List[address_metadata] = Nil
  }

  /**
   * Resolves to Some of a single SourceInfo and a lazily built Source; the materialized value is
   * replaced by a callback that prints the stack trace of a failed Try and ignores success.
   */
  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    implicit val ec: ExecutionContext = Connector.ec
    new DataFromVzdOpenData(config).getVzdAddressFileNames map { case (addressFiles, addressHistoryFiles, addressMetadataFiles) =>
      import AddressLoader._
      // The three futures are created before the for-comprehension so the files are parsed
      // concurrently; creating them inside it would run them one after another.
      val addrObjsF = Future(processDownloadedFiles(addressFiles, convertAddress _, createAddresses _))
      val addrHistoryF = Future(processDownloadedFiles(addressHistoryFiles, convertHistory _, createHistory _))
      val addrMetadataF = Future(processDownloadedFiles(addressMetadataFiles, convertMetadata _, createMetadata _))
      Some(SourceInfo(null) -> Source.future(for {
        addrObjs <- addrObjsF
        addrHistory <- addrHistoryF
        addrMetadata <- addrMetadataF
      } yield (addrObjs, addrHistory, addrMetadata)).flatMapConcat {
        case (
            addrObjs,
            addrHistory,
            addrMetadata
        ) =>
          logger.info(s"addrObjs size ${addrObjs.size}, addrHistory size ${addrHistory.size}, addrMetadata size ${addrMetadata.size}")
          // Each element is a (code, AddrObj) pair from the address map; mapAsync(1) renders one
          // element at a time and keeps map iteration order.
          Source(addrObjs)
          .throttle(uploadToDagrSpeedElementsPerSecond, 1.second)
          .mapAsync(1) { case (code, addrObj) =>
            Future {
                renderKeyAndValue(mapZero ++ addressFromObj(addrObj, addrObjs, addrHistory, addrMetadata).toMap)
            }
          }
      }.mapMaterializedValue { mat =>
        (t: Try[_]) => t match {
          case Success(_) => ()
          case Failure(e) => e.printStackTrace
        }
      })
    }
  }

  /**
   * Builds a vzd_address for one object by folding over it and its ancestors, nearest first, then
   * attaches its history and metadata by code. Example: a flat whose superCode is a house, then a
   * street, then a city fills dzv, nlt, iel and pil fields in that order.
   */
  private def addressFromObj(
    addrObj: AddrObj,
    addressMap: Map[Int, AddrObj],
    addressHistory: Map[Int, List[address_history]],
    addressMetadata: Map[Int, List[address_metadata]],
  ): vzd_address = {
    // address object type codes
    val PIL = 104
    val NOV = 113
    val PAG = 105
    val CIE = 106
    val IEL = 107
    val NLT = 108
    val DZI = 109
    val adr = new vzd_address
    adr.adr_code = addrObj.code.toString
    adr.code = addrObj.code
    adr.typ = addrObj.typ
    // foldLeft visits this object first and then each parent found by superCode, stopping at the
    // first code missing from addressMap.
    val ma = addrObj.foldLeft(addressMap)(adr) { (ma, ao) =>
      // Because the nearest object is visited first, zip code and coordinates come from the
      // closest level that has them, and ancestors cannot overwrite them.
      if (ma.zipCode == null) ma.zipCode = ao.zipCode
      if (ma.lksCoordLat == null) ma.lksCoordLat = ao.coordLat
      if (ma.lksCoordLong == null) ma.lksCoordLong = ao.coordLong
      // The type codes are uppercase vals, so Scala matches by equality against them; lowercase
      // names would bind any value instead. Unlisted types are ignored.
      ao.typ match {
        case PIL =>
          ma.pilCode = ao.code
          ma.pilName = ao.name
          ma.pilAtvk = ao.atvk
        case NOV =>
          ma.novCode = ao.code
          ma.novName = ao.name
          ma.novAtvk = ao.atvk
        case PAG =>
          ma.pagCode = ao.code
          ma.pagName = ao.name
          ma.pagAtvk = ao.atvk
        case CIE =>
          ma.cieCode = ao.code
          ma.cieName = ao.name
        case IEL =>
          ma.ielCode = ao.code
          ma.ielName = ao.name
        case NLT =>
          ma.nltCode = ao.code
          ma.nltName = ao.name
        case DZI =>
          ma.dzvCode = ao.code
          ma.dzvName = ao.name
        case _ =>
      }
      ma
    }
    // Street and house are joined by a space, and the flat is appended after " - ". Village, city,
    // parish and municipality each go on a new line. Example: street "Brivibas iela", house "1",
    // flat "5", city "Riga" gives "Brivibas iela 1 - 5\nRiga".
    val as = new StringBuilder
    Option(ma.ielName) foreach { iela =>
      as ++= iela
    }
    Option(ma.nltName) foreach { maja =>
      as ++= ((if (as.isEmpty) "" else " ") + maja)
    }
    Option(ma.dzvName) foreach { dzivoklis =>
      as ++= (" - " + dzivoklis)
    }
    Option(ma.cieName) foreach { ciems =>
      as ++= ((if (as.isEmpty) "" else "\n") + ciems)
    }
    Option(ma.pilName) foreach { pilseta =>
      as ++= ((if (as.isEmpty) "" else "\n") + pilseta)
    }
    Option(ma.pagName) foreach { pagasts =>
      as ++= ((if (as.isEmpty) "" else "\n") + pagasts)
    }
    Option(ma.novName) foreach { novads =>
      as ++= ((if (as.isEmpty) "" else "\n") + novads)
    }
    ma.address = as.toString
    // Duplicate entries are removed before sorting by name; the list created by createHistory is
    // in reverse file order, so sorting gives a stable result.
    ma.history = addressHistory.getOrElse(ma.code, Nil).distinct.sortBy(_.adrese)
    // Duplicates are judged on all six fields; the order is by address type, then document title.
    ma.metadata = addressMetadata.getOrElse(ma.code, Nil)
      .distinctBy(m => (m.adreses_veids, m.autors, m.datums, m.numurs, m.veids, m.nosaukums))
      .sortBy(m => (m.adreses_veids, m.nosaukums))
    // Uses the flag set by updateIsLeafFlag: true only when no other loaded object has this one as
    // an ancestor.
    ma.irAdrese = addrObj.isLeaf
    ma
  }

  /**
   * Searches a buffer sorted by keyFunc under comparator. Returns the index of a match, or
   * -(insertionPoint + 1) when there is none, so a negative result still tells where to insert.
   */
  private def binarySearch[T, K](arr: mutable.ArrayBuffer[T], key: K, keyFunc: T => K, comparator: (K, K) => Int): Int = {
    binarySearchFromUntil(arr, 0, arr.length, key, keyFunc, comparator)
  }

  private def binarySearchFromUntil[T, K](arr: mutable.ArrayBuffer[T], fromIdx: Int, toIdx: Int, key: K, keyFunc: T => K,
    comparator: (K, K) => Int): Int = {
    var from = fromIdx
    var to = toIdx - 1

    while (from <= to) {
      // + binds tighter than >>>, so this is (from + to) >>> 1; the unsigned shift keeps the
      // midpoint non-negative even if the sum overflows Int.
      val i = from + to >>> 1
      val r = comparator(keyFunc(arr(i)), key)
      if (r < 0)
        from = i + 1
      else if (r > 0)
        to = i - 1
      else
        return i
    }
    // Example: searching 5 in codes [2, 7] ends with from = 1, giving -2, and the caller inserts
    // at -(-2 + 1) = 1.
    -(from + 1)
  }

  object AddressLoader {

    /**
     * Maps each known file name to a column layout: field name to zero-based column index, plus
     * the expected number of columns. "_" marks a column that is not read. Files not listed here
     * are skipped by processDownloadedFiles.
     */
    val structure: collection.MapView[String, (Map[String, Int], Int)] = Map(
      /////// ADDRESS OBJECTS
      "AW_PILSETA.CSV" ->
        "code, typ, name, super_code, _, _, _, exists, _, _, _, _, atvk, _",
      "AW_NOVADS.CSV" ->
        "code, typ, name, super_code, _, _, _, exists, _, _, _, _, atvk, _",
      "AW_PAGASTS.CSV" ->
        "code, typ, name, super_code, _, _, _, exists, _, _, _, _, atvk, _",
      "AW_CIEMS.CSV" ->
        "code, typ, name, super_code, _, _, _, exists, _, _, _, _, _, _",
      "AW_IELA.CSV" ->
        "code, typ, name, super_code, _, _, _, exists, _, _, _, _, _, _",
      "AW_EKA.CSV" ->
        //  0      1     2      3    4  5          6     7          8         9       10 11 12 13   14  15 16 17 18  19          20
        "code, typ, exists, _, _, super_code, _, name, _, zip_code, _, _, _, _, _, _, _, _, _, koord_lat, koord_long",
      "AW_DZIV.CSV" ->
        "code, typ, exists, _, _, super_code, _, name, _, _, _, _, _, _",

      /////// HISTORY
      "AW_PILSETA_HIS.CSV" ->
        "code, _, _, _, _, name, _, _, _",
      "AW_NOVADS_HIS.CSV" ->
        "code, _, _, _, _, name, _, _, _",
      "AW_PAGASTS_HIS.CSV" ->
        "code, _, _, _, _, name, _, _, _",
      "AW_CIEMS_HIS.CSV" ->
        "code, _, _, _, _, name, _, _, _",
      "AW_IELA_HIS.CSV" ->
        "code, _, _, _, _, name, _, _, _",
      "AW_EKA_HIS.CSV" ->
        "code, _, _, _, _, _, name, _, _, _",
      "AW_DZIV_HIS.CSV" ->
        "code, _, _, _, _, name, _, _, _",

      /////// METADATA
      "AW_DOC_TG.CSV" ->
        "code, typ, autors, datums, veids, numurs, nosaukums",
      "AW_DOC_NL.CSV" ->
        "code, typ, autors, datums, veids, numurs, nosaukums",
      "AW_DOC_VIETA.CSV" ->
        "code, typ, autors, datums, veids, numurs, nosaukums",
    ).view.mapValues { s =>
      // Example: "code, typ, autors, datums, veids, numurs, nosaukums" gives code -> 0 up to
      // nosaukums -> 6 and a row length of 7; "_" entries count toward the length but get no key.
      val arr = s.split(", ")
      (arr.zipWithIndex.filterNot(_._1 == "_").toMap, arr.length)
    }

    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd")

    /**
     * Returns the object only for rows whose exists column is "EKS" and null otherwise. A
     * coordinate that is empty becomes null silently, while a non-empty coordinate that is not a
     * decimal becomes null and adds a warning. Warnings are returned even when the row itself is
     * dropped.
     */
    def convertAddress(struct: Map[String, Int], line: Array[String]): (AddrObj, Option[String]) = {
      val coordLatOpt = struct.get("koord_lat").map(line).filter(_.nonEmpty)
      val coordLatBdOpt = coordLatOpt.flatMap(c => Try(BigDecimal(c)).toOption)
      val coordLongOpt = struct.get("koord_long").map(line).filter(_.nonEmpty)
      val coordLongBdOpt = coordLongOpt.flatMap(c => Try(BigDecimal(c)).toOption)
      val err = Seq(
        if (coordLatOpt.isDefined && coordLatBdOpt.isEmpty) Some(s"Cannot convert coordLat '${coordLatOpt.get}' to decimal number") else None,
        if (coordLongOpt.isDefined && coordLongBdOpt.isEmpty) Some(s"Cannot convert coordLong '${coordLongOpt.get}' to decimal number") else None
      ).flatten
      val exists = line(struct("exists"))
      val obj =
        if (exists == "EKS") // only existing entries are processed
          AddrObj(
            code = line(struct("code")).toInt,
            typ = line(struct("typ")).toInt,
            name = line(struct("name")),
            superCode = line(struct("super_code")).toInt,
            zipCode = struct.get("zip_code").map(line).orNull,
            coordLat = coordLatBdOpt.orNull,
            coordLong = coordLongBdOpt.orNull,
            atvk = struct.get("atvk").map(line).orNull
          )
        else null

      (obj, if (err.nonEmpty) Some(err.mkString(", ")) else None)
    }

    /**
     * Pairs the row's code with its historical name; no warning is ever produced.
     */
    def convertHistory(struct: Map[String, Int], line: Array[String]): ((Int, address_history), Option[String]) = {
      val ah = new address_history
      ah.adrese = line(struct("name"))
      (line(struct("code")).toInt -> ah, None)
    }

    /**
     * A datums not in yyyy.MM.dd form is stored as null and reported as a warning, but the
     * metadata row is still kept.
     */
    def convertMetadata(struct: Map[String, Int], line: Array[String]): ((Int, address_metadata), Option[String]) = {
      val d =
        Try(LocalDate.parse(line(struct("datums")), dateFormatter))
          .toOption
      val am = new address_metadata
      am.adreses_veids = line(struct("typ"))
      am.autors  = line(struct("autors"))
      am.datums  = d.orNull
      am.veids = line(struct("veids"))
      am.numurs = line(struct("numurs"))
      am.nosaukums = line(struct("nosaukums"))
      (line(struct("code")).toInt -> am,
        d.map(_ => Option.empty[String])
          .getOrElse(Some(s"Cannot parse value '${line(struct("datums"))}' of field 'datums'")))
    }

    /**
     * toMap keeps the last object for a repeated code; leaf flags are computed over the resulting
     * map.
     */
    def createAddresses(addressIt: Iterator[AddrObj]): Map[Int, AddrObj] = {
      updateIsLeafFlag(addressIt.map(o => o.code -> o).toMap)
    }

    /**
     * Groups entries by code, prepending each new one, so a code's list ends up in reverse input
     * order.
     */
    def createHistory(historyIt: Iterator[(Int, address_history)]): Map[Int, List[address_history]] =
      historyIt.foldLeft(Map[Int, List[address_history]]() -> 0) { case ((res, c), (code, history)) =>
        (res ++ List(code -> (history :: res.getOrElse(code, Nil))), c + 1)
      }._1
    def createMetadata(metadataIt: Iterator[(Int, address_metadata)]): Map[Int, List[address_metadata]] =
      metadataIt.foldLeft(Map[Int, List[address_metadata]]() -> 0) { case ((res, c), (code, mdV)) =>
        (res ++ List(code -> (mdV :: res.getOrElse(code, Nil))), c + 1)
      }._1

    /**
     * Reads every listed file with a known structure, skipping its header, and converts each row
     * with lineFun through convertLine. Warnings are logged, and null rows are dropped.
     * resultTransformFun then turns all converted rows into the final map.
     */
    def processDownloadedFiles[T, V](files: List[(String, Path)],
                                     lineFun: (Map[String, Int], Array[String]) => (T, Option[String]),
                                     resultTransformFun: Iterator[T] => V): V = {
      logger.info(s"Processing files: ${files map (_._1) mkString ", "}")

      // List.flatMap is strict, so every file is fully read and converted here, before
      // resultTransformFun is called.
      val it: Iterator[T] = files.flatMap { case (fileName, file) =>
        structure.get(fileName).map { case (struct, expectedRowLength) =>
          logger.info(s"loading $fileName")
          val is = new java.io.FileInputStream(file.toFile)
          scala.io.Source.fromInputStream(is, "UTF-8")
            .getLines()
            .zipWithIndex
            .drop(1) // skip header line
            .map { case (row, idx) =>
              // idx is the zero-based line number within the file, counting the header line as 0.
              val (res, err) = convertLine(fileName, idx, row, struct, expectedRowLength, fields_delimiter, lineFun)
              err.foreach(logger.warn(_))
              res
            }
            .filter(_ != null) // drop lines converted to null (entries not marked EKS)
            .concat { is.close(); Iterator.empty } // the file is closed once its lines are read
        }.getOrElse(Iterator.empty)
      }.iterator

      val result: V = resultTransformFun(it)
      logger.debug(s"All files has been processed: ${files map (_._1) mkString ", "}")
      result
    }
  }

  /**
   * isLeaf defaults to true; only updateIsLeafFlag produces copies with false.
   */
  case class AddrObj(code: Int,
                     typ: Int,
                     name: String,
                     superCode: Int,
                     zipCode: String,
                     coordLat: BigDecimal = null,
                     coordLong: BigDecimal = null,
                     atvk: String = null,
                     isLeaf: Boolean = true
                    ) {
    /**
     * Applies o to this object first and then recursively to each ancestor reached through
     * superCode in addressMap, so the accumulator moves from leaf toward root.
     */
    def foldLeft[A](addressMap: Map[Int, AddrObj])(z: A)(o: (A, AddrObj) => A): A =
      addressMap.get(superCode).map(_.foldLeft[A](addressMap)(o(z, this))(o))
        .getOrElse(o(z, this))

    /**
     * Recurses to the root first and applies o on the way back, so the root is visited first and
     * this object last.
     */
    def foldRight[A](addressMap: Map[Int, AddrObj])(z: A)(o: (A, AddrObj) => A): A =
      addressMap.get(superCode).map(_.foldRight[A](addressMap)(z)(o))
        .map(o(_, this)).getOrElse(o(z, this))

    /**
     * Counts this object plus every ancestor reachable in addressMap; an object whose superCode is
     * absent has depth 1.
     */
    def depth(addressMap: Map[Int, AddrObj]): Int = {
      foldLeft(addressMap)(0)((d, _) => d + 1)
    }
  }

  /**
   * Trie node keyed by code; children are kept sorted by code so binarySearch can find them and
   * give the insertion point.
   */
  case class AddrObjNode(code: Int, children: mutable.ArrayBuffer[AddrObjNode] = mutable.ArrayBuffer())
  case class AddrObjTree(children: mutable.ArrayBuffer[AddrObjNode] = mutable.ArrayBuffer()) {
    /**
     * Walks codes from the root, creating missing nodes at their sorted position, so paths that
     * share ancestors share nodes.
     */
    def add(codes: List[Int]) = {
      var cds: List[Int] = codes
      var chs: mutable.ArrayBuffer[AddrObjNode] = children
      while (cds.nonEmpty) {
        val (code, rest) = (cds.head, cds.tail)
        val idx = binarySearch(chs, code, (n: AddrObjNode) => n.code, _ - _)
        if (idx < 0) {
          val node = AddrObjNode(code)
          chs.insert(-(idx + 1), node)
          chs = node.children
        } else {
          chs = chs(idx).children
        }
        cds = rest
      }
    }
    /**
     * False when the path is not in the tree; otherwise true only if the last node has no
     * children.
     */
    def isLeaf(codes: List[Int]): Boolean = {
      var cds: List[Int] = codes
      var chs: mutable.ArrayBuffer[AddrObjNode] = children
      while (cds.nonEmpty) {
        val idx = binarySearch(chs, cds.head, (n: AddrObjNode) => n.code, _ - _)
        if (idx < 0) return false
        chs = chs(idx).children
        cds = cds.tail
      }
      chs.isEmpty
    }
  }
  /**
   * Puts every object's root-to-self path into one tree, then marks an object as not a leaf when
   * its node has children. Example: paths [1, 2] and [1, 2, 3] leave 2 with a child, so object 2
   * gets isLeaf = false and 3 keeps true.
   */
  private def updateIsLeafFlag(addresses: Map[Int, AddrObj]): Map[Int, AddrObj] = {
    // Prepending during the leaf-to-root fold yields the root first; for a flat 3 under house 2
    // under street 1 the list is [1, 2, 3].
    def codes(ao: AddrObj) = ao.foldLeft(addresses)(Nil: List[Int])((c, o) => o.code :: c)
    logger.debug(s"Setting leaf object marker...")
    val addressTree = AddrObjTree()
    for ((_, ao) <- addresses) { // build address objects tree
      addressTree.add(codes(ao))
    }
    val res = for ((code, ao) <- addresses) yield {
      code -> (if (addressTree.isLeaf(codes(ao))) ao else ao.copy(isLeaf = false))
    }
    logger.debug(s"Leaf object marker set.")
    res
  }
}
