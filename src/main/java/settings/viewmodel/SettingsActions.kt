/*
 * Commands a settings screen sends to its view model: load a settings list, write changed values,
 * toggles or slider positions back, and request a page or picker dialog.
 */
package settings.viewmodel

import app.settings.item.OptionListSetting
import app.settings.item.Setting

interface SettingsActions {
    fun loadSettings()
    fun updateItemValue(key: String, item: String)
    fun loadCameraSettings()
    fun slidedTo(
        item: String = "",
        currentItem: OptionListSetting,
        highest: Boolean = false,
        lowest: Boolean = false
    )

    fun setItemChecked(category: Setting, itemId: Int, checked: Boolean)
    fun setItemEnabled(itemId: Int, enabled: Boolean)
    fun openPage(opensPage: String)
    fun showPicker(category: Setting, itemId: Int)
}
