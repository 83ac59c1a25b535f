/*
 * Launches a coroutine whose outcome completes a CompletableFuture. The future, once completed or
 * cancelled from outside, cancels the coroutine in turn.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.future

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.newCoroutineContext
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun <T> startFuture(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T
): CompletableFuture<T> {
    // A lazy coroutine would never be started, leaving the future incomplete, so require throws
    // IllegalArgumentException instead.
    require(!start.isLazy) { "$start start is not supported" }
    val newContext = scope.newCoroutineContext(context)
    val future = CompletableFuture<T>()
    val coroutine = FutureCoroutine(
        newContext,
        future
    )
    future.whenComplete(coroutine)
    coroutine.start(start, coroutine, block)
    return future
}
