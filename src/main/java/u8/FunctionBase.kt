package u8

import kotlin.jvm.internal.FunctionBase as LibraryFunctionBase

/**
 * A function that also reports its arity, the number of parameters.
 */
interface FunctionBase<out R> : LibraryFunctionBase<R> {
  /**
   * Returns the arity of this function.
   */
  override val arity: Int
}
