/*
 * Loads data-access permissions from a remote permissions endpoint and streams them as rendered
 * access-control records. `source` calls `getPermissionsFromVirsis`, which fetches a JSON array
 * either through `apiParvaldnieks` with a token or directly through `client`, and turns each
 * object into a `virsis_permission` via `JsonToAny` and `fill`. `toAccessControlRecord` then
 * builds one `data_access_control` per rights tree. It must read the monitoring flags before
 * `optimizeAccessControlTree` mutates and clears them. Records that are expired, empty or not yet
 * near their start are dropped before rendering.
 */
package dagr

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.HttpRequest
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import org.apache.pekko.stream.scaladsl.Source
import org.mojoz.querease.Querease

import com.typesafe.config.Config

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import scala.util.Try
import spray.json._
import org.mojoz.querease.Dto
import org.mojoz.querease.DtoWithId
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

object DataFromVirsis {
  /**
   * The root of a rights tree; unlike child nodes it also carries filter and search lists, which
   * `optimizeAccessControlTree` cleans or sets to None.
   */
  class access_control_tree extends access_control_tree_property with Dto {
    var filters: Option[List[access_control_tree_filters]] = None
    var search: Option[List[access_control_tree_search]] = None
    var can_monitoring_view_previous: Option[Boolean] = None
  }
  class access_control_tree_filters extends Dto {
    var filter: String = _
  }
  class access_control_tree_property extends Dto {
    var name: String = _
    var read_access: String = _
    var monitoring: Option[String] = None // full, trigger, store
    var is_monitorable: Option[Boolean] = None
    var is_retrievable_by_monitoring: Option[Boolean] = None
    var is_view_by_monitoring_actual: Option[Boolean] = None
    var properties: List[access_control_tree_property] = Nil
  }
  class access_control_tree_search extends Dto {
    var name: String = _
  }
  /**
   * One output record per rights tree; `toAccessControlRecord` fills every field, and `use_count`
   * is removed from the map before rendering.
   */
  class data_access_control extends Dto {
    var consumer_identity: String = _
    var service_name: String = _
    var permission_number: String = _
    var purpose_of_use: String = _
    var use_count: java.lang.Long = _
    var use_count_quota: java.lang.Long = _
    var valid_from: OffsetDateTime = _
    var valid_to: OffsetDateTime = _
    var virsis_id: java.lang.Long = _
    var access_control_tree: access_control_tree = _
    var access_control_tree_via_monset: Option[access_control_tree] = None
  }
  class virsis_permission extends Dto {
    var permission: virsis_permission_permission = _
  }
  /**
   * Mirrors the incoming permission JSON, so its fields use camelCase and dates stay as strings
   * until `dateStringToOffsetDateTime` converts them.
   */
  class virsis_permission_permission extends DtoWithId {
    var id: java.lang.Long = _
    var name: String = _
    var purposeOfDataUse: String = _
    var serviceDateFrom: String = _
    var serviceDateTill: String = _
    var informationServiceCount: java.lang.Long = _
    var informationServiceCountUsed: java.lang.Long = _
    var acceptDate: String = _
    var receiver: virsis_permission_permission_receiver = _
    var dagrRigths: List[virsis_permission_permission_dagrRigths] = Nil
    var termination: virsis_permission_permission_termination = _
  }
  class virsis_permission_permission_dagrRigths extends Dto {
    var tree: access_control_tree = _
  }
  class virsis_permission_permission_receiver extends Dto {
    var name: String = _
    var registrationNumber: String = _
  }
  class virsis_permission_permission_termination extends Dto {
    var terminationDateFrom: String = _
    var serviceTerminationDateFrom: String = _
  }

  object JsonToAny {
    /**
     * Turns parsed JSON into plain Scala values for `Dto.fill`: objects become Maps, arrays Lists,
     * JSON null becomes null. A whole number like 3 becomes Long 3, while 3.5 stays a BigDecimal.
     */
    def apply(value: JsValue): Any = value match {
      case f: JsObject => f.fields.map { case (k, v) => (k -> apply(v)) }.toMap
      case f: JsArray => f.elements.map(e => apply(e)).toList
      case f: JsString => f.value
      case t: JsNumber if t.value.isWhole => t.value.toLong
      case f: JsNumber => f.value
      case f: JsBoolean => f.value
      case JsNull  => null
    }
  }

  def optimizeAccessControlTree(tree: access_control_tree): access_control_tree = {
    // Only an explicit false survives; true and None both collapse to None.
    tree.can_monitoring_view_previous = tree.can_monitoring_view_previous match {
      case Some(false) => Some(false)
      case _ => None
    }
    def optimizeAccessControlTreeFilters(tree: access_control_tree): Unit =
      // A null field is treated as None. Null or blank filter entries are removed, and a list left
      // empty becomes None.
      tree.filters = (Option(tree.filters).getOrElse(None)
        filter (_ != null)
        map (_.filter(f => f != null && f.filter != null && f.filter.trim != ""))
        filter (_.nonEmpty))
    def optimizeAccessControlTreeSearch(tree: access_control_tree): Unit =
      tree.search = (Option(tree.search).getOrElse(None)
        filter (_ != null)
        map (_.filter(s => s != null && s.name != null && s.name.trim != ""))
        filter (_.nonEmpty))
    // returns is_monitorable, is_retrievable_by_monitoring flags of tree and its child nodes;
    // changes received tree object:
    // - clears is_monitorable, is_retrievable_by_monitoring and is_view_by_monitoring_actual,
    // - may clear properties;
    // - sets monitoring to full, trigger, store or None
    def optimizeAccessControlTreeProperties(tree: access_control_tree_property): (Boolean, Boolean) = {
      // Seeds the fold with this node's own flags; children are ORed in, so a monitorable parent
      // with a retrievable child yields (true, true) and monitoring "full".
      val thisMonitoringFlags = (tree.is_monitorable == Some(true), tree.is_retrievable_by_monitoring == Some(true))
      val monitoringFlags =
        Option(tree.properties).map { properties =>
          properties.foldLeft(thisMonitoringFlags) { (res, tree) =>
            // Recursion mutates each child before the parent is finished, so every descendant is
            // normalised too.
            val treeRes = optimizeAccessControlTreeProperties(tree)
            (res._1 || treeRes._1, res._2 || treeRes._2)
          }
        }.getOrElse(thisMonitoringFlags)
      // An empty list is stored as null, so that it is not rendered as an empty list.
      if (tree.properties != null && tree.properties.isEmpty) tree.properties = null
      // Any value other than "full" or "partial", including null, falls through to the default
      // case and is normalised to "none".
      tree.read_access match {
        case "full" => tree.properties = null // no need for properties
        case "partial" => // keep properties
        case _ =>
          tree.read_access = "none"
      }
      tree.monitoring = monitoringFlags match {
        case (true, true)   => Some("full")
        case (true, false)  => Some("trigger")
        case (false, true)  => Some("store")
        case _              => None
      }
      // These flags are cleared only after `monitoringFlags` has been computed from them; callers
      // needing the raw flags must read them before this method runs.
      tree.is_monitorable = None
      tree.is_retrievable_by_monitoring = None
      tree.is_view_by_monitoring_actual = None
      monitoringFlags
    }

    optimizeAccessControlTreeFilters(tree)
    optimizeAccessControlTreeSearch(tree)
    optimizeAccessControlTreeProperties(tree)
    tree
  }

  /** Builds a separate tree of the properties viewable by monitoring, or None if there are none.
    */
  def buildAccessControlTreeViaMonset(tree: access_control_tree_property): Option[access_control_tree] = {
    // returns new property if it or any of its descendants is_view_by_monitoring_actual, else None
    def buildProperty(prop: access_control_tree_property): Option[access_control_tree_property] = {
      // Children are built first, so a node is kept if any descendant, however deep, is marked
      // viewable.
      val childVias = Option(prop.properties).getOrElse(Nil).flatMap(buildProperty(_).toList)
      val thisView = prop.is_view_by_monitoring_actual == Some(true)
      if (thisView || childVias.nonEmpty) {
        val newProp = new access_control_tree_property
        newProp.name = prop.name
        // Every kept node gets "partial" access, so only the marked branches are exposed.
        newProp.read_access = "partial"
        newProp.properties = if (childVias.isEmpty) null else childVias
        Some(newProp)
      } else None
    }
    // The surviving root property is copied into a tree object; filters and search stay unset here
    // and are supplied by the caller.
    buildProperty(tree)
      .map { prop =>
        val result = new access_control_tree
        result.name = prop.name
        result.read_access = prop.read_access
        result.properties = prop.properties
        result
      }
  }

  /**
   * Null-safe recursive check on raw flags; it gives a wrong answer after
   * `optimizeAccessControlTree` has cleared `is_monitorable`.
   */
  def hasAnyMonitorableProperty(tree: access_control_tree_property): Boolean =
    tree != null && (tree.is_monitorable == Some(true) ||
      Option(tree.properties).map(_.exists(hasAnyMonitorableProperty)).getOrElse(false))
}

import DataFromVirsis._
class DataFromVirsis(
  override val config: Config,
  querease: Querease,
  apiParvaldnieks: ApiParvaldnieks,
  client: HttpClient,
)(
  implicit system: ActorSystem, ec: ExecutionContext,
) extends ConnectorData {

  /**
   * The scope is URL-encoded into a single ("scope", value) pair; with no scope configured the
   * list is empty.
   */
  lazy val withScope = Option("remote.api-parvaldnieks.virsis.scope")
    .filter(config.hasPath)
    .map(config.getString)
    .map(s => List(("scope", URLEncoder.encode(s, StandardCharsets.UTF_8))))
    .getOrElse(Nil)

  val virsisEndpointUri =
    config.getString("remote.api-parvaldnieks.virsis.permissions")
  /**
   * The same config path decides the fetch route: present means token-based access through
   * `apiParvaldnieks`, absent means a direct request.
   */
  val virsisUseApiParvaldnieks =
    config.hasPath("remote.api-parvaldnieks.virsis.scope")

  /**
   * A permission is skipped while its start, minus `PreloadInterval`, is still ahead. With
   * valid_from 20:00 and 4 hours: at 15:00 16:00 is later, so it is skipped; at 17:00 it is kept.
   */
  def isSkippable(dac: data_access_control): Boolean =
    dac.valid_from != null && // permissions wih no valid_from are ok
      dac.valid_from.toInstant.minus(PreloadInterval.toMillis, ChronoUnit.MILLIS).toEpochMilli >
        System.currentTimeMillis

  /**
   * Expired when the used count, with null read as 0, reaches the quota (10 of 10 counts). It is
   * also expired once valid_to has passed, or empty when access is "none" and nothing is
   * monitorable.
   */
  def isExpiredOrEmpty(dac: data_access_control, hasMonitorableProperty: Boolean): Boolean = {
    (dac.use_count_quota != null && Option(dac.use_count).map(_.longValue).getOrElse(0L) >= dac.use_count_quota) ||
      (dac.valid_to != null && dac.valid_to.toInstant.isBefore(Instant.now)) ||
      (dac.access_control_tree.read_access == "none" && !hasMonitorableProperty)
  }

  val PreloadInterval = 4.hours

  val zoneId: ZoneId =
    ZoneId.of(config.getString("data.timezone"))

  lazy val renderer = new Renderer(config, querease, "data_access_control")

  /**
   * Parses an ISO date such as 2020-01-31 as midnight in the configured zone; null input yields
   * null.
   */
  def dateStringToOffsetDateTime(dateString: String) =
    Option(dateString).map { _ =>
      ZonedDateTime
        .of(LocalDate.parse(dateString).atStartOfDay, zoneId)
        .toOffsetDateTime
    }.orNull

  implicit val qe: Querease = querease

  /**
   * Yields no records if the receiver registration number or the permission id is missing, or no
   * non-null named rights tree remains; otherwise each tree gives one candidate record.
   */
  def toAccessControlRecord(permission: virsis_permission): Seq[Record] = {
    val src = permission.permission
    def accessControlSeqOpt = for {
      receiver_reg_nr <- Option(src.receiver).map(_.registrationNumber).filter(_ != null)
      permission_number <- Option(src.id).map(_.toString)
      permissions <- Option(src.dagrRigths)
        .map(_ filter (_ != null))
        .map(_ map (_.tree))
        .map(_ filter (_ != null))
        .map(_ filter (_.name != null))
        .filter(_.size > 0)
        .map(_ map { permission =>
          // Taken before optimisation, because `optimizeAccessControlTree` clears
          // `is_monitorable`.
          val hasMonitorableProperty = hasAnyMonitorableProperty(permission)
          val dac = new data_access_control
          // Built before optimizeAccessControlTree too, which clears is_view_by_monitoring_actual.
          val viaMonset = buildAccessControlTreeViaMonset(permission)
          val act = optimizeAccessControlTree(permission)
          // `act.filters` has already been cleaned by optimisation, so the monitoring tree shares
          // the same filter list.
          viaMonset.foreach(_.filters = act.filters) // apply original filters for monitoring access
          dac.consumer_identity = receiver_reg_nr
          dac.service_name = permission.name
          dac.permission_number = permission_number
          dac.use_count = src.informationServiceCountUsed
          dac.use_count_quota = src.informationServiceCount
          dac.purpose_of_use = src.purposeOfDataUse
          // Dates are converted with the configured zone, so the validity checks below compare
          // real instants.
          dac.valid_from = dateStringToOffsetDateTime(src.serviceDateFrom)
          dac.valid_to = dateStringToOffsetDateTime(src.serviceDateTill)
          dac.virsis_id = src.id
          dac.access_control_tree = act
          dac.access_control_tree_via_monset = viaMonset
          (dac, hasMonitorableProperty)
        })
    } yield permissions
    val accessControlSeq = accessControlSeqOpt.getOrElse(Nil)
    accessControlSeq flatMap { case (accessControl, hasMonitorableProperty) =>
      // Expired or empty permissions are dropped first; the rest are rendered only if they are not
      // too far in the future.
      if (isExpiredOrEmpty(accessControl, hasMonitorableProperty)) {
        Nil
      } else if (!isSkippable(accessControl)) {
        // `use_count` is left out of the rendered map, though it is still used in the expiry check
        // above.
        Seq(renderer.renderKeyAndValue(accessControl.toMap - "use_count"))
      } else Nil
    }
  }

  /** Fetches permissions from VIRSIS and provides them as pekko stream `Source` of access control records.
    */
  override def source(
    ts: Option[RemoteRecordTimestampInfo],
    schedulerInfo: SchedulerInfo,
  ): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] =
    // The whole permission list is fetched before any record is emitted; a failed fetch fails the
    // returned Future.
    getPermissionsFromVirsis(Uri(virsisEndpointUri + "/permissions"))
      .map { permissions =>
        // Always returns Some, with an empty `SourceInfo`; the materialized completion callback
        // does nothing.
        Some((
          SourceInfo(null),
          Source
            .fromIterator(() => permissions.iterator)
            .flatMapConcat { permission =>
              // `flatMapConcat` keeps permission order and expands each permission into zero or
              // more records.
              Source.fromIterator(() => toAccessControlRecord(permission).iterator)
            }
            .mapMaterializedValue(_ => (_: Try[_]) => ())
        ))
      }

  private def getPermissionsFromVirsis(
    permissionsEndpointUri: Uri
  )(implicit
    system: ActorSystem,
    ec: ExecutionContext,
  ): Future[Seq[virsis_permission]] = {
    import HttpResponseParser.toJsArrayUnmarshaller
    // The same query parameter is sent on both fetch routes.
    val queryParams = Map("isDAGR" -> "true")
    val futureJsArray =
      if (virsisUseApiParvaldnieks) {
        for {
          token <- apiParvaldnieks.getToken(withScope)
          // The token request must finish first, because the data request depends on it.
          jsArray <- apiParvaldnieks.getData[JsArray](token, queryParams, permissionsEndpointUri.toString, withTransactionId = true)
        } yield jsArray
      } else {
        val uri = permissionsEndpointUri.withQuery(Uri.Query(queryParams))
        val headers = scala.collection.immutable.Seq(
          RawHeader("Authorization", s"Bearer x")
        )
        for {
          response <- client.doRequest(HttpRequest(uri = uri, headers = headers))
          // Buffers the whole body, failing if it is not received within 10 seconds.
          entityStrict <- response.entity.toStrict(10.seconds)
        } yield entityStrict.data.utf8String.parseJson match {
          case jsArray: JsArray => jsArray
          case x =>
            sys.error(
              s"Unexpected permission array class: ${Option(x).map(_.getClass.getName).orNull}"
            )
        }
      }
    for {
      jsArray <- futureJsArray
    } yield {
      def jsValueToDtoPermission(jsValue: JsValue) = jsValue match {
        case jsObject: JsObject =>
          val permission = new DataFromVirsis.virsis_permission
          // Nested objects and arrays become Maps and Lists, which `fill` maps onto the nested DTO
          // fields.
          permission.fill(JsonToAny(jsObject).asInstanceOf[Map[String, Any]])
          permission
        case x =>
          sys.error(
            s"Unexpected ${Option(x).map(_.getClass.getName).orNull}, expecting ${classOf[JsObject].getName}"
          )
      }
      // Any non-object element fails the whole batch rather than being skipped.
      jsArray.elements.map(jsValueToDtoPermission)
    }
  }
}
