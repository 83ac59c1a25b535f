/*
 * Wraps an AlertDialog in a DialogFragment. The show methods store the dialog and show the
 * fragment under one tag, and onCreateDialog returns that stored dialog. A configuration change
 * parks the dismiss listener in a pending field and schedules a dismiss-and-reshow on the main
 * looper.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.manager.findFragmentActivity

/**
 * Hosts a ready AlertDialog in a DialogFragment and shows it again after every configuration
 * change. A wrapper rebuilt by the fragment manager has no dialog and closes itself.
 */
class DialogFragmentWrapper : DialogFragment() {

    /**
     * Set only by the show methods; onCreate checks isInitialized to find an instance that has no
     * dialog.
     */
    private lateinit var dialog: AlertDialog

    private var dismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Holds the dismiss listener during a reshow, so the dismissal that the reshow causes does not
     * fire it; onCreateDialog moves it back.
     */
    private var pendingDismissListener: DialogInterface.OnDismissListener? = null

    private var cancelListener: DialogInterface.OnCancelListener? = null

    fun setDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    fun setCancelListener(listener: DialogInterface.OnCancelListener?) {
        cancelListener = listener
    }

    /**
     * If no FragmentActivity is found for the context, nothing is created or shown, and the same
     * wrapper is returned.
     */
    fun showBuilderInContext(dialogBuilder: AlertDialog.Builder, context: Context?): DialogFragmentWrapper {
        val activity = findFragmentActivity(context)
        if (activity != null) {
            dialog = dialogBuilder.create()
            show(activity.supportFragmentManager, "FragmentDialogWrapper")
        }

        return this
    }

    fun showBuilderInManager(dialogBuilder: AlertDialog.Builder, manager: FragmentManager?): DialogFragmentWrapper {
        if (manager != null) {
            dialog = dialogBuilder.create()
            show(manager, "FragmentDialogWrapper")
        }

        return this
    }

    fun showInContext(alertDialog: AlertDialog, context: Context?): DialogFragmentWrapper {
        val activity = findFragmentActivity(context)
        if (activity != null) {
            dialog = alertDialog

            show(activity.supportFragmentManager, "FragmentDialogWrapper")
        }

        return this
    }

    fun showInManager(alertDialog: AlertDialog, manager: FragmentManager?): DialogFragmentWrapper {
        if (manager != null) {
            dialog = alertDialog

            show(manager, "FragmentDialogWrapper")
        }

        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // No dialog means this instance was not set up through a show method; turning off
        // showsDialog keeps the fragment from calling onCreateDialog, which would read the unset
        // field.
        if (!::dialog.isInitialized) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val listener = pendingDismissListener

        if (listener != null) {
            dismissListener = listener
            pendingDismissListener = null
        }

        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        cancelListener?.onCancel(dialog)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // hold the dismiss listener back while the dialog is dismissed and shown again
        pendingDismissListener = dismissListener
        dismissListener = null
        val wrapper = this

        // Runs the reshow in a later main-looper message, after this callback has returned.
        Handler(Looper.getMainLooper()).post {
            reshowDialog(wrapper)
        }
    }

    private fun reshowDialog(wrapper: DialogFragmentWrapper) {
        // Dismissing first calls onDismiss while the listener is already cleared. showInManager
        // then shows this same wrapper again with the same dialog, and the next onCreateDialog
        // puts the listener back.
        wrapper.dismiss()
        wrapper.showInManager(dialog, parentFragmentManager)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        dismissListener?.onDismiss(dialog)
    }

    companion object
}
