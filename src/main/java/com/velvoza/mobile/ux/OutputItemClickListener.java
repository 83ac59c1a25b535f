/*
 * Opens a dialog for the tapped row of the outputs list. A row that can be activated gets a
 * confirm dialog whose OK button, through OutputDialogClickListener, sends the activation command;
 * the title and message differ for outputs and events. Any other row gets a missing-rights notice
 * with a single button. The row list is the same object the adapter shows, filled on the UI thread
 * by the loading thread.
 */
package com.velvoza.mobile.ux;

import logging.Logger;
import app.manager.SnackbarHelperKt;
import app.ui.ListRow;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.siemens.siveillancevms.R;

import java.util.List;

class OutputItemClickListener implements AdapterView.OnItemClickListener
{
    final OutputsActivity activity;
    final List rows;

    OutputItemClickListener(final OutputsActivity _activity, final List _rows)
    {
        activity = _activity;
        rows     = _rows;
    } // end OutputItemClickListener()

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Taps on views that lack the clickable row element are ignored.
        if(view.findViewById(R.id.clickable_list_row) == null) {
            return;
        }

        // Guards taps whose position is outside the list; for example, position 3 with three rows
        // returns here.
        if (rows == null || position >= rows.size()) {
            return;
        }
        final ListRow row = (ListRow)rows.get(position);

        if (row != null) {
            final String outputName = row.getName();
            Logger.e(CanvasGridFragment.TAG, "Activate output: " + outputName);

            final OutputDialogClickListener dialogListener = new OutputDialogClickListener(this, row, outputName);

            final AlertDialog.Builder builder;
            // The missing-rights dialog puts OK on the negative button, so onClick receives
            // BUTTON_NEGATIVE and no command is sent.
            builder = row.isActivatable()
                ? (row.getType() == ListRow.OUTPUT)
                    ? new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.dlgOutputActivateTitle))
                            .setMessage(activity.getString(R.string.dlgOutputActivateMessage, row.getTitle()))
                            .setPositiveButton(R.string.dlgOKBtn, dialogListener)
                            .setNegativeButton(R.string.dlgCancelBtn, dialogListener)
                    : new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.dlgEventActivateTitle))
                            .setMessage(activity.getString(R.string.dlgEventActivateMessage, row.getTitle()))
                            .setPositiveButton(R.string.dlgOKBtn, dialogListener)
                            .setNegativeButton(R.string.dlgCancelBtn, dialogListener)
                : new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.msg_insufficient_rights))
                    .setMessage(activity.getString(R.string.event_not_available))
                    .setNegativeButton(R.string.dlgOKBtn, dialogListener);
            // The builder is handed to the snackbar helper with this activity, rather than shown
            // directly.
            SnackbarHelperKt.createHolder().showBuilderInContext(builder, activity);
        }
    } // end onItemClick()
}
