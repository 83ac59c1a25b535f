/*
 * Pairs a settings screen's observable outputs with the actions it sends.
 */
package settings.viewmodel

interface SettingsHost {
    val outputs: SettingsOutputs
    val actions: SettingsActions
}
