/*
 * Confirms deletion of one export type: when the dialog's positive button is pressed, onClick
 * starts a DeleteExportThread that carries this listener, so the fragment, export type and message
 * code it holds reach the worker.
 */
package com.velvoza.mobile.ux;

import android.content.DialogInterface;

class DeleteExportListener implements DialogInterface.OnClickListener {
    final InvestigationDetailsFragment fragment;
    final String exportType;
    final int messageWhat;

    DeleteExportListener(InvestigationDetailsFragment fragment, String exportType, int messageWhat) {
        this.fragment = fragment;
        this.exportType = exportType;
        this.messageWhat = messageWhat;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            new DeleteExportThread(this, "Delete investigation export").start();
        }
    }
}
