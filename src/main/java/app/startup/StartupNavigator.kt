/*
 * Runs the start-up sequence. It begins filter and branding loading and starts the connection
 * monitor. It then opens one pending destination in priority order: alarm first, then bookmark,
 * then live camera, and otherwise the spinner screen.
 */
package app.startup

import android.content.Context
import android.content.Intent
import logging.Logger
import app.service.ConnectionMonitor
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ux.MainSpinnerActivity

class StartupNavigator(
    private val app: MainApplication,
    private val context: Context
) {
    fun navigateOnStart() {
        // These three calls happen before any navigation, whichever branch is taken below.
        this.app.loadFilterSettingsAsync()
        this.app.refreshBrandingAssets()
        ConnectionMonitor(this.app).start()

        val lastPushTarget = this.app.lastPushTarget
        // Only the first non-null pending value is handled; lower-priority ones stay on the app
        // untouched for a later call.
        if (lastPushTarget != null) {
            Logger.debug(
                this.context.javaClass.name,
                "Opening pending alarm: $lastPushTarget"
            )
            app.openAlarm(
                context,
                lastPushTarget,
                app.pendingSourceType
            )
            // Clearing the target and resetting the source type to 0 after opening keeps the next
            // call from opening the same alarm again.
            this.app.lastPushTarget = null
            this.app.pendingSourceType = 0
        } else {
            val pendingVideoId = this.app.pendingVideoId
            if (pendingVideoId != null) {
                Logger.debug(
                    this.context.javaClass.name,
                    "Opening pending bookmark: $pendingVideoId"
                )
                app.openBookmark(
                    context,
                    pendingVideoId
                )
                this.app.pendingVideoId = null
            } else {
                val pendingPushPayload = this.app.pendingPushPayload
                if (pendingPushPayload != null) {
                    Logger.debug(
                        this.context.javaClass.name,
                        "Opening pending live: $pendingPushPayload"
                    )
                    app.openLiveCamera(
                        context,
                        pendingPushPayload
                    )
                    this.app.pendingPushPayload = null
                } else {
                    // Nothing is pending, so the default entry screen is started from the given
                    // context.
                    this.context.startActivity(
                        Intent(
                            this.context,
                            MainSpinnerActivity::class.java
                        )
                    )
                }
            }
        }
    }
}
