package u8

class k_2(private val jClass: Class<*>, private val moduleName: String) : d_2 {
  override fun a(): Class<*> = jClass

  /**
   * Equality and hash use only the class; moduleName is ignored.
   */
  override fun equals(other: Any?): Boolean =
          other is k_2 &&
          jClass == other.jClass

  override fun hashCode(): Int =
          jClass.hashCode()

  override fun toString(): String =
          "$jClass (Kotlin reflection is not available)"
}
