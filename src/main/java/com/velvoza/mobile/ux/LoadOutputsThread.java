package com.velvoza.mobile.ux;

import logging.Logger;
import app.model.CameraModels;
import app.ui.OutputListAdapter;
import app.ui.OutputEventsBuilder;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fills the shared rows list in the background and posts UI updates back through runOnUiThread.
 */
class LoadOutputsThread extends Thread
{
    final OutputsActivity activity;
    final boolean withEvents;
    final boolean allOutputs;
    final List rows;
    final ArrayList cameras;
    final OutputListAdapter adapter;
    final Dialog progressDialog;

    LoadOutputsThread(
            final OutputsActivity _activity,
            final String _threadName,
            final boolean _withEvents,
            final boolean _allOutputs,
            final List _rows,
            final ArrayList _cameras,
            final OutputListAdapter _adapter,
            final Dialog _progressDialog
    ) {
        super(_threadName);
        activity       = _activity;
        withEvents     = _withEvents;
        allOutputs     = _allOutputs;
        rows           = _rows;
        cameras        = _cameras;
        adapter        = _adapter;
        progressDialog = _progressDialog;
    }

    @Override
    public void run()
    {
        final OutputEventsBuilder outputsBuilder = new OutputEventsBuilder(activity);
        // Rows are built here and handed to the adapter's list on the UI thread.
        final List fetched = new ArrayList();
        try {
            // Add all outputs to the list
            if (!withEvents && !allOutputs) { // first time pull outputs
                // Pull outputs for all cameras displayed in canvas
                ArrayList<String> displayedCameras = new ArrayList<String>();
                // A null camera list gives zero iterations, so nothing is fetched and rows stay
                // empty.
                int camerasDisplayed               = cameras != null ? cameras.size() : 0;

                // Fetch data for each camera in canvas
                for (int c = 0; c < camerasDisplayed; c++) {
                    // Retrieve the ID of the current camera
                    final String cameraId = ((CameraModels.CameraItem)cameras.get(c)).getId();

                    // Repeated cameras are fetched once, and cameras without an id are skipped.
                    // For example, ids A, A, null, B lead to two fetches.
                    if (!displayedCameras.contains(cameraId) && cameraId != null) {
                        // Log outputs data for current camera retrieved from server
                        Logger.log(CanvasGridFragment.TAG, "Fetching outputs for camera " + cameraId + "...");

                        // Pull outputs for current camera and add it to the list of updated data
                        final HashMap<String, List<List<CameraModels.EventOutputItem>>> outputsCachedData =
                                activity.getVApp().fetchOutputsAndEvents(cameraId);
                        outputsBuilder.addOutputs(fetched, outputsCachedData);

                        // All outputs for the current camera have been added
                        displayedCameras.add(cameraId);
                    } // if outputs not added already
                } // end for
            } else {
                // Fetch data for all cameras in the system
                final HashMap<String, List<List<CameraModels.EventOutputItem>>> outputsCachedData =
                        activity.getVApp().fetchOutputsAndEvents(null);
                // Add all outputs defined in system
                outputsBuilder.addOutputs(fetched, outputsCachedData);

                // Add all events defined in system
                if (withEvents) {
                    // Events are built from the same fetched data after the outputs, so outputs
                    // come first in rows.
                    outputsBuilder.addEvents(fetched, outputsCachedData);
                }
            }

            // Posted before the dismiss, so the list refresh is queued first. If fetching throws,
            // only the dismiss is posted and the exception still ends the thread.
            activity.runOnUiThread(() -> rows.addAll(fetched));
            activity.runOnUiThread(new RefreshOutputsRunnable(this));
        } finally {
            activity.runOnUiThread(new DismissProgressRunnable(this));
        }
    } // end run()
}
