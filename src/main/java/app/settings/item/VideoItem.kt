/*
 * Builds three kinds of rows for the video section. VideoItem is a heading row with no key or id.
 * Toggle takes its starting state from SharedPreferences. OptionList hands its choices,
 * preferences, default and key to an OptionState.
 */
package app.settings.item

import android.content.SharedPreferences

/**
 * The video section of the settings list: the section heading, and its toggle and option rows.
 * englishTitle becomes the row's content description and keyResId its item id.
 */
class VideoItem(
    override val title: String,
    englishTitle: String
) : Setting {
    override val isSectionHeader: Boolean = true
    override val description: String? = null
    /**
     * The id -1 and the empty key mark the heading as a row with no stored value of its own.
     */
    override val itemId: Int = -1
    override val key: String = ""
    override val contentDescription: String = englishTitle

    /**
     * The stored value is read once, at construction; setting toggled does not write it back.
     */
    class Toggle(
        override val title: String,
        override val description: String?,
        englishTitle: String,
        keyResId: Int,
        preferences: SharedPreferences,
        override val key: String,
        val defaultValue: Boolean
    ) : ToggleSetting {
        override val isSectionHeader: Boolean = false
        override val itemId: Int = keyResId
        override val contentDescription: String = englishTitle

        /**
         * A key that was never stored reads as defaultValue, so a fresh install starts with the
         * default. Later changes live only in this field.
         */
        private var checked = preferences.getBoolean(key, defaultValue)

        override var toggled: Boolean
            get() = checked
            set(value) { checked = value }
    }

    /**
     * A row that opens a page of choices: page is the page title and optionsList the choices.
     */
    class OptionList(
        override val title: String,
        override val description: String?,
        keyResId: Int,
        page: String,
        optionsList: ArrayList<String>,
        preferences: SharedPreferences,
        override val key: String,
        val defaultValue: String,
        englishTitle: String
    ) : PageOptionSetting {
        override val isSectionHeader: Boolean = false
        override val itemId: Int = keyResId
        override val contentDescription: String = englishTitle

        /**
         * A null description is passed as "" rather than null. The remaining arguments go through
         * unchanged, in OptionState's own order.
         */
        override val optionState = OptionState(
            page,
            description ?: "",
            optionsList,
            preferences,
            defaultValue,
            key
        )
    }
}
