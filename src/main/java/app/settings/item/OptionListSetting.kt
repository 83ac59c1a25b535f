/*
 * Setting entry exposing an option list, a checked flag and a selection.
 */
package app.settings.item

interface OptionListSetting : Setting {
    val options: ArrayList<String>
    var checked: Boolean
    var selectedOption: String
}
