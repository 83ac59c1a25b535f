/*
 * Defines a plain entry, by default a section header, plus two nested entries that read
 * SharedPreferences at construction: a choice-page entry backed by OptionState and a boolean
 * toggle.
 */
package app.settings.item

import android.content.SharedPreferences

class StaticItem(
    override val isSectionHeader: Boolean = true,
    override val title: String,
    override val description: String? = null,
    override val itemId: Int = -1,
    override val key: String = "",
    override val contentDescription: String
) : Setting {
    companion object Defaults

    /**
     * Unlike PageOptionItem, defaultValue defaults to an empty string, which OptionState returns
     * for a missing string key.
     */
    class PageOptionItemWithDefault(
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
         * With useDescription false, the page gets an empty description even when description is
         * set; page becomes the OptionState title.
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

    class PreferenceToggle(
        override val isSectionHeader: Boolean = false,
        override val title: String,
        override val description: String?,
        override val itemId: Int,
        sharedPreferences: SharedPreferences,
        override val key: String,
        val defaultToggled: Boolean,
        private val defaultItemId: Int = -1,
        override val contentDescription: String
    ) : ToggleSetting {
        /**
         * Read once with defaultToggled as the fallback; assigning toggled later changes only this
         * field and writes nothing back.
         */
        private var checked = sharedPreferences.getBoolean(key, defaultToggled)

        override var toggled: Boolean
            get() = checked
            set(value) { checked = value }
    }
}
