/*
 * Starts coroutines through their dispatcher in cancellable mode. If starting throws, the error is
 * reported to a given continuation and then rethrown.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.Continuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes with the failure first so the coroutine completes with it, then rethrows so the caller
 * sees the error as well.
 */
private fun resumeWithException(continuation: Continuation<*>, e: Throwable) {
    continuation.resumeWith(Result.failure(e))
    throw e
}

public fun startCoroutine(continuation: Continuation<Unit>, fatal: Continuation<*>) {
    try {
        continuation.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(fatal, e)
    }
}

public fun <R, T> startCoroutineCancellable(
    block: suspend R.() -> T, receiver: R, completion: Continuation<T>, onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is built without interception, then wrapped by its context's interceptor
        // before the first resume.
        block.createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithException(completion, e)
    }
}
