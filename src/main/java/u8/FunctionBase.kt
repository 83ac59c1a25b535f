package u8

import j8.c_2

/**
 * A function that also reports its arity, the number of parameters.
 */
interface FunctionBase<out R> : c_2<R> {
  /**
   * Returns the arity of this function.
   */
  public val arity: Int
}
