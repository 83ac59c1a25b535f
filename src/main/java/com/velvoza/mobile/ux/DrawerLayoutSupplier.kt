/*
 * Finds drawer_layout in the activity reached through the tab layout's context, yielding null if
 * either is absent.
 */
package com.velvoza.mobile.ux

import androidx.drawerlayout.widget.DrawerLayout
import app.manager.findFragmentActivity
import com.siemens.siveillancevms.R

internal class DrawerLayoutSupplier(private val layout: DrawerTabLayout) :
    () -> DrawerLayout? {
    override fun invoke(): DrawerLayout? =
        findFragmentActivity(layout.context)?.findViewById(R.id.drawer_layout)
}
