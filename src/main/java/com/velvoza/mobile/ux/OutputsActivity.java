/*
 * Lists outputs, and optionally events, that the user can activate. onCreate starts a load of
 * outputs only, for the cameras passed in. A LoadOutputsThread fetches the rows, then on the UI
 * thread appends them to the shared list, refreshes the adapter and dismisses the progress dialog.
 * If the first load finds nothing, a dialog offers to load again with events for all cameras or to
 * go back; if that second load is also empty, a toast is shown and the activity finishes. Every
 * resume checks connectivity on a separate thread.
 */
package com.velvoza.mobile.ux;

import app.manager.SnackbarHelperKt;
import app.ui.ListRow;
import app.ui.OutputListAdapter;
import app.ui.ViewUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;

public class OutputsActivity extends BaseActivity {

    ListView outputsListView;

    public void loadOutputs(final boolean withEvents)
    {
        // The cameras extra is a raw list of camera items. It is null when absent, and then the
        // first load fetches nothing.
        final ArrayList cameras = (ArrayList)getIntent().getSerializableExtra("cameras_list");
        final boolean allOutputs = getIntent().getBooleanExtra("all_outputs", false);
        // With no connection, nothing is loaded and no progress dialog appears.
        if (ConnectionManager.isAnyConnected()) {
            // Outputs will be pulled for all the cameras from the canvas on background
            final ArrayList<ListRow> rows = new ArrayList<ListRow>();
            final OutputListAdapter adapter = new OutputListAdapter(this, R.id.title, rows);
            outputsListView.setAdapter(adapter);
            // The click listener gets the same list object as the adapter, so tap positions index
            // the rows the user sees.
            outputsListView.setOnItemClickListener(new OutputItemClickListener(this, rows));
            final Dialog progressDialog = ViewUtils.createLoadingDialog(this, null);
            // The dialog is shown before the thread starts, and the thread dismisses it when done,
            // whether it succeeded or failed.
            progressDialog.show();

            new LoadOutputsThread(this,
                                  "Thread for pulling outputs for all cameras in canvas.",
                                  withEvents,
                                  allOutputs,
                                  rows,
                                  cameras,
                                  adapter,
                                  progressDialog).start();
        }
    } // end loadOutputs()

    private void goBack()
    {
        onBackPressed();
    }

    private void reportConnectivityState()
    {
        // The receiver is marked disconnected only when auto-connect is on and the app is not
        // connected; this runs off the UI thread, from onResume.
        if (getVApp().isAutoConnectEnabled() && !getVApp().isConnected()) {
            ConnectivityStateReceiver.markDisconnectedIfConnected();
        }
    }

    /**
     * Cancelling the no-outputs dialog, for example by touching outside it, goes back just as the
     * No button does.
     */
    private void onNoOutputsDialogCancel(final DialogInterface dialog)
    {
        goBack();
    }

    /**
     * Shows a dialog when no outputs are found. This dialog offers the possibility to return to
     * the camera canvas or to force pulling of outputs and events.
     */
    final void showNoOutputsDialog()
    {
        // The dialog is skipped once the activity is finishing, because this method is reached
        // from a runnable posted after loading.
        if (!isFinishing()) {
            final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(
                    this,
                    R.style.CustomAlertDialogStyle
            )
                    .setNegativeButton(R.string.dlgNoBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            OutputsActivity.this.goBack();
                        }
                    })
                    .setPositiveButton(R.string.dlgYesBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes reloads with events, which fetches for all cameras. If that load
                            // is also empty, RefreshOutputsRunnable finishes the activity with a
                            // toast instead of calling this method again.
                            OutputsActivity.this.loadOutputs(true);
                        }
                    });
            AlertDialog dialog = builder.create();
            // The extra is read as a string, and only the value "true" selects the single-camera
            // message.
            String camera_type = getIntent().getStringExtra("from_single_camera");

            if (camera_type.equals("true")) {
                dialog.setMessage(getResources().getString(R.string.oe_output_camera_no_outputs));
            } else {
                dialog.setMessage(getResources().getString(R.string.oe_output_view_no_outputs));
            }
            // Touching outside cancels the dialog, which reaches onNoOutputsDialogCancel through
            // the cancel listener set below.
            dialog.setCanceledOnTouchOutside(true);

            final OutputsActivity self = this;
            SnackbarHelperKt.createHolder().showInContext(dialog, this).setCancelListener(state -> self.onNoOutputsDialogCancel(state));
        }
    } // end showNoOutputsDialog()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outputs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_outputs);

        // The list view must be bound before loadOutputs, which sets its adapter and click
        // listener.
        outputsListView = (ListView) findViewById(R.id.outpust_list_view);

        loadOutputs(false);
    } // end onCreate()

    @Override
    public void onResume()
    {
        super.onResume();
        final OutputsActivity self = this;
        // A new thread is started on every resume, so the connectivity check stays off the UI
        // thread.
        new Thread( () -> self.reportConnectivityState() ).start();
    } // end onResume()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected()
}
