/*
 * Registers one connectivity broadcast receiver on the application for the life of the process.
 * The start method guards with a shared lock, so concurrent or repeated calls register it at most
 * once.
 */
package app.service

import android.content.IntentFilter
import android.net.ConnectivityManager
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver
import com.velvoza.mobile.MainApplication

/**
 * Keeps the connectivity state up to date while the app runs: registers the
 * [ConnectivityStateReceiver] for network changes on the application context. Connectivity
 * broadcasts reach only receivers registered at run time, so this must be started once the app
 * is in use; starting it again has no effect.
 */
class ConnectionMonitor(private val app: MainApplication) {

    fun start() {
        synchronized(lock) {
            if (receiver != null) return
            val r = ConnectivityStateReceiver()
            @Suppress("DEPRECATION")
            app.registerReceiver(r, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            receiver = r
        }
    }

    companion object {
        private val lock = Any()
        /**
         * Held in the companion, so the once-only guard covers every ConnectionMonitor instance
         * rather than one. It is not cleared anywhere in this class.
         */
        private var receiver: ConnectivityStateReceiver? = null
    }
}
