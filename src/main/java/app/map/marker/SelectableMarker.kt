package app.map.marker

import android.graphics.drawable.Drawable
import org.osmdroid.views.MapView
import overlay.NotTransformingMarker

/**
 *
 * A state can be selected or deselected. This affects the icon drawable.
 */
open class SelectableMarker(map: MapView) : NotTransformingMarker(map) {

    /** The camera (device) associated with this marker, or <code>null</code> if this marker does not represent a camera. */
    var cameraId: String? = null
    /**
     * The drawables are keyed by state and should be filled before select() or deselect() is
     * called.
     */
    var iconStates = HashMap<IconState, Drawable>()

    /**
     *
     * The current icon state of this marker.
     */
    val iconState: IconState?
        get() = currentIconState
    /**
     * This stays null until setIconState is first called. Until then isSelected() is false,
     * although the marker was never deselected.
     */
    private var currentIconState: IconState? = null

    init {
        // Center the marker icon at the given geographic position,
        // by setting the anchor point to be in the middle of the icon,
        // both horizontally and vertically.
        setFlat(true)
        mAnchorU = 0.5f
        mAnchorV = 0.5f
    }

    /**
     *
     * Test if the marker is selected.
     * @return <code>false</code> if the marker is deselected, <code>true</code> otherwise.
     */
    fun isSelected() = iconState == IconState.SELECTED

    /**
     *
     * Set the marker state to 'deselected'.
     */
    fun deselect() {
        setIconState(IconState.DESELECTED)
    }

    /**
     *
     * Set the marker state to 'selected'.
     */
    fun select() {
        setIconState(IconState.SELECTED)
    }

    /**
     * Called when this marker is grouped with other markers into a cluster, so it is no longer
     * drawn on its own. Its info window, anchored to it, is closed; the selection is kept, and the
     * cluster's marker shows it.
     */
    fun markClustered() {
        closeInfoWindow()
    }

    /**
     *
     * Sets the icon to use dependent on the selection state of the marker.
     * @param state The state to use.
     */
    fun setIconState(state: IconState) {
        // A state with no drawable leaves the icon unchanged but still becomes the current state,
        // so isSelected() always follows the last call.
        val stateDrawable = iconStates[state]
        if (stateDrawable != null) {
            setIcon(stateDrawable)
        }

        currentIconState = state
    }
}
