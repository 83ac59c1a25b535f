/*
 * Shows the server's outputs and events in a list and lets the user trigger one through a
 * confirmation dialog. reloadOutputsEvents empties the shared rows list, fetches on a worker
 * thread through OutputEventsBuilder and posts message 100 to handler. The handler refills rows on
 * the UI thread, then either clears the message area or shows an error with an optional retry. A
 * reload starts from onResume when the page is visible and not yet loaded, from setUserVisibleHint
 * when it becomes visible, and from the retry button. A click on an output or event row builds an
 * ActivateClickListener, which sends the trigger command once the dialog is confirmed.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ux.LoadingLayout;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.ScrollableListFragment;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Logger;
import app.manager.SnackbarHelperKt;
import app.model.CameraModels.EventOutputItem;

// Lists outputs and events of the server and lets the user activate them.
@SuppressLint("ValidFragment")
public class OutputsEventsFragment extends ScrollableListFragment {

    final static String TAG = OutputsEventsFragment.class.getSimpleName();

    /**
     * This flag is static, so it is shared by every instance of the fragment. The loader thread
     * clears it, and setUserVisibleHint reads it on visibility changes.
     */
    static boolean loading = false;

    MainApplication app = null;
    private long lastRefreshTime = ConnectionManager.getEventCount() - 1;
    /**
     * This list is shared with adapter. The worker thread never changes it; it builds its own list
     * instead.
     */
    private List<ListRow> rows = new ArrayList<ListRow>();
    private OutputListAdapter adapter = null;
    /**
     * Holds the list scroll position captured in onPause, which onResume restores before a reload.
     * onResume always resets it to null.
     */
    private Parcelable listState = null;
    /**
     * Set when a load result arrives while the fragment is attached. onResume reloads only while
     * this is false, so a loaded page is not fetched again on every resume.
     */
    private boolean loaded = false;
    private Button retryButton = null;
    private TextView messageView;

    /**
     * Registered with ConnectionManager in onResume and removed in onPause. The loader thread also posts 100
     * here when it finishes, whether or not the fetch succeeded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 100 is sent when the background loading has finished
            if (msg.what == 100) {
                // If getActivity() is null the result is dropped and loaded stays false, so the next onResume
                // reloads.
                Activity activity = OutputsEventsFragment.this.getActivity();
                final Object result = msg.obj;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @SuppressWarnings("unchecked")
                        public void run() {
                            // The worker always posts its own ArrayList, so rows takes whatever it
                            // built, which is empty when the fetch threw before adding anything.
                            if (result instanceof List) {
                                rows.clear();
                                rows.addAll((List<ListRow>) result);
                            }
                            loaded = true;
                            // adapter holds rows itself, so its count already reflects the new
                            // rows. Zero rows means a failure or nothing to show, and
                            // onLoadingDone explains which.
                            if (adapter.getCount() > 0) {
                                clearMessage();
                            } else {
                                onLoadingDone();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        }
    };

    private void clearMessage() {

        // This returns early before touching messageView and retryButton, which are only assigned
        // in onCreateView.
        if (getView() == null) {
            return;
        }

        messageView.setText("");
        retryButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu a_menu, MenuInflater a_mi) {
        super.onCreateOptionsMenu(a_menu, a_mi);
    }

    @Override
    public View onCreateView(LayoutInflater a_inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = a_inflater.inflate(R.layout.layout_action_list, container, false);

        setLoadingLayout((LoadingLayout) view.findViewById(R.id.loading));
        messageView = (TextView) view.findViewById(R.id.action_list_text);
        retryButton = (Button) view.findViewById(R.id.action_list_retry_button);
        // A retry without a connection, or before onActivityCreated, only empties the list, since
        // reloadOutputsEvents starts no fetch then.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadOutputsEvents();
                clearMessage();
            }
        });
        view.setBackgroundResource(R.drawable.tiled_background);
        return view;
    }

    @Override
    public void onPause() {
        // Removing the handler first stops ConnectionManager from delivering to it while paused.
        // The loader thread posts 100 to the handler directly, so a result can still arrive after
        // the pause.
        ConnectionManager.removeListener(handler);
        super.onPause();

        // onSaveInstanceState is called with a throwaway Bundle only to capture listState, which onResume restores.
        onSaveInstanceState(new Bundle());
        ((MainSpinnerActivity)getActivity()).pauseCommunication();
    }

    @Override
    public void onResume() {
        super.onResume();

        ConnectionManager.addListener(handler);
        // Only the visible page loads on resume; a hidden page waits for setUserVisibleHint(true).
        if (getUserVisibleHint()) {
            if (!loaded) {
                if (listState != null)
                    getListView().onRestoreInstanceState(listState);
                reloadOutputsEvents();
            }
        }
        listState = null;

        ((MainSpinnerActivity)getActivity()).resumeCommunication();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() != null) {
            listState = getListView().onSaveInstanceState();
            outState.putParcelable("OutputsAndEventsState", listState);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible reloads unless a load is already running. Being hidden mid-load cancels
        // the server requests registered under loadingCallback and clears the flag, but the worker
        // thread still finishes and posts its result.
        if (isVisibleToUser && !loading) {
            reloadOutputsEvents();
            clearMessage();
        }
        if (!isVisibleToUser && loading) {
            MainApplication.serverClient.cancelRequests(loadingCallback);
            loading = false;
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Only views containing clickable_list_row respond. The position check guards against rows
        // having been cleared by a reload after the view was drawn.
        if (v.findViewById(R.id.clickable_list_row) != null && position < rows.size()) {
            ListRow row = rows.get(position);
            if (row != null) {
                String name = row.getName();
                // The row type picks both the toast text and the command. OUTPUT gives
                // TriggerOutput and oe_output_activated; any other type gives TriggerEvent and
                // oe_event_activated.
                int dialog_message_id = row.getType() == ListRow.OUTPUT ? R.string.oe_output_activated : R.string.oe_event_activated;
                String request_command = row.getType() == ListRow.OUTPUT ? "TriggerOutput" : "TriggerEvent";
                ActivateClickListener listener = new ActivateClickListener(this, name, request_command, dialog_message_id, row);
                AlertDialog.Builder dialog;
                // A row that is not activatable gets an information dialog whose only button is
                // negative, so the listener never starts an ActivateThread for it.
                if (row.isActivatable()) {
                    if (row.getType() == ListRow.OUTPUT) {
                        dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.dlgOutputActivateTitle))
                                .setMessage(getString(R.string.dlgOutputActivateMessage, row.getTitle()))
                                .setPositiveButton(R.string.dlgOKBtn, listener)
                                .setNegativeButton(R.string.dlgCancelBtn, listener);
                    } else {
                        dialog = ViewUtils.createDialogBuilder(getActivity(), -1)
                                .setTitle(getString(R.string.dlgEventActivateTitle))
                                .setMessage(getString(R.string.dlgEventActivateMessage, row.getTitle()))
                                .setPositiveButton(R.string.dlgOKBtn, listener)
                                .setNegativeButton(R.string.dlgCancelBtn, listener);
                    }
                } else {
                    dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.msg_insufficient_rights))
                        .setMessage(getString(R.string.event_not_available))
                        .setNegativeButton(R.string.dlgOKBtn, listener);
                }

                SnackbarHelperKt.createHolder().showBuilderInContext(dialog, getActivity());
            }
        }
        super.onListItemClick(listView, v, position, id);
    }

    @Override
    protected void onLoadingDone() {
        // There is nothing to update without a view, since messageView and retryButton come from
        // onCreateView.
        if (getView() == null) {
            return;
        }

        // Retry is offered only when some connection exists, because reloadOutputsEvents fetches
        // nothing without one.
        if (ConnectionManager.isAnyConnected()) {
            messageView.setText(getString(R.string.error_unable_to_load_outputs_events));
            retryButton.setVisibility(View.VISIBLE);
        } else {
            messageView.setText(getString(R.string.error_text_NoConnection));
            retryButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (MainApplication) getActivity().getApplication();

        // The adapter holds the same rows list. A finished reload refills it in place, and
        // notifyDataSetChanged then shows the new data.
        adapter = new OutputListAdapter(getActivity(), R.id.title, rows);
        setListAdapter(adapter);
        // Using an empty StateListDrawable as the selector means no highlight is drawn on pressed
        // or selected rows.
        getListView().setSelector(new StateListDrawable());
        ViewGroup.MarginLayoutParams layoutMargins = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutMargins.setMargins(0, 0, 0, 0);
        getListView().setLayoutParams(layoutMargins);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    protected void reloadOutputsEvents() {

        // The list is emptied at once, before any connection check, so a call that starts no fetch
        // still leaves the list empty.
        rows.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // app is set in onActivityCreated, so calls that arrive earlier only clear the rows.
        if (ConnectionManager.isAnyConnected() && app != null) {
            loading = true;
            disableViews();

            new Thread("Thread for pulling outputs and events") {
                @Override
                public void run() {

                    // Rows are built into a local list so that the worker never touches rows,
                    // which the adapter reads on the UI thread.
                    final OutputEventsBuilder builder = new OutputEventsBuilder(getActivity());
                    final List<ListRow> loadedRows = new ArrayList<ListRow>();

                    try {
                        Logger.debug(TAG, "Fetching all outputs and events...");
                        HashMap<String, List<List<EventOutputItem>>> groupedItemsMap = app.fetchOutputsAndEvents(null);
                        builder.addOutputs(loadedRows, groupedItemsMap);
                        builder.addEvents(loadedRows, groupedItemsMap);
                    } finally {
                        loading = false;
                        enableViews();
                        handler.obtainMessage(100, loadedRows).sendToTarget();
                    }
                }
            }.start();
        }
    }

}
