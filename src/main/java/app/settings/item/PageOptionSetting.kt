/*
 * Setting entry that exposes an OptionState for a choice page.
 */
package app.settings.item

interface PageOptionSetting : Setting {
    val optionState: OptionState
}
