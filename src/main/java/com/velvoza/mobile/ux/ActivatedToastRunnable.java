/*
 * Runs on the UI thread after an activate command was sent and shows a long toast built from a
 * string resource formatted with the row's title.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.widget.Toast;

import app.ui.ViewUtils;

import com.siemens.siveillancevms.R;

class ActivatedToastRunnable implements Runnable
{
    final ActivateOutputThread thread;

    ActivatedToastRunnable(final ActivateOutputThread _thread)
    {
        thread       = _thread;
    } // end ActivatedToastRunnable()

    @Override
    public void run()
    {
        // The activity and row are reached through the thread's dialog listener, because this
        // runnable holds only the thread.
        final OutputDialogClickListener listener = thread.dialogListener;
        final Context activity = listener.itemListener.activity;
        final String toastMessage = activity.getString(R.string.oe_output_activated, listener.row.getTitle());

        ViewUtils
            .makeToast(activity, toastMessage, Toast.LENGTH_LONG)
            .show();
    } // end run()
}
