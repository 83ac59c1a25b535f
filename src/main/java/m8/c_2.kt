@file:JvmName("c_2")
@file:Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package m8

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates a coroutine that runs this suspending block with [receiver] and resumes [completion] with its result.
 * The returned continuation is not intercepted.
 */
fun <R, T> Function2<R, Continuation<T>, Any?>.a(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    // Both branches use the wrapped completion, never completion directly.
    val probeCompletion = probeCoroutineCreated(completion)
    // Blocks of type BaseContinuationImpl build their own continuation through create, which skips the state machine
    // below.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        if (context === EmptyCoroutineContext) {
            // The two objects differ only in their base class and in whether the context is passed
            // on.
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                // 0: not started, 1: block invoked, 2: result received
                private var state = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (state) {
                            0 -> {
                                // State moves before the block runs, so the block's result coming
                                // back through invokeSuspend takes branch 1 instead of starting the block a
                                // second time.
                                state = 1
                                result.getOrThrow()
                                (this@a as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
                            }
                            1 -> {
                                // The second call hands result on unchanged; any third call
                                // throws.
                                state = 2
                                result.getOrThrow()
                            }
                            else -> throw IllegalStateException("This coroutine had already completed")
                        }
            } as Continuation<Unit>
        } else {
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                // 0: not started, 1: block invoked, 2: result received
                private var state = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (state) {
                            0 -> {
                                state = 1
                                result.getOrThrow()
                                (this@a as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
                            }
                            1 -> {
                                state = 2
                                result.getOrThrow()
                            }
                            else -> throw IllegalStateException("This coroutine had already completed")
                        }
            } as Continuation<Unit>
        }
    }
}

/**
 * Returns the intercepted continuation of this continuation, or this continuation itself when there is none.
 */
fun <T> Continuation<T>.b(): Continuation<T> =
        ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>
