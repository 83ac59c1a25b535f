/*
 * Image button that shows one of three location states, each with its own drawable and content
 * description. It starts as not available, and callers move it between states through the setters;
 * isCentered and currentState read the stored state back.
 */
package com.velvoza.mobile.map.location

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.siemens.siveillancevms.R

class CenterLocationImageButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {

    /**
     * Null only until init runs, so the first setState always differs and loads the initial image.
     */
    private var state: LocationState? = null

    init {
        initialize()
    }

    private fun initialize() {
        setNotAvailableState()
    }

    val isCentered: Boolean
        get() = state == LocationState.LOCATION_AVAILABLE_CENTERED

    fun setCenteredState() {
        setState(LocationState.LOCATION_AVAILABLE_CENTERED)
    }

    fun setNotCenteredState() {
        setState(LocationState.LOCATION_AVAILABLE_NOT_CENTERED)
    }

    fun setNotAvailableState() {
        setState(LocationState.LOCATION_NOT_AVAILABLE)
    }

    val currentState: LocationState?
        get() = state

    fun setState(state: LocationState) {
        // Setting the current state again does nothing, so repeated calls do not reload the
        // drawable or the description.
        if (this.state != state) {
            this.state = state
            when (state) {
                LocationState.LOCATION_AVAILABLE_CENTERED -> {
                    setImageResource(R.drawable.ic_map_center_location_available_centered)
                    contentDescription = "Available centered"
                }
                LocationState.LOCATION_AVAILABLE_NOT_CENTERED -> {
                    setImageResource(R.drawable.ic_map_center_location_available_not_centered)
                    contentDescription = "Available not centered"
                }
                LocationState.LOCATION_NOT_AVAILABLE -> {
                    setImageResource(R.drawable.ic_map_center_location_not_available)
                    contentDescription = "Not available"
                }
            }
        }
    }

    fun setVisibility(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        visibility = (if (visible) VISIBLE else GONE)
    }

    /**
     * Each constant maps to exactly one drawable and description in setState.
     */
    enum class LocationState {
        LOCATION_AVAILABLE_NOT_CENTERED,
        LOCATION_AVAILABLE_CENTERED,
        LOCATION_NOT_AVAILABLE
    }
}
