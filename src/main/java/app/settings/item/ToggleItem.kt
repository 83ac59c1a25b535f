/*
 * Boolean toggle entry that reads key from SharedPreferences once at construction, falling back to
 * defaultToggled; assigning toggled afterwards updates only the in-memory field, not the stored
 * preference.
 */
package app.settings.item

import android.content.SharedPreferences

class ToggleItem(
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
    private var checked = sharedPreferences.getBoolean(key, defaultToggled)

    override var toggled: Boolean
        get() = checked
        set(value) { checked = value }
}
