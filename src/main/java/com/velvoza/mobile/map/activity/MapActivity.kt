/*
 * Hosts a single MapFragment, built from the SelectedCamera and OpenedFromScreen intent extras.
 * When the running activity receives a new intent, the existing fragment is told to open the newly
 * selected camera instead of being replaced.
 */
package com.velvoza.mobile.map.activity

import android.content.Intent
import android.os.Bundle
import com.velvoza.mobile.ux.LocalizedActivity
import com.siemens.siveillancevms.R
import app.map.fragment.MapFragment

class MapActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)
        // commitNow runs the transaction synchronously, so the fragment exists before onCreate
        // returns.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container_root_layout,
                MapFragment.FACTORY.newInstance(intent?.getStringExtra("SelectedCamera"), intent?.getStringExtra("OpenedFromScreen"))
            )
            .commitNow()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is MapFragment) {
                fragment.openLiveCamera(intent.getStringExtra("SelectedCamera"))
            }
        }
    }
}
