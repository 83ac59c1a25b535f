@file:JvmName("c_2")
@file:Suppress("UNCHECKED_CAST")

package m8

import j8.o_2
import j8.u_2
import l8.d_2
import n8.a_2
import n8.j_2
import app.util.functions.p_2

/**
 * Creates a coroutine that runs this suspending block with [receiver] and resumes [completion] with its result.
 * The returned continuation is not intercepted.
 */
fun <R, T> p_2<R, d_2<T>, Any?>.a(receiver: R, completion: d_2<T>): d_2<u_2> {
    // Both branches use the wrapped completion, never completion directly.
    val probeCompletion = n8.h_2.a(completion)
    // Blocks of type a_2 build their own continuation through g, which skips the state machine
    // below.
    return if (this is a_2) {
        g(receiver, probeCompletion)
    } else {
        val context = probeCompletion.f()
        if (context === l8.h_2.n) {
            // The two objects differ only in their base class and in whether the context is passed
            // on.
            object : j_2(probeCompletion as d_2<Any?>) {
                // 0: not started, 1: block invoked, 2: result received
                private var state = 0

                override fun k(result: Any?): Any? =
                        when (state) {
                            0 -> {
                                // State moves before the block runs, so the block's result coming
                                // back through k takes branch 1 instead of starting the block a
                                // second time.
                                state = 1
                                o_2.b(result)
                                (this@a as p_2<R, d_2<Any?>, Any?>).h(receiver, this)
                            }
                            1 -> {
                                // The second call hands result on unchanged; any third call
                                // throws.
                                state = 2
                                o_2.b(result)
                                result
                            }
                            else -> throw IllegalStateException("This coroutine had already completed")
                        }
            } as d_2<u_2>
        } else {
            object : n8.d_2(probeCompletion as d_2<Any?>, context) {
                // 0: not started, 1: block invoked, 2: result received
                private var state = 0

                override fun k(result: Any?): Any? =
                        when (state) {
                            0 -> {
                                state = 1
                                o_2.b(result)
                                (this@a as p_2<R, d_2<Any?>, Any?>).h(receiver, this)
                            }
                            1 -> {
                                state = 2
                                o_2.b(result)
                                result
                            }
                            else -> throw IllegalStateException("This coroutine had already completed")
                        }
            } as d_2<u_2>
        }
    }
}

/**
 * Returns the intercepted continuation of this continuation, or this continuation itself when there is none.
 */
fun <T> d_2<T>.b(): d_2<T> =
        ((this as? n8.d_2)?.m() ?: this) as d_2<T>
