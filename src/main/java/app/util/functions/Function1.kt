/*
 * Operator-invokable callable taking one P1 argument and returning a result R.
 */
package app.util.functions

interface Function1<in P1, out R : Any?> : Function<R> {

    operator fun invoke(p1: P1): R
}
