// Stand-in for the DTO traits of org.mojoz.querease (org.mojoz.querease.Dto, DtoWithId): `fill(map)` and `toMap` by reflection
// over the vars of the class and its superclasses. Written only from the dagr callers (DataFromVirsis, DataFromVzd,
// CsddApi).
package org.mojoz.querease

import java.lang.reflect.{Field, Modifier, ParameterizedType}
import java.{util => ju}

import scala.collection.immutable.ListMap
import scala.jdk.CollectionConverters._
import scala.util.Try

trait Dto {
  /** Sets the vars named by the map's keys (other keys are ignored, absent vars are left as they are). Values are
    * converted to the var types with qe.convertToType; maps become nested Dtos, lists become Lists, values of Option
    * vars are wrapped in Some; a null value sets null. */
  def fill(values: Map[String, Any])(implicit qe: Querease): this.type = {
    Dto.vars(getClass).foreach { case (f, genericType) =>
      values.get(f.getName).foreach { v =>
        val converted = Dto.convert(v, genericType, this, f.getName)
        if (converted != null || !f.getType.isPrimitive) f.set(this, converted)
      }
    }
    this
  }

  /** The vars as a map in declaration order (superclass vars first); nested Dtos become maps, also inside Lists and
    * Options. */
  def toMap(implicit qe: Querease): Map[String, Any] =
    ListMap(Dto.vars(getClass).map(_._1).map(f => f.getName -> Dto.toMapValue(f.get(this))): _*)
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
          .filter(f => !Modifier.isStatic(f.getModifiers) && setterNames.contains(f.getName + "_$eq"))
          .map { f =>
            f.setAccessible(true)
            f -> Try(cls.getDeclaredMethod(f.getName).getGenericReturnType).getOrElse(f.getGenericType)
          }
      }
    })

  private def toMapValue(v: Any)(implicit qe: Querease): Any = v match {
    case d: Dto => d.toMap
    case o: Option[?] => o.map(toMapValue)
    case s: Seq[?] => s.map(toMapValue)
    case x => x
  }

  private def toList(v: Any, name: String): List[Any] = v match {
    case s: Iterable[?] if !s.isInstanceOf[Map[?, ?]] => s.toList
    case l: ju.List[?] => l.asScala.toList
    case a: Array[?] => a.toList
    case x => sys.error(s"Field '$name': expecting a list, got ${x.getClass.getName}")
  }

  private def convert(v: Any, t: java.lang.reflect.Type, owner: Dto, name: String)(implicit qe: Querease): Any =
    if (v == null) null
    else t match {
      case p: ParameterizedType =>
        val raw = p.getRawType.asInstanceOf[Class[?]]
        val arg = p.getActualTypeArguments.head
        if (classOf[Option[?]].isAssignableFrom(raw)) v match {
          case o: Option[?] => o.map(convert(_, arg, owner, name))
          case x => Some(convert(x, arg, owner, name))
        } else if (classOf[Iterable[?]].isAssignableFrom(raw) && !classOf[Map[?, ?]].isAssignableFrom(raw)) {
          val list = toList(v, name).map(convert(_, arg, owner, name))
          if (raw.isInstance(list)) list else list.toVector
        } else convert(v, raw, owner, name)
      case c: Class[?] if classOf[Dto].isAssignableFrom(c) => v match {
        case d: Dto if c.isInstance(d) => d
        case m: Map[?, ?] => newInstance(c, owner).fill(m.asInstanceOf[Map[String, Any]])
        case m: ju.Map[?, ?] => newInstance(c, owner).fill(m.asScala.toMap.asInstanceOf[Map[String, Any]])
        case x => sys.error(s"Field '$name': expecting an object, got ${x.getClass.getName}")
      }
      case c: Class[?] if c == classOf[Object] => v
      case c: Class[?] if c == classOf[Option[?]] => v match { // Option of a primitive: no type argument to convert to
        case o: Option[?] => o
        case x => Some(x)
      }
      case c: Class[?] if classOf[Iterable[?]].isAssignableFrom(c) && !classOf[Map[?, ?]].isAssignableFrom(c) =>
        toList(v, name)
      case c: Class[?] =>
        try qe.convertToType(v, c) catch {
          case e: Exception => throw new IllegalArgumentException(s"Field '$name': ${e.getMessage}", e)
        }
      case _ => v
    }

  /** A new instance of a Dto class: no-argument constructor, or an inner class constructor taking the owner's outer
    * instance. */
  private def newInstance(c: Class[?], owner: Dto): Dto = {
    val ctors = c.getDeclaredConstructors
    ctors.find(_.getParameterCount == 0).map { ctor =>
      ctor.setAccessible(true); ctor.newInstance().asInstanceOf[Dto]
    }.orElse {
      val outer = Iterator.iterate[Class[?]](owner.getClass)(_.getSuperclass).takeWhile(_ != null)
        .flatMap(_.getDeclaredFields.find(_.getName == "$outer")).nextOption()
        .map { f => f.setAccessible(true); f.get(owner) }
      ctors.find(ct => ct.getParameterCount == 1 && outer.exists(ct.getParameterTypes.head.isInstance)).map { ctor =>
        ctor.setAccessible(true); ctor.newInstance(outer.get.asInstanceOf[AnyRef]).asInstanceOf[Dto]
      }
    }.getOrElse(sys.error(s"Can not create an instance of ${c.getName}"))
  }
}
