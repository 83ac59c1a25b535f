@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package suppression

import java.lang.reflect.Method
import kotlin.random.FallbackThreadLocalRandom
import kotlin.random.Random

open class SuppressionHelper {

    /**
     * Adds [exception] to the suppressed exceptions of [cause] when
     * Throwable.addSuppressed is available; otherwise does nothing.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // The Method lookup runs once, on first use of SuppressedMethods; when it finds nothing,
        // the safe call skips and the exception is dropped.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Open so a subclass can supply another Random; each call builds a new instance.
     */
    open fun createPlatformImpl(): Random {
        return FallbackThreadLocalRandom()
    }

    /**
     * Use reflection to access Throwable addSuppressed and getSuppressed methods.
     */
    private object SuppressedMethods {

        /** Throwable.addSuppressed method or null if not available.  */
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { currentMethod ->
            currentMethod.name == "addSuppressed" &&
                    currentMethod.parameterTypes.singleOrNull() == Throwable::class.java
        }

        /** Throwable.getSuppressed method or null if not available.  */
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { currentMethod ->
            currentMethod.name == "getSuppressed"
        }
    }
}
