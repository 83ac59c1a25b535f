package app.map.marker

/**
 *
 * Interface for the callback called when a marker is selected.
 */
interface MarkerSelectionListener {

    /**
     *
     * Called when a map marker is selected.
     * @param marker The marker that was selected.
     */
    fun onSelected(marker: SelectableMarker)
}
