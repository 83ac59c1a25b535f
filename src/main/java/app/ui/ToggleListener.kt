/*
 * Declares a single-method callback that implementers use to receive a boolean toggle state.
 */
package app.ui

interface ToggleListener {
    fun onToggle(isOnline: Boolean)
}
