/*
 * Adds a suppressed exception to its cause through Throwable.addSuppressed when the reflected SDK
 * level is at least 19 or unknown, and through the SuppressionHelper superclass otherwise.
 */
package app.compat

import suppression.SuppressionHelper

open class SuppressedExceptionCompat : SuppressionHelper() {

    // Throwable.addSuppressed : API 19+
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isApiAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * A null level yields null, which `!= false` treats as true; level 18 against 19 yields false.
     */
    private fun isApiAtLeast(api: Int) =
        SdkIntHolder.sdkInt?.let { it >= api } != false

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
