/*
 * Base activity that reacts to a denied microphone permission request: when the system says no
 * rationale should be shown for the denied permission, it marks recording as blocked and shows a
 * dialog offering the app's system settings page. The dialog and its builder are built once and
 * reused on later denials, and dismissing the dialog clears the blocked flag again.
 */
package com.velvoza.mobile.ux

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.velvoza.mobile.PushToTalk.BaseMicrophoneView
import com.siemens.siveillancevms.R
import app.manager.createHolder
import app.ui.ViewUtils

@SuppressLint("Registered")
open class PermissionAlertActivity : LocalizedActivity() {

    private var dialog: AlertDialog? = null
    private var builder: AlertDialog.Builder? = null

    private fun createAlertDialog() {
        builder = ViewUtils.createDialogBuilder(this, -1)
        builder?.setTitle(getString(R.string.permission_denied))
        builder?.setMessage(getString(R.string.turn_on_microphone_permission))
        // The settings button opens this app's details screen in system settings, where the
        // permission can be switched on by hand.
        builder?.setNegativeButton(getString(R.string.tab_settings)) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        }

        builder?.setPositiveButton(getString(R.string.dlgOKBtn)) { _, _ ->
            dialog?.dismiss()
        }
        dialog = builder?.create()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 125 is the request code of the microphone permission request
        if (requestCode == 125) {
            for ((index, permission) in permissions.withIndex()) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    // Set only for denied entries, so a later denied entry in the same result
                    // overwrites the value from an earlier one.
                    BaseMicrophoneView.recordingBlocked = shouldShowRequestPermissionRationale(permission).not()
                    if (BaseMicrophoneView.recordingBlocked) {
                        // The builder doubles as a built-once flag, so repeated denials show the
                        // same dialog instance.
                        if(builder == null) {
                            createAlertDialog()
                        }
                        dialog?.let { createHolder().showInContext(it as AlertDialog, this).setDismissListener { di -> onAlertDismissed(di) } }
                    }
                }
            }

        }
    }

    /**
     * Runs from the dismiss listener registered in onRequestPermissionsResult and resets the flag
     * that the denial set.
     */
    private fun onAlertDismissed(di: DialogInterface) {
        BaseMicrophoneView.recordingBlocked = false
    }


}
