/*
 * Contract for a screen that offers a retry action and an optional loading layout.
 */
package app.ui

import com.velvoza.mobile.ux.LoadingLayout

interface LoadingHost {
    fun onRetry()
    val loadingLayout: LoadingLayout?
}
