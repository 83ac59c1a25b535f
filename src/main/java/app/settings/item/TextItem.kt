/*
 * Defines a plain entry, by default a section header, and a nested choice-page entry that builds
 * an OptionState once from SharedPreferences, passing page as its title.
 */
package app.settings.item

import android.content.SharedPreferences

class TextItem(
    override val isSectionHeader: Boolean = true,
    override val title: String,
    override val description: String? = null,
    override val itemId: Int = -1,
    override val key: String = "",
    override val contentDescription: String
) : Setting {
    companion object Defaults

    class PageOptionWithKey(
        override val isSectionHeader: Boolean = false,
        override val title: String,
        override val description: String?,
        override val itemId: Int,
        page: String,
        optionsList: ArrayList<String>,
        sharedPreferences: SharedPreferences,
        val defaultValue: String = "",
        useDescription: Boolean = true,
        override val key: String,
        override val contentDescription: String
    ) : PageOptionSetting {
        /**
         * When useDescription is false, the OptionState gets an empty description, and a null
         * description also becomes empty; defaultValue, empty by default, is the fallback for
         * string keys.
         */
        override val optionState = OptionState(
            page,
            if (useDescription) description ?: "" else "",
            optionsList,
            sharedPreferences,
            defaultValue,
            key
        )
    }
}
