package dagr

import com.typesafe.config.Config
import org.mojoz.metadata.FieldDef
import org.mojoz.metadata.ViewDef
import org.mojoz.querease.Querease
import org.slf4j.LoggerFactory

import scala.util.control.NonFatal
import scala.collection.immutable.ListSet
import org.apache.pekko.util.ByteString

class Validator(config: Config, qe: Querease) {

  private val logger = LoggerFactory.getLogger("dagr.validator")

  /**
   * Any unrecognised setting falls back to the strictest mode, "enforced".
   */
  private val vldMode = {
    val vldModeParameter    = "data.validation"
    val vldModeValidValues  = ListSet("enforced", "enabled", "off")
    val vldModeConfig       = config.getString(vldModeParameter)
    if (vldModeValidValues contains vldModeConfig) vldModeConfig
    else {
      logger.warn(s"Unexpected value '$vldModeConfig' for configuration parameter '$vldModeParameter'. Expecting one of: " +
        vldModeValidValues.mkString(", "))
      "enforced"
    }
  }

  private val enabled  = Set("enabled", "enforced").contains(vldMode)
  private val enforced = vldMode == "enforced"

  private val decoder = JsonAnyValueDecoder

  /**
   * Built once at construction. Recursion through validationViewOpt fills processed as it goes, so
   * a parent can see which child views kept fields. A view met again inside its own recursion
   * yields nothing there, so views that refer to each other end. Only views with at least one
   * remaining field are returned.
   */
  private val nameToValidationView = {
    var processed = Map.empty[String, ViewDef] // Querease.ViewDefType
    var inProgress = Set.empty[String]
    def validationViewOpt(viewName: String): Option[ViewDef] =
      Option(enabled && !inProgress(viewName)).filter(identity).flatMap(_ =>
        qe.viewDefOption(viewName)).map { viewDef =>
        inProgress += viewName
        val clean = viewDef.copy(fields = viewDef.fields.filter(f =>
          // this field can not be null or absent or has something to validate
          !(f.nullable && (f.enum_ == null || f.enum_.isEmpty) &&
            (f.extras == null || f.extras.getOrElse("pattern", null) == null)) ||
          // this complex field was processed and has children
          (f.type_.isComplexType && processed.contains(f.type_.name) && processed(f.type_.name).fields.nonEmpty) ||
          // this custom-view complex field yields children
          (f.type_.name != viewDef.name && validationViewOpt(f.type_.name).nonEmpty) ||
          // this child-view complex field yields children
          (f.type_.name == viewDef.name && viewDef.fields.exists(f1 =>
            !f1.nullable || // this child-view field can not be null
              (f1.enum_ != null && f1.enum_.nonEmpty) ||  // or has enum values to validate
              (f1.extras != null && f1.extras.getOrElse("pattern", null) != null) || // or has pattern to validate
              // or is a complex field with validatable children
              f1.type_.isComplexType && processed.contains(f1.type_.name) && processed(f1.type_.name).fields.nonEmpty
          ))
        ).map { f =>
          // The pattern is compiled once here and stored under "regex", which validateField reads
          // instead of "pattern".
          if (f.extras == null || f.extras.getOrElse("pattern", null) == null) f
          else f.copy(extras = f.extras + ("regex" -> f.extras("pattern").toString.r))
        })
        inProgress -= viewName
        processed = processed + (viewDef.name -> clean)
        clean
      }.filter(_.fields.nonEmpty)
    qe.nameToViewDef.keys.foreach(viewName => validationViewOpt(viewName))
    processed.filter(_._2.fields.nonEmpty)
  }

  private val maxValLength = 50 // max length of value presentation, used in exception messages

  /** Returns true if non-trivial validation is defined for dataset */
  def isValidationEnabled(datasetName: String) =
    enabled && nameToValidationView.contains(datasetName)

  /** Validates record value for the dataset. If errors are found, throws exception. */
  def validate(datasetName: String, record: Record): Unit =
    // A record with a null value is not validated.
    if (record.value != null) try validateMap(
      datasetName, decoder.decodeToMap(ByteString(record.value))
    ) catch {
      case NonFatal(ex) =>
        throw new RuntimeException(
          s"Datu kvalitātes problēma ierakstam ar atslēgu '${record.key}': ${ex.getMessage}", ex)
    } else ()

  def validateAndReport(datasetName: String, record: Record): Unit =
    try validate(datasetName, record) catch {
      // In enforced mode the exception propagates to the caller. Otherwise the problem is only
      // logged and reported.
      case NonFatal(ex) if !enforced =>
        logger.warn(ex.getMessage)
        Reporter.reportProblem(datasetName, ex.getMessage, mustSendNow = false)
    }

  private def validateField(f: FieldDef, value: Any): Unit = {
    lazy val valueText =
      if (value == null) "null" else {
        val s = value.toString
        "'" + {
          if (s.length <= maxValLength) s else s.substring(0, maxValLength) + "..."
        } + "'"
      }
    if (f.enum_ != null && f.enum_.nonEmpty)
      // Values are compared as strings, so non-string values must convert to an exact enum entry.
      if (!f.enum_.contains(qe.convertToString(value)))
        sys.error(s"Lauka '${f.fieldName}' vērtība $valueText neatbilst atļauto vērtību sarakstam (${f.enum_.mkString(", ")})")
    if (f.extras != null && f.extras.getOrElse("regex", null) != null)
      // Regex.matches requires the whole string to match, not just a substring.
      if (!f.extras("regex").asInstanceOf[scala.util.matching.Regex].matches(String.valueOf(value)))
        sys.error(s"Lauka '${f.fieldName}' vērtība $valueText neatbilst šablonam '${f.extras("regex")}'")

    if (f.type_.isComplexType) {
      value match {
        // A child view with nothing to validate has no entry in nameToValidationView.
        case m: Map[String, Any]@unchecked =>
          if (nameToValidationView.contains(f.type_.name)) validateMap(f.type_.name, m)
        case x => sys.error(
          s"Lauka '${f.fieldName}' vērtība $valueText neatbilst struktūrai. " +
            s"Tika sagaidīts objekts, bet saņemta klase ${Option(x).map(_.getClass.getName).orNull}")
      }
    }
  }

  private def validateMap(viewName: String, map: Map[String, Any]): Unit = {
    // The view name must be a key of nameToValidationView, or the lookup throws. Callers gate on
    // isValidationEnabled.
    nameToValidationView(viewName).fields.foreach { f =>
      val valueOpt = map.get(f.fieldName)
      // A missing key and an explicit null are treated the same.
      if (!f.nullable && !valueOpt.exists(_ != null))
        sys.error(s"Lauka '${f.fieldName}' vērtība ir obligāta, bet lauks nav atrasts vai ir null")
      valueOpt.filter(_ != null).foreach { value =>
        // Each collection element is checked against the same field definition, so enum and
        // pattern apply per element.
        if (f.isCollection) {
          value match {
            case s: Seq[_] =>
              s.foreach(validateField(f, _))
            case x => sys.error(
              s"Lauka '${f.fieldName}' vērtība neatbilst struktūrai. " +
                s"Tika sagaidīts vērtību saraksts, bet saņemta klase ${x.getClass.getName}")
          }
        } else {
          validateField(f, value)
        }
      }
    }
  }
}
