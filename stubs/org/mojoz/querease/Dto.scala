// Stand-in for the DTO traits of org.mojoz.querease (org.mojoz.querease.Dto, DtoWithId): `fill(map)`, `toMap` and equality
// by reflection over the vars of the class and its superclasses. Written only from the dagr callers (DataFromVirsis, DataFromVzd,
// CsddApi).
package org.mojoz.querease

import java.lang.reflect.{Field, ParameterizedType}

import scala.collection.immutable.ListMap
import scala.util.Try

trait Dto {
  /** Sets the vars named by the map's keys (other keys are ignored, absent vars are left as they are). Values are
    * converted to the var types with qe.convertToType; maps become nested Dtos, lists become Lists, values of Option
    * vars are wrapped in Some; a null value sets null. */
  def fill(values: Map[String, Any])(implicit qe: Querease): this.type = {
    Dto.vars(getClass).foreach { case (f, genericType) =>
      values.get(f.getName).foreach { v =>
        f.set(this, Dto.convert(v, genericType, f.getName))
      }
    }
    this
  }

  /** The vars as a map in declaration order (superclass vars first); nested Dtos become maps, also inside Lists and
    * Options. */
  def toMap(implicit qe: Querease): Map[String, Any] =
    ListMap(Dto.vars(getClass).map(_._1).map(f => f.getName -> Dto.toMapValue(f.get(this))): _*)

  /** Equal by class and the values of the vars. */
  override def equals(other: Any): Boolean = other match {
    case d: Dto => d.getClass == getClass && Dto.values(d) == Dto.values(this)
    case _ => false
  }
  override def hashCode: Int = Dto.values(this).hashCode
}

trait DtoWithId extends Dto {
  var id: java.lang.Long
}

object Dto {
  private val cache = new java.util.concurrent.ConcurrentHashMap[Class[?], Seq[(Field, java.lang.reflect.Type)]]()

  /** Fields of vars (a field with a `<name>_$eq` setter), superclass fields first, with their generic types (read off
    * the getters: the fields themselves carry erased types). */
  private def vars(c: Class[?]): Seq[(Field, java.lang.reflect.Type)] =
    cache.computeIfAbsent(c, { c =>
      def classes(c: Class[?]): List[Class[?]] =
        if (c == null || c == classOf[Object]) Nil else classes(c.getSuperclass) :+ c
      classes(c).flatMap { cls =>
        val setterNames = cls.getDeclaredMethods.map(_.getName).filter(_.endsWith("_$eq")).toSet
        cls.getDeclaredFields.toList
          .filter(f => setterNames.contains(f.getName + "_$eq"))
          .map { f =>
            f.setAccessible(true)
            f -> Try(cls.getDeclaredMethod(f.getName).getGenericReturnType).getOrElse(f.getGenericType)
          }
      }
    })

  private def values(d: Dto): Seq[Any] = vars(d.getClass).map(_._1.get(d))

  private def toMapValue(v: Any)(implicit qe: Querease): Any = v match {
    case d: Dto => d.toMap
    case o: Option[?] => o.map(toMapValue)
    case s: Seq[?] => s.map(toMapValue)
    case x => x
  }

  /** Values come as Scala maps, lists and scalars; vars are Dtos, Options and Lists of them, or classes convertToType
    * knows. */
  private def convert(v: Any, t: java.lang.reflect.Type, name: String)(implicit qe: Querease): Any =
    if (v == null) null
    else t match {
      case p: ParameterizedType =>
        val arg = p.getActualTypeArguments.head
        if (p.getRawType == classOf[Option[?]]) v match {
          case o: Option[?] => o.map(convert(_, arg, name))
          case x => Some(convert(x, arg, name))
        } else v match {
          case s: Iterable[?] if !s.isInstanceOf[Map[?, ?]] => s.toList.map(convert(_, arg, name))
          case x => sys.error(s"Field '$name': expecting a list, got ${x.getClass.getName}")
        }
      case c: Class[?] if classOf[Dto].isAssignableFrom(c) => v match {
        case m: Map[?, ?] => c.getDeclaredConstructor().newInstance().asInstanceOf[Dto].fill(m.asInstanceOf[Map[String, Any]])
        case x => sys.error(s"Field '$name': expecting an object, got ${x.getClass.getName}")
      }
      case c: Class[?] =>
        try qe.convertToType(v, c) catch {
          case e: Exception => throw new IllegalArgumentException(s"Field '$name': ${e.getMessage}", e)
        }
    }
}
