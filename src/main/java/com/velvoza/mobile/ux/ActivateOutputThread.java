/*
 * Background thread that sends the activate command for the row confirmed in the dialog, then
 * posts a confirmation toast to the UI thread.
 */
package com.velvoza.mobile.ux;

import app.ui.ListRow;

class ActivateOutputThread extends Thread
{
    final OutputDialogClickListener dialogListener;

    ActivateOutputThread(
            final OutputDialogClickListener _dialogListener,
            final String threadName
    ) {
        super(threadName);
        dialogListener = _dialogListener;
    } // end ActivateOutputThread()

    @Override
    public void run()
    {
        // Rows of type ListRow.OUTPUT are sent as "TriggerOutput"; every other row type, such as
        // an event, is sent as "TriggerEvent".
        final String methodName = dialogListener.row.getType() == ListRow.OUTPUT
            ? "TriggerOutput"
            : "TriggerEvent";

        dialogListener.itemListener.activity
                .getVApp()
                .sendServerSetting(dialogListener.outputName, methodName);

        // The toast is posted once sendServerSetting returns. Its result is not checked.
        dialogListener.itemListener.activity.runOnUiThread(new ActivatedToastRunnable(this));
    } // end run()

}
