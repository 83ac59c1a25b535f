/*
 * Wraps an OptionState built at construction, passing page as its title and an empty string for a
 * null description, so the stored value is read once when the item is created.
 */
package app.settings.item

import android.content.SharedPreferences

class PageOptionItem(
    override val isSectionHeader: Boolean = false,
    override val title: String,
    override val description: String?,
    override val itemId: Int,
    page: String,
    optionsList: ArrayList<String>,
    sharedPreferences: SharedPreferences,
    val defaultValue: String,
    override val key: String,
    override val contentDescription: String
) : PageOptionSetting {
    override val optionState = OptionState(
        page,
        description ?: "",
        optionsList,
        sharedPreferences,
        defaultValue,
        key
    )
}
