/*
 * Deletes one export off the main thread: it asks the fragment's application to delete the
 * listener's export type for the investigation's UUID, then posts the ExportResult to the
 * fragment's handler under the listener's message code, where a null result counts as success.
 */
package com.velvoza.mobile.ux;

import android.os.Message;

import common.ExportResult;

class DeleteExportThread extends Thread {
    final DeleteExportListener listener;

    DeleteExportThread(DeleteExportListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public void run() {
        ExportResult result = listener.fragment.application.deleteExport(listener.fragment.investigation.getUuid().toString(), listener.exportType);
        Message reportMessage = new Message();
        reportMessage.what = listener.messageWhat;
        reportMessage.obj = result;

        listener.fragment.handler.sendMessage(reportMessage);

    }
}
