/*
 * Builds the list of promo pages from app string and drawable resources. The total page count is
 * fixed before any page is built, so every page's position text shows the same total. Pages are
 * returned in display order.
 */
package app.melnomex

import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

internal class FeaturePageBuilder(private val app: MainApplication) {

    /**
     * Formats the position label from the 1-based position and the total. For example, position 2
     * with 2 pages passes (2, 2) to the resource format.
     */
    private fun getPositionText(position: Int, numberOfPages: Int): String {
        return app.getString(
            R.string.feature_promo_new_feature_text,
            position,
            numberOfPages
        )
    }

    fun buildPages(): ArrayList<FeaturePage> {
        val pages = arrayListOf<FeaturePage>()
        // The total is 2, or 1 in an OEM build, matching the pages actually added below. So an OEM
        // build shows one page labelled with (1, 1).
        var pageCount = 2
        if (app.isOemBuild) pageCount--

        // Page 1: Emergency Alarm
        pages.add(FeaturePage(
            getPositionText(1, pageCount),
            app.getString(R.string.feature_promo_emergency_alarm_title_2023R3, app.getString(R.string.app_name_full)),
            R.drawable.ic_emergency_alarm,
            app.getString(
                    R.string.feature_promo_emergency_alarm_description_2023R3
            )
        ))

        // Page 2: Field of View (not in OEM builds)
        if (!app.isOemBuild) {
            // Both title and description take other app strings as format arguments, so their text
            // depends on those resources as well.
            pages.add(FeaturePage(
                getPositionText(2, pageCount),
                app.getString(
                    R.string.feature_promo_smart_map_field_of_view_title_2023R3,
                    app.getString(R.string.app_name_full)
                ),
                R.drawable.ic_camera_field_of_view,
                app.getString(
                    R.string.feature_promo_smart_map_field_of_view_description_2023R3,
                    app.getString(R.string.xprotect_corporate),
                    app.getString(R.string.xprotect_expert)
                )
            ))
        }

        // The list is never empty: page 1 is added unconditionally.
        return pages
    }
}
