package app.settings

import app.settings.item.Setting

/**
 * Where the settings screens get their rows from and store the user's changes.
 */
interface SettingsRepository {
    fun saveInt(key: String, value: Int)

    fun saveString(key: String, value: String)

    fun saveBoolean(key: String, value: Boolean)

    fun getGeneralSettingList(): ArrayList<Setting>

    fun getVideoPushSettings(): ArrayList<Setting>

    /** The rows of the general settings screen. */
    fun loadSettings(): ArrayList<Setting> = getGeneralSettingList()

    /** The rows of the camera (video push) settings screen. */
    fun loadCameraSettings(): ArrayList<Setting> = getVideoPushSettings()
}
