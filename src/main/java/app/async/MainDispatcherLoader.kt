/*
 * Builds the main-looper dispatcher, yielding null if building it throws, and provides
 * Looper.asHandler, which chooses an async Handler factory by SDK level and otherwise returns a
 * plain Handler.
 */
package app.async

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

@JvmField
internal val MainDispatcher: MainDispatcherBase? = try {
    HandlerContext(Looper.getMainLooper().asHandler(async = true))
} catch (e: Throwable) {
    null
}

@Volatile
private var choreographer: Choreographer? = null

fun Looper.asHandler(async: Boolean): Handler = when {
    async && Build.VERSION.SDK_INT >= 28 -> {
        // createAsync is looked up by reflection
        val factoryMethod = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        factoryMethod.invoke(null, this) as Handler
    }
    // Below SDK 28, tries the hidden constructor with async set to true; only a missing
    // constructor falls back, and other reflection errors propagate.
    async -> {
        try {
            Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java).newInstance(this, null, true)
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor
            Handler(this)
        }
    }
    else -> Handler(this)
}
