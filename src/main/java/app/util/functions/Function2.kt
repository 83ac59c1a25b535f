/*
 * Operator-invokable callable taking arguments P1 and P2 and returning a result R.
 */
package app.util.functions

interface Function2<in P1, in P2, out R> : Function<R> {

    operator fun invoke(p1: P1, p2: P2): R
}
