/*
 * Handles the buttons of the activation dialog for one output or event row, carrying the name,
 * command, message resource and row that ActivateThread reads later. Only the positive button does
 * anything: it starts that thread, so the server call runs off the UI thread.
 */
package app.ui;

import android.content.DialogInterface;

import logging.Logger;

class ActivateClickListener implements DialogInterface.OnClickListener {
    final OutputsEventsFragment fragment;
    final String name;
    final String command;
    final int messageId;
    final ListRow row;

    ActivateClickListener(OutputsEventsFragment baseOutputsEventsFragment, String name, String command, int dialog_message_id, ListRow row) {
        this.fragment = baseOutputsEventsFragment;
        this.name = name;
        this.command = command;
        this.messageId = dialog_message_id;
        this.row = row;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (id == DialogInterface.BUTTON_POSITIVE) {
            Logger.info(OutputsEventsFragment.TAG, "Activate output/event '" + this.name + "'");
            (new ActivateThread(this, "Send Activate output/event command")).start();
        }
    }
}
