/*
 * Sealed base for setting entries; implementers must share this package and module.
 */
package app.settings.item

sealed interface Setting {
    val isSectionHeader: Boolean
    val title: String
    val description: String?
    val itemId: Int
    val key: String
    val contentDescription: String
}
