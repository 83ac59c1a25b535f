/*
 * Marks a setting entry that carries a caller-supplied, possibly null text value.
 */
package app.settings.item

interface EditableSetting : Setting {
    val value: String?
}
