/*
 * Shows the app version on a static screen: onCreate inflates the layout, enables the up arrow and
 * then fills the version texts. setupVersionText must run after setContentView because it finds
 * its views in that layout.
 */
package com.velvoza.mobile.ux.activities

import alarmfilter.ViewIds.aboutContainer
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.velvoza.mobile.ux.BaseActivity
import com.siemens.siveillancevms.R

class AboutActivity : BaseActivity() {
    private fun setupVersionText() {
        val container: View = findViewById(aboutContainer)
        val title = container.findViewById<TextView>(R.id.settings_title)
        val description = container.findViewById<TextView>(R.id.settings_description)

        // The title comes from vApp.getStringLocaleEN, while the description uses the normal
        // localized getString.
        title.text = vApp.getStringLocaleEN(R.string.client_version)
        // The version string is passed as the format argument of label_version_text.
        description.text = getString(R.string.label_version_text, getString(R.string.app_version))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        setupVersionText()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen, and every item, home or not, is reported as handled.
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu) = true
}
