package mobile.map

/**
 * Tile server address discovered from the site's TileServer storage.
 */
class TileSource(val address: String?) {
    /**
     * A null address and an empty address both count as missing.
     */
    fun hasAddress(): Boolean = !address.isNullOrEmpty()
}
