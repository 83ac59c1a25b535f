/*
 * Holds the loaded settings list in memory, publishes it through data and persists each user
 * change through the repository. loadSettings or loadCameraSettings must run before
 * updateItemValue, setItemChecked, setItemEnabled or showPicker, since those read localData.
 * Value, toggle and resolution changes all pass through applyChange, which picks the repository
 * call and encoding from the setting's type and option key. Help, version, biometrics and picker
 * requests are only signalled through LiveData for the screen to act on.
 */
package settings.viewmodel

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import app.settings.SettingsRepository
import app.settings.item.BasicItem
import app.settings.item.OptionListSetting
import app.settings.item.OptionState
import app.settings.item.PageOptionItem
import app.settings.item.PageOptionSetting
import app.settings.item.Setting
import app.settings.item.StaticItem
import app.settings.item.TextItem
import app.settings.item.ToggleSetting

import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

class SettingsViewModel(
    private val app: MainApplication,
    private val repository: SettingsRepository
) : AndroidViewModel(app), SettingsOutputs, SettingsActions, SettingsHost {

    /**
     * The same instance is posted to data, so in-place edits reach observers on the next setValue.
     */
    private lateinit var localData: ArrayList<Setting>

    override val outputs: SettingsOutputs = this
    override val actions: SettingsActions = this

    override val dialogSelection = MutableLiveData<OptionState>()
    override val helpRequested = MutableLiveData<Unit>()
    override val versionRequested = MutableLiveData<Unit>()
    override val data = MutableLiveData<ArrayList<Setting>>()
    override val biometricsRequested = MutableLiveData<Unit>()

    // Index of the last option equal to value, or 0 if none matches.
    private fun findOptionIndex(option: OptionState, value: String): Int {
        return option.options.withIndex().lastOrNull { it.value == value }?.index ?: 0
    }

    /**
     * Each non-null argument among toggled, value and resolution is saved independently; callers
     * here pass one.
     */
    private fun applyChange(
        setting: Setting,
        toggled: Boolean?,
        value: String?,
        resolution: String?
    ) {
        toggled?.let {
            // The usage-data toggle, found by its localized title, is stored as int 1 or 0; other
            // toggles are stored as booleans.
            val bool = if (it) 1 else 0
            if (setting is BasicItem.StoredToggleItem && setting.title == app.getString(R.string.provide_usage_data)) {
                repository.saveInt(setting.key, bool)
            } else {
                repository.saveBoolean(setting.key, bool != 0)
            }
        }

        value?.let {
            when {
                // For these two keys the option index is stored, not the text: with options [A, B,
                // C], value "C" saves 2.
                setting is StaticItem.PageOptionItemWithDefault && setting.optionState.key == "PTZControlMode" -> {
                    repository.saveInt(setting.key, findOptionIndex(setting.optionState, value))
                }

                setting is TextItem.PageOptionWithKey && setting.optionState.key == "TimelineZoomLevel" -> {
                    repository.saveInt(setting.key, findOptionIndex(setting.optionState, value))
                }

                else -> repository.saveString(setting.key, value)
            }
        }

        resolution?.let {
            // Resolution text is compared case-insensitively with the first four HD entries, which
            // save 3, 2, 1 and 0 in that order; text matching none saves nothing.
            val qualities = app.resources.getStringArray(R.array.VideoPushQualitySettingsHD)
            if (setting is PageOptionItem && setting.optionState.key == "CameraResolution") {
                when {
                    it.equals(qualities[0], true) -> repository.saveInt(setting.key, 3)
                    it.equals(qualities[1], true) -> repository.saveInt(setting.key, 2)
                    it.equals(qualities[2], true) -> repository.saveInt(setting.key, 1)
                    it.equals(qualities[3], true) -> repository.saveInt(setting.key, 0)
                }
            }
        }
    }

    override fun loadSettings() {
        // LiveData.setValue must be called on the main thread.
        localData = repository.loadSettings()
        this.data.setValue(localData)
    }

    override fun updateItemValue(key: String, item: String) {
        // Empty items are ignored. A setting whose dialog title matches key, ignoring case, saves
        // item as a value; any CameraResolution setting saves it as a resolution whatever key is.
        if (item.isNotEmpty()) {
            var selected: Setting? = null
            for (setting in localData) {
                if (setting is PageOptionSetting) {
                    if (setting.optionState.title.equals(key, true)) {
                        applyChange(setting, null, item, null)
                        selected = setting
                    }
                    if (setting.optionState.key == "CameraResolution") {
                        applyChange(setting, null, null, item)
                        selected = setting
                    }
                }
            }
            // Only the last match gets its in-memory value, and data is not re-posted here.
            selected?.let {
                val option = it as PageOptionSetting
                option.optionState.value = item
            }
        }
    }

    override fun loadCameraSettings() {
        localData = repository.loadCameraSettings()
        this.data.setValue(localData)
    }

    override fun slidedTo(item: String, currentItem: OptionListSetting, highest: Boolean, lowest: Boolean) {
        // highest saves 70 and lowest saves 10 without looking at item; otherwise the first three
        // quality entries save 10, 50 and 100, and any other text saves 70.
        when {
            highest -> repository.saveInt(currentItem.key, 70)
            lowest -> repository.saveInt(currentItem.key, 10)
            else -> {
                val qualities = app.resources.getStringArray(R.array.VideoPushQualitySettings)
                val newValue = when {
                    item.equals(qualities[0], true) -> 10
                    item.equals(qualities[1], true) -> 50
                    item.equals(qualities[2], true) -> 100
                    else -> 70
                }
                repository.saveInt(currentItem.key, newValue)
            }
        }
    }

    override fun setItemChecked(category: Setting, itemId: Int, checked: Boolean) {
        // Matches by equality and itemId; with no match nothing happens. The match must be a
        // ToggleSetting or the cast throws.
        localData.firstOrNull { it == category && it.itemId == itemId }?.let {
            (it as ToggleSetting).toggled = checked
            // The biometrics toggle changes only in memory; the screen acts on
            // biometricsRequested.
            if (itemId == R.string.biometrics_settings_title) {
                biometricsRequested.setValue(Unit)
            } else {
                applyChange(it, checked, null, null)
                this.data.setValue(localData)
            }
        }
    }

    override fun setItemEnabled(itemId: Int, enabled: Boolean) {
        // Matches on itemId alone and always saves and re-posts.
        localData.firstOrNull { it.itemId == itemId }?.let {
            (it as ToggleSetting).toggled = enabled
            applyChange(it, enabled, null, null)
            this.data.setValue(localData)
        }
    }

    override fun openPage(opensPage: String) {
        when (opensPage) {
            "HELP" -> helpRequested.setValue(Unit)
            "VERSION" -> versionRequested.setValue(Unit)
        }
    }

    override fun showPicker(category: Setting, itemId: Int) {
        // Throws if no entry matches, or if the match is not a PageOptionSetting.
        val optionState = (localData.firstOrNull {
            it == category && it.itemId == itemId
        } as PageOptionSetting)
            .optionState
        // An empty title opens no dialog.
        if (optionState.title.isNotEmpty()) {
            dialogSelection.setValue(optionState)
        }
    }
}
