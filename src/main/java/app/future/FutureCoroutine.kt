/*
 * Couples a coroutine to a CompletableFuture both ways: the coroutine's result or failure
 * completes the future, and the future's completion cancels the coroutine.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.future

import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import java.util.concurrent.CompletableFuture
import java.util.function.BiConsumer
import kotlin.coroutines.CoroutineContext

internal class FutureCoroutine<T>(
    context: CoroutineContext,
    private val future: CompletableFuture<T>
) : AbstractCoroutine<T>(context, true, true), BiConsumer<T?, Throwable?> {
    override fun onCancelled(cause: Throwable, handled: Boolean) {
        // completeExceptionally returns false when the future was already done; an exception
        // nobody handled then goes to the context's exception handler rather than being dropped.
        if (!future.completeExceptionally(cause) && !handled) {
            handleCoroutineException(context, cause)
        }
    }

    override fun onCompleted(value: T) {
        future.complete(value)
    }

    // Completion of the future (also by cancelling it) cancels the coroutine
    override fun accept(t: T?, u: Throwable?) {
        cancel()
    }
}
