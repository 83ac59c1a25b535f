/*
 * Builds an option-list entry from one int read from SharedPreferences at construction: a stored
 * 70 sets checked, and any other value chooses selectedOption.
 */
package app.settings.item

import android.content.SharedPreferences

class OptionListItem(
    override val isSectionHeader: Boolean = false,
    override val title: String,
    override val description: String?,
    override val itemId: Int,
    override val options: ArrayList<String>,
    sharedPreferences: SharedPreferences,
    override val key: String,
    override val contentDescription: String
) : OptionListSetting {
    override var checked = false
    override var selectedOption: String = ""

    /**
     * For example, a stored 50 gives options[1], and a missing key reads -1 and gives
     * options.last(); when checked, selectedOption stays empty.
     */
    init {
        val index = sharedPreferences.getInt(key, -1)
        checked = index == 70
        if (!checked)
            selectedOption = if (index == 10)
                options[0]
            else if (index == 50)
                options[1]
            else if (index == 100)
                options[2]
            else
                options.last()
    }
}
