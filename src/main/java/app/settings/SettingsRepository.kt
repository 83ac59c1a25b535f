/*
 * Settings rows come from the two list getters, and changes go back by key through the typed save
 * methods. loadSettings and loadCameraSettings only forward to those getters, so an implementer
 * needs to supply just the five abstract methods.
 */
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

    /** The rows of the video push settings screen (SettingsActivity's "VideoPush" source). */
    fun loadSettings(): ArrayList<Setting> = getVideoPushSettings()

    /** The rows of the general settings screen, camera video settings included ("Main" source). */
    fun loadCameraSettings(): ArrayList<Setting> = getGeneralSettingList()
}
