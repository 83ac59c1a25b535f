package app.map.marker

/**
 *
 * Enum for all the states a marker can be in. Used as the keys to look up the
 * drawables corresponding to each state.
 */
enum class IconState {
    /**
     * Each value is a key into SelectableMarker.iconStates.
     */
    SELECTED, DESELECTED
}
