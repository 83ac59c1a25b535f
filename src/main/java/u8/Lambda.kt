package u8

import java.io.Serializable
import kotlin.jvm.internal.Reflection

/**
 * The abstract superclass of all lambda expressions.
 */
abstract class Lambda<out R : Any?>(override val arity: Int) : FunctionBase<R>, Serializable {

  /**
   * Rendering is delegated to Reflection instead of the class@hash default.
   */
  override fun toString(): String = Reflection.renderLambdaToString(this)
}
