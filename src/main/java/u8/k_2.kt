/*
 * Wraps a Java class as a declaration container without Kotlin reflection support: members throws
 * KotlinReflectionNotSupportedError.
 */
package u8

import kotlin.jvm.KotlinReflectionNotSupportedError
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KCallable

class k_2(override val jClass: Class<*>, private val moduleName: String) : ClassBasedDeclarationContainer {
  override val members: Collection<KCallable<*>>
    get() = throw KotlinReflectionNotSupportedError()

  /**
   * Equality and hashing use jClass alone; moduleName is ignored.
   */
  override fun equals(other: Any?): Boolean =
          other is k_2 &&
          jClass == other.jClass

  override fun hashCode(): Int =
          jClass.hashCode()

  override fun toString(): String =
          "$jClass (Kotlin reflection is not available)"
}
