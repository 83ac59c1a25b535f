/*
 * Picks the platform Random implementation: PlatformThreadLocalRandom when the reflected SDK level
 * is at least 24 or cannot be read, otherwise whatever the superclass creates.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.compat.api24

import app.compat.SuppressedExceptionCompat
import kotlin.random.Random
import kotlin.random.jdk8.PlatformThreadLocalRandom

open class ApiCompat : SuppressedExceptionCompat() {

    override fun createPlatformImpl(): Random =
        if (isApiAtLeast(24)) PlatformThreadLocalRandom() else super.createPlatformImpl()

    private fun isApiAtLeast(api: Int) =
        SdkIntHolder.sdkInt?.let { it >= api } != false

    /**
     * Evaluated once, when the holder is first used; any failure, non-Int value or level of zero
     * or less leaves null.
     */
    private object SdkIntHolder {
        // Build.VERSION.SDK_INT read by reflection; null when it is not available or not positive
        val sdkInt: Int? =
            try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                null
            }?.takeIf { it > 0 }
    }
}
