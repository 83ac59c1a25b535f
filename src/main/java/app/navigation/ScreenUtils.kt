package app.navigation

import android.content.Context
import android.content.res.Configuration

object ScreenUtils {

    /**
     * Helper method to check if application should use the large screen layout.
     */
    @JvmStatic
    fun isLargeScreen(context: Context?): Boolean {
        // Both LARGE and XLARGE count as large. An undefined size or a null context counts as not
        // large.
        return context != null && (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

}
