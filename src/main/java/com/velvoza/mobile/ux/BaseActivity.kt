/*
 * Base activity that wires each screen into shared app state and into connection and biometric
 * callbacks. onCreate stores the application object and the connection banner manager, and
 * registers the activity as the banner's listener. onResume attaches the banner, records the
 * activity as current and foreground, subscribes the message handler to ConnectionManager and
 * sends a broadcast. onPause undoes the attach, the subscription and the current-activity record.
 * The handler turns messages with what 25 into a launch of SecondStepVerificationActivity for the
 * ServerInfo they carry.
 */
package com.velvoza.mobile.ux

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import app.manager.BiometricAuthenticator
import app.manager.BiometricFlowListener
import app.ui.ConnectionBannerManager
import app.ui.ReconnectCallback
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ServerInfo

open class BaseActivity : AppCompatActivity(),
    ReconnectCallback, BiometricFlowListener {

    /**
     * Broadcast on every resume under the action "finish_activity".
     */
    private val finishActivityIntent: Intent =
        Intent("finish_activity")

    protected lateinit var vApp: MainApplication
    protected lateinit var connectionWatcher: ConnectionBannerManager

    /**
     * The identity check keeps a later activity's record intact when this one is destroyed after
     * that activity has already resumed.
     */
    private fun clearActiveActivity() {
        if (this == vApp.currentActivity) {
            vApp.currentActivity = null
        }
    }

    /**
     * Sets the process-wide offline flag; nothing here clears it again.
     */
    override fun onFallback() {
        MainApplication.offlineMode = true
    }

    /**
     * A null verification provider is sent as an empty string. With doFinish left at true, the
     * calling activity closes after the launch.
     */
    protected open fun openSecondStepVerification(server: ServerInfo, doFinish: Boolean = true) {
        val intent = Intent(this, SecondStepVerificationActivity::class.java)
        intent.putExtra("ServerId", server.id)
        intent.putExtra(SecondStepVerificationActivity.PROVIDER_EXTRA_KEY, server.verificationInfo?.provider ?: "")
        startActivity(intent)
        if (doFinish) finish()
    }

    override fun onReconnected() {
        vApp.viewsByGroup
    }


    override fun onCancel() {
        // When the device has no biometrics enrolled any more, the enrollment flag is reset;
        // otherwise the locked screen is shown, except in debug mode.
        if (vApp.isBiometricsEnrolled
            && BiometricAuthenticator.isNoneEnrolled(this)
        ) {
            vApp.setBiometricsEnrollment(false)
        } else if (vApp.isBiometricsEnrolled
            && !MainApplication.debugMode
        ) {
            BiometricAuthenticator.showLockedScreen(supportFragmentManager)
        }
    }


    /**
     * Created during construction, so it binds to the constructing thread's looper; the !! throws
     * if that thread has none.
     */
    private var handler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // the server requires a second verification step
                25 -> {
                    val server = msg.obj as ServerInfo
                    openSecondStepVerification(server)
                }
            }
        }
    }

    /**
     * vApp and connectionWatcher are lateinit, so every lifecycle method below depends on this
     * running first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vApp = application as MainApplication
        connectionWatcher = ConnectionBannerManager.getInstance(this)
        connectionWatcher.setListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        clearActiveActivity()
    }

    /**
     * Removing the handler stops messages from reaching an activity that is no longer in the
     * foreground.
     */
    public override fun onPause() {
        super.onPause()
        connectionWatcher.detach()
        ConnectionManager.removeListener(handler)
        clearActiveActivity()
    }


    /**
     * The handler subscribes only while the activity is resumed, matching the removal in onPause.
     */
    public override fun onResume() {
        super.onResume()
        connectionWatcher.attach(this)
        vApp.currentActivity = this
        vApp.foregroundActivity = this
        ConnectionManager.addListener(handler)
        vApp.registerLifecycleListener(this)
        sendBroadcast(finishActivityIntent)
    }
}
