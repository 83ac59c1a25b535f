/*
 * Holds a choice page's options and its current value, read once from SharedPreferences: three
 * keys store an int index, and any other key stores a string with defaultValue as the fallback.
 */
package app.settings.item

import android.content.SharedPreferences

class OptionState(
    val title: String,
    val description: String,
    val options: ArrayList<String>,
    private val sharedPreferences: SharedPreferences,
    private val defaultValue: String,
    val key: String
) {
    var value: String? = if (key == "PTZControlMode")
        options[sharedPreferences.getInt(key, 0)]
    else if (key == "CameraResolution")
        optionForIndex(sharedPreferences.getInt(key, -1))
    else if (key == "TimelineZoomLevel")
        options[sharedPreferences.getInt(key, 2)]
    else
        sharedPreferences.getString(key, defaultValue)

    /**
     * Maps indices in reverse, so a stored 1 gives options[2]; values outside 0..3, such as an
     * absent -1, give options.last().
     */
    private fun optionForIndex(index: Int) = when(index) {
        0 -> options[3]
        1 -> options[2]
        2 -> options[1]
        3 -> options[0]
        else -> options.last()
    }
}
