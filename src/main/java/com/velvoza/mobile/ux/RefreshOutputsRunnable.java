package com.velvoza.mobile.ux;

import android.view.View;
import android.widget.Toast;

import app.ui.ViewUtils;

import com.siemens.siveillancevms.R;

/**
 * Runs on the UI thread after loading and decides what to show from the filled rows.
 */
class RefreshOutputsRunnable implements Runnable
{
    final LoadOutputsThread loadThread;

    RefreshOutputsRunnable(final LoadOutputsThread _loadThread)
    {
        loadThread = _loadThread;
    }

    @Override
    public void run()
    {
        if (loadThread.rows.size() > 0) {
            loadThread.activity.outputsListView.setVisibility(View.VISIBLE);
            loadThread.adapter.notifyDataSetChanged();
        } else {
            // withEvents means this was already the full system pull, so an empty result closes
            // the activity instead of offering another retry.
            if (loadThread.withEvents) {
                // No events or outputs were returned, display message and return to previous activity.
                ViewUtils.makeToastFromResource(
                    loadThread.activity.getApplicationContext(),
                    R.string.oe_output_no_outputs,
                    Toast.LENGTH_LONG
                ).show();

                loadThread.activity.finish();
            } else {
                loadThread.activity.showNoOutputsDialog();
            } // if this is the first pulling of outputs
        } // if no outputs gathered
    } // end run()
}
