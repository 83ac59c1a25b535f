/*
 * Handles an incoming redirect link. It logs a return from the password-change browser flow when
 * the link's host matches, then restores the foreground screen and closes itself.
 */
package com.velvoza.mobile.ux.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

class RedirectUrlActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Brings the last active screen back to the front after a redirect URL was opened.
        (application as? MainApplication)?.let {
            val host = intent?.data?.host
            val lastScreen = getString(R.string.app_url_change_password_last_screen)
            if (host == lastScreen) {
                it.getAnalyticsTracker()?.logChangePasswordReturnedFromBrowser()
            }

            it.getForegroundActivity()?.let { activeActivity ->
                Intent(this, activeActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of that screen and
                    // drops the screens above it.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }.also { intent -> startActivity(intent) }
            }
        }
        // Finishes in every case, even when there is no foreground screen to restore.
        finish()
    }
}
