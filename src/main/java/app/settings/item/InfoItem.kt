package app.settings.item

class InfoItem(
    override val isSectionHeader: Boolean = true,
    override val title: String,
    override val description: String? = null,
    override val itemId: Int = -1,
    override val key: String = "",
    override val contentDescription: String
) : Setting {
    companion object Defaults

    /**
     * Holds a value supplied by the caller, by default its key (the page it opens). Unlike the
     * other items, it reads nothing from SharedPreferences.
     */
    class EditableItem(
        override val isSectionHeader: Boolean = false,
        override val title: String,
        override val description: String?,
        override val itemId: Int,
        override val key: String = "",
        override val value: String? = key,
        override val contentDescription: String
    ) : EditableSetting
}
