/*
 * Declares two no-argument notifications, onFallback and onCancel, for implementers.
 */
package app.manager

interface BiometricFlowListener {
    fun onFallback()
    fun onCancel()
}
