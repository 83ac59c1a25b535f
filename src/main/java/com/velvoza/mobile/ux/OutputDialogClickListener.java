/*
 * Handles the buttons of the dialog built by OutputItemClickListener. It is attached to both OK
 * and Cancel, and only the positive button starts an ActivateOutputThread that reads this
 * listener's row and output name.
 */
package com.velvoza.mobile.ux;

import app.ui.ListRow;

import android.content.DialogInterface;

class OutputDialogClickListener implements DialogInterface.OnClickListener
{
    final OutputItemClickListener itemListener;
    final ListRow row;
    final String outputName;

    OutputDialogClickListener(final OutputItemClickListener _itemListener, final ListRow _row, final String _outputName)
    {
        itemListener = _itemListener;
        row          = _row;
        outputName   = _outputName;
    } // end OutputDialogClickListener()

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Send activate output command on separate thread
            new ActivateOutputThread(this, "Send Activate Output command").start();
        } // (YES)
    } // end onClick()
}
