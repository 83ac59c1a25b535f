/*
 * Setting entry with a read-write on/off state.
 */
package app.settings.item

interface ToggleSetting : Setting {
    var toggled: Boolean
}
