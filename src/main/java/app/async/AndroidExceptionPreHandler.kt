/*
 * A coroutine exception handler that, only on SDK levels 26 and 27, looks up Thread's public
 * static getUncaughtExceptionPreHandler by reflection, caches the result, and passes each
 * exception to the handler that method returns.
 */
package app.async

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class AndroidExceptionPreHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    @Volatile
    private var _preHandler: Any? = this // uninitialized marker

    private fun getPreHandler(): Method? {
        _preHandler.let { if (it != this) return it as Method? }
        return try {
            Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler").takeIf {
                Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers)
            }
        } catch (e: Throwable) {
            null
        }.also { _preHandler = it }
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Build.VERSION.SDK_INT !in 26 until 28) return
        val preHandler = getPreHandler()

        val result = preHandler?.invoke(null)

        (result as? Thread.UncaughtExceptionHandler)?.uncaughtException(Thread.currentThread(), exception)
    }
}
