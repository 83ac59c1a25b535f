package u8

import java.io.Serializable

/**
 * The abstract superclass of all lambda expressions.
 */
abstract class Lambda<out R : Any?>(override val arity: Int) : FunctionBase<R>, Serializable {

  /**
   * Rendering is delegated to r_2 instead of the class@hash default.
   */
  override fun toString(): String = r_2.renderLambdaToString(this)
}
