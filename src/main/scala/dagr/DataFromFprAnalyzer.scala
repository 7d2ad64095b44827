package dagr

import scala.collection.immutable.VectorMap
import scala.xml.{Elem, Node, XML}

/**
 * Turns the body of one asynchronous person request (GetPersons...AsinhrDAGR, Get...AsinhrDAGR)
 * into one record per asked person and field. The body reads:
 * {{{
 * <GetPersonsNameAsinhrDAGRResponseStructure>
 *   <PersonList>
 *     <Person><PersonCode>01010112345</PersonCode><Name>...</Name></Person>
 *   </PersonList>
 * </GetPersonsNameAsinhrDAGRResponseStructure>
 * }}}
 * The field is the method name without "Get", "Persons" and "AsinhrDAGR" ("Name" here); a person is
 * keyed by PersonCode, or by NonRegisteredPersonId in non-registered person responses.
 */
object DataFromFprAnalyzer {

  private val MethodNamePattern = """Get(?:Persons)?(\w+)AsinhrDAGR""".r
  private val ResponseStructurePattern = """(\w+)ResponseStructure""".r
  private val PersonKeyLabels = Set("PersonCode", "NonRegisteredPersonId")

  private def fieldName(methodName: String): String = methodName match {
    case MethodNamePattern(name) => name
    case _ => sys.error(s"Unexpected person request method name: $methodName")
  }

  /**
   * Fields in the order of PMLP.personEventCodeToRequestFactorySeq; event codes sharing a request
   * (67 and 68) share the field.
   */
  val fieldToIndex: Map[String, Int] =
    PMLP.personEventCodeToRequestFactorySeq
      .collect { case (_, requestFactory) if requestFactory != null => fieldName(requestFactory(Set.empty).methodName) }
      .distinct.zipWithIndex.toMap

  private val personCodeFieldName: String =
    fieldName(PMLP.personEventCodeToRequestFactory(PMLP.PersonCodeEventRequestCode)(Set.empty).methodName)

  // A nil element is null, a leaf is its text, and children repeating a label become a list.
  private def nodeToValue(node: Node): Any =
    if (node.\@("{http://www.w3.org/2001/XMLSchema-instance}nil") == "true") null
    else {
      val elems = node.child.collect { case e: Elem => e }
      if (elems.isEmpty) node.text
      else elemsToMap(elems)
    }

  private def elemsToMap(elems: scala.collection.Seq[Elem]): Map[String, Any] =
    VectorMap(elems.map(_.label).distinct.map { label =>
      val sameLabel = elems.filter(_.label == label)
      if (sameLabel.size == 1) label -> nodeToValue(sameLabel.head)
      else label -> sameLabel.map(nodeToValue).toList
    }.toSeq: _*)

  /**
   * Persons asked but missing from the response, and persons without data elements, get a null
   * value: the field has no value now. For a person code response, each person found (and any
   * other PersonCode inside its data, such as a new code) asks for the person's other events.
   */
  def analyze(personCodes: Set[String], responseBody: String, minRownum: Long): (Seq[Record], Seq[(Int, String)]) = {
    val xml = XML.loadString(responseBody)
    val field = xml.label match {
      case ResponseStructurePattern(methodName) => fieldName(methodName)
      case label => sys.error(s"Unexpected person response element: $label")
    }
    val persons = (xml \ "PersonList" \ "Person").map { person =>
      val elems = person.child.collect { case e: Elem => e }
      val code = elems.find(e => PersonKeyLabels.contains(e.label)).map(_.text.trim)
        .getOrElse(sys.error(s"No person code in $field response person $person"))
      val data = elems.filterNot(e => PersonKeyLabels.contains(e.label))
      (code, person, if (data.isEmpty) null else DataParserUtils.toJsonString(elemsToMap(data)))
    }
    val foundCodes = persons.map(_._1).toSet
    val records =
      persons.map { case (code, _, value) => Record(s"$code/$field", null, value, minRownum) } ++
        (personCodes -- foundCodes).toSeq.sorted.map(code => Record(s"$code/$field", null, null, minRownum))
    val alsoExplore =
      if (field != personCodeFieldName) Nil
      else persons.filter(_._3 != null).flatMap { case (_, person, _) =>
        val codes = (person \\ "PersonCode").map(_.text.trim).filter(_ != "").distinct
        PMLP.PersonOtherEventsRequestCodes.flatMap(eventCode => codes.map(code => (eventCode, code)))
      }
    (records, alsoExplore)
  }
}
