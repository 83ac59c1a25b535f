/*
 * Defines a plain settings entry, by default a section header with no id or key, and a nested
 * toggle entry that reads its starting state from SharedPreferences once at construction, either
 * as a boolean or as an int.
 */
package app.settings.item

import android.content.SharedPreferences

class BasicItem(
    override val isSectionHeader: Boolean = true,
    override val title: String,
    override val description: String? = null,
    override val itemId: Int = -1,
    override val key: String = "",
    override val contentDescription: String
) : Setting {
    companion object Defaults

    class StoredToggleItem(
        override val isSectionHeader: Boolean = false,
        override val title: String,
        override val description: String,
        override val itemId: Int,
        sharedPreferences: SharedPreferences,
        override val key: String,
        val defaultToggled: Boolean = false,
        val defaultIntValue: Int = Int.MAX_VALUE,
        override val contentDescription: String
    ) : ToggleSetting {
        // Int.MAX_VALUE means the preference is stored as a boolean, otherwise as an int where 1 is on
        private var checked = if (defaultIntValue == Int.MAX_VALUE)
            sharedPreferences.getBoolean(key, defaultToggled)
        else
            sharedPreferences.getInt(key, defaultIntValue) == 1

        /**
         * Reading and writing toggled touches only the in-memory value, so a caller must write any
         * change back to SharedPreferences itself.
         */
        override var toggled: Boolean
            get() = checked
            set(value) { checked = value }
    }
}
