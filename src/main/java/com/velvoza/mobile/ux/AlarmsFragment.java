/*
 * Shows a paged list of alarms from the server, with a spinner that switches between the user's
 * own alarms and all alarms, a filter dialog, pull-to-refresh, a thumbnail per row and a
 * swipe-open panel for acknowledging an alarm. loadAlarms and loadAlarmDetails fetch on background
 * threads and report to the shared handler with message codes 100 and 101. The handler appends
 * results to the alarms list that AlarmListAdapter draws. A page of 30 or more results adds a
 * placeholder row whose alarmId is null, and clicking that row loads the next page from the last
 * alarm's timestamp. Thumbnails are requested for the visible rows and matched back to rows by
 * request id through thumbnailPositions. onCreate must run before any load, because it sets app
 * and thumbnailLoader.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.MainApplication;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import logging.Logger;

import app.model.RelatedCamera;

import alarmfilter.AlarmFilter;
import alarmfilter.ThumbnailLoader;

import alarms.AlarmFilterItem;

/**
 * onCreate registers the fragment with ThumbnailLoader so that onThumbnail and onThumbnailError
 * receive results, and openAlarm passes it to AlarmDetailFragment.newInstance as that fragment's
 * AlarmListener.
 */
@SuppressLint("ValidFragment")
public class AlarmsFragment extends ScrollableListFragment implements ThumbnailLoader.ThumbnailListener, AlarmDetailFragment.AlarmListener {
    private static final String TAG = AlarmsFragment.class.getSimpleName();
    /**
     * Set on the filter dialog as its target request code; onActivityResult reloads from the start
     * only when a result with this code comes back as RESULT_OK.
     */
    private static final int FILTER_DIALOG_REQUEST_CODE = 10;
    /**
     * Read once when the class is initialized and shared by every Alarm's getDate and getTime, so
     * both format timestamps in the zone that was the default at that moment.
     */
    private static TimeZone timeZone = TimeZone.getDefault();
    /**
     * Static, so the 500 ms click lock is shared by every instance of this fragment. It is cleared
     * again when onResume runs.
     */
    private static boolean clickLocked = false;
    /**
     * Created in onCreate with this fragment as its listener; updateThumbnails sends its requests
     * through it.
     */
    private ThumbnailLoader thumbnailLoader;
    /**
     * The same list object is handed to AlarmListAdapter, so changes made here appear after
     * notifyDataSetChanged. When the last page reached 30 results, the list ends with a
     * placeholder Alarm whose alarmId is null.
     */
    private List<Alarm> alarms = new ArrayList<Alarm>();
    private long startTime = ConnectionManager.getEventCount() - 1;
    /**
     * Maps a thumbnail request id to the list position it was requested for. updateThumbnails adds
     * entries, onThumbnail and onThumbnailError remove them, and a reload from the start clears
     * them because the positions no longer hold.
     */
    private Map<Long, Integer> thumbnailPositions = new HashMap<Long, Integer>();
    private AlarmListAdapter adapter;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Set by pull-to-refresh so that the handler stops the refresh indicator once results arrive;
     * the handler then clears it.
     */
    private boolean refreshRequested = false;
    private boolean filtersDirty = false;
    /**
     * Filter options keyed by category name; the adapter reads the "States" list. Filled from the
     * app's cached options or from a fetch on background threads. openFiltersIfLoaded needs at
     * least one entry here before it opens the dialog.
     */
    private Map<String, List<AlarmFilterItem>> filterSettings = null;
    /**
     * Captured in onPrepareOptionsMenu. It is disabled while a load runs, re-enabled in
     * onLoadingDone, and its icon shows whether a narrowing filter is active.
     */
    private MenuItem filterMenuItem = null;
    /**
     * Keeps loadAlarms from starting a second load. It is set before the load thread starts and
     * cleared by the handler on message 100, or when the fragment is hidden mid-load.
     */
    private volatile boolean loadInProgress;
    private TextView emptyView = null;
    /**
     * List scroll state captured by onSaveInstanceState, which onPause calls. onResume restores it
     * and reloads only when it is non-null, then sets it back to null.
     */
    private Parcelable listState = null;
    private MainApplication app;
    /**
     * Written only by onCameraIdChanged.
     */
    private String serverAddress;
    /**
     * Set in onCreateView and refreshed in onConfigurationChanged.
     */
    private FilterSpinner filterSpinner = null;

    /**
     * Alarm to open on the next resume that finds a server connection. setPendingAlarmId sets it
     * and onResume consumes it; openAlarm also checks it when a detail fetch returns no alarm.
     */
    private String pendingAlarmId;

    /**
     * Position 0 of the spinner means my alarms only and any other position means all alarms,
     * matching the selection onCreateView sets from AlarmFilter.
     */
    private AdapterView.OnItemSelectedListener filterSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(
                final AdapterView<?> parent,
                final View view,
                final int position,
                final long id
        ) {

            // Spinner callbacks can fire while this fragment is not the page being shown, and
            // ignoring them then avoids applying the filter and loading for a hidden page.
            if (!getUserVisibleHint()) {
                return;
            }
            // Unless getKeepLoading is set, a load whose overlay is showing is ended and its
            // request cancelled, and loadInProgress is cleared, so the loadAlarms(0) queued below
            // is not turned away by the in-progress guard.
            if (getLoadingLayout() != null && getLoadingLayout().isVisible() && !getKeepLoading()) {
                onLoadingDone();
                MainApplication.serverClient.cancelRequest(loadingCallback);
                loadInProgress = false;
            }

            disableViews();

            // The 300 ms delay lets the spinner settle before the filter change runs; visibility
            // is checked again inside because the user may have left the page during the delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlarmFilter filter = AlarmFilter.getInstance();
                    beginLoading();
                    // For example, position 0 gives true (my alarms only) and position 1 gives
                    // false.
                    boolean myAlarmsOnly = position == 0;

                    if (filter != null){
                        filter.setMyAlarmsOnly(myAlarmsOnly);
                        if (getUserVisibleHint()) {
                            filter.apply(getActivity(), filterSettings);
                        }

                        app.refreshBrandingAssets();
                    }

                    if (getUserVisibleHint()) {
                        // startTime 0 clears the list and the thumbnail map and fetches from the
                        // current time.
                        loadAlarms(0);
                    }
                }
            }, 300);

        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
            getLoadingLayout().isVisible();
        }
    };

    /**
     * Empties the empty-list text while a load runs. The view is looked up once and cached in
     * emptyView, and nothing happens when the fragment has no view.
     */
    private void clearEmptyMessage() {
        if (getView() == null) {
            return;
        }
        if (emptyView == null) {
            emptyView = (TextView) getView().findViewById(android.R.id.empty);
        }

        emptyView.setText("");
    }

    /**
     * Reverses beginLoading: it re-enables the filter item and the views, then fills in the
     * empty-list text for the current loadFailed and connection state.
     */
    @Override
    protected void onLoadingDone() {

        if (filterMenuItem != null) {
            filterMenuItem.setEnabled(true);
        }
        enableViews();


        showEmptyMessage();
    }

    /**
     * The plain icon is used when no server is connected, when the fragment is hidden, when both
     * the priority and state filters are empty, or when the filter holds every option; any other
     * case gets the active icon.
     */
    private void updateFilterIcon(MenuItem item) {
        int drawerId = 0;
        if (ConnectionManager.isAnyConnected() && getUserVisibleHint()) {
            AlarmFilter filter = AlarmFilter.getInstance();
            // && binds tighter than ||, so hasAllEntries being true is enough on its own for the
            // plain icon, whatever the priority and state strings hold.
            if (filter.getPrioritiesString().isEmpty() && filter.getStatesString().isEmpty() || filter.hasAllEntries(filterSettings)) {
                drawerId = com.siemens.siveillancevms.R.drawable.ic_filter;
            } else {
                drawerId = com.siemens.siveillancevms.R.drawable.ic_filter_active;
            }
        }
        // drawerId stays 0 when not connected or not visible, which falls back to the plain icon.
        item.setIcon(drawerId != 0 ? getResources().getDrawable(drawerId) : getResources().getDrawable(com.siemens.siveillancevms.R.drawable.ic_filter));
    }

    /**
     * Flags the refresh, reloads from the start and stops the indicator at once. The handler also
     * stops it when results arrive, because refreshRequested is still set then.
     */
    private class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            Logger.log(TAG, "Refresh alarms...");
            refreshRequested = true;
            loadAlarms(0);

            refreshLayout.setRefreshing(false);

            clearEmptyMessage();
        }
    }

    /**
     * Posted to the UI thread because both the dialog and the toast need it. The dialog opens only
     * when filterSettings already has a category, which loadAlarms or the fetch after a load
     * supply; otherwise a short toast appears.
     */
    private void openFiltersIfLoaded() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (filterSettings != null && filterSettings.size() >= 1){
                    showFiltersDialog();
                } else {
                    ViewUtils.makeToast(getActivity(), "Failed to load filter settings", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Any earlier dialog tagged filters_dialog is removed in the same transaction so only one is
     * shown, and the back stack entry lets Back close it. The target fragment and request code
     * route the dialog's result to onActivityResult.
     */
    private void showFiltersDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("filters_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlarmFilterDialog dialog = AlarmFilterDialog.newInstance();
        dialog.setTargetFragment(this, FILTER_DIALOG_REQUEST_CODE);
        dialog.show(ft, "filters_dialog");
    }

    /**
     * Disables the filter item and the views and clears the empty-list text while a load runs;
     * onLoadingDone undoes this.
     */
    private void beginLoading() {
        if (filterMenuItem != null) {
            filterMenuItem.setEnabled(false);
        }
        disableViews();

        clearEmptyMessage();
    }

    /**
     * Returns -1 for an id that is not in the map, for example one already handled or cleared by a
     * reload; callers then skip the row update.
     */
    private int getThumbnailPosition(long requestId) {
        if (thumbnailPositions.containsKey(requestId)) {
            return thumbnailPositions.get(requestId);
        }
        return -1;
    }

    /**
     * Requests thumbnails from the first visible row to one row past the last visible row, bounded
     * by the list size. With first 3 and last 7, 20 alarms give positions 3 to 8, while 6 alarms
     * give only 3 to 5. Each request id is recorded with its position.
     */
    private void updateThumbnails() {
        if (getView() == null || getListView() == null) {
            return;
        }
        Logger.log(TAG, "===> updateThumbnails");
        int startPos = getListView().getFirstVisiblePosition();
        int endPos = getListView().getLastVisiblePosition();
        for (int i = startPos; i <= endPos + 1 && i < alarms.size(); i++) {
            Alarm alarm = alarms.get(i);
            // The placeholder row has a null alarmId. Rows whose cameraId equals this fixed id get
            // the output drawable from the adapter, so no request is made for them.
            if (alarm.alarmId != null && !alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
                Long requestId = thumbnailLoader.requestThumbnail(alarm.cameraId, alarm.timestamp);
                Logger.log(TAG, "Requesting thumbnail id:" + requestId + ", position: " + i);
                thumbnailPositions.put(requestId, i);
            }
        }
        Logger.log(TAG, "===- updateThumbnails");
    }

    /**
     * Calls onPrepareOptionsMenu straight away so that filterMenuItem is captured and its icon set
     * as soon as the menu is created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.siemens.siveillancevms.R.menu.alarmstab_menu, menu);

        onPrepareOptionsMenu(menu);


    }

    /**
     * Builds the loading overlay, the my-alarms spinner, pull-to-refresh, the swipe handling for
     * rows and the adapter over the shared alarms list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(com.siemens.siveillancevms.R.layout.alarms_list_layout, container, false);

        LoadingLayout loadingLayout = (LoadingLayout) layout.findViewById(com.siemens.siveillancevms.R.id.loading);

        setLoadingLayout(loadingLayout);

        filterSpinner = (FilterSpinner) layout.findViewById(com.siemens.siveillancevms.R.id.my_alarms_selector);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), com.siemens.siveillancevms.R.layout.spinner_text_view, getResources().getStringArray(com.siemens.siveillancevms.R.array.my_alarms_selector));
        adapter.setDropDownViewResource(com.siemens.siveillancevms.R.layout.spinner_drop_down_view);

        // The spinner starts on 0 when the filter is set to my alarms only or no filter instance
        // exists, and on 1 otherwise.
        if (AlarmFilter.getInstance() != null) {
            filterSpinner.setSelection(AlarmFilter.getInstance().isMyAlarmsOnly() ? 0 : 1);
        } else {
            filterSpinner.setSelection(0);
        }

        filterSpinner.configure(filterSelectedListener, adapter);



        refreshLayout = (SwipeRefreshLayout) layout.findViewById(com.siemens.siveillancevms.R.id.alarmsRefreshLayout);

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshListener());
        }

        // The list is looked up inside refreshLayout, so the layout must contain
        // alarmsRefreshLayout with the list inside it.
        ListView lView = (ListView) refreshLayout.findViewById(android.R.id.list);
        // A swipe on a row opens or closes that row's acknowledge panel instead of removing the
        // row. lastPosition remembers the one open row, so opening another row closes it.
        SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(lView, new SwipeDismissTouchListener.DismissCallbacks() {
            // -1 means no panel is open.
            private int lastPosition = -1;

            // Returns the on-screen view for a position, or, for a position off screen, a new view
            // built by the adapter that is not attached to the list. With first 10 and 5 children,
            // positions 10 to 14 map to children 0 to 4.
            private View childAt(final ListView view, final int position) {
                int first = view.getFirstVisiblePosition();
                int count = view.getChildCount();
                int last = first + count - 1;
                return position >= first && position <= last
                        ? view.getChildAt(position - first)
                        : view.getAdapter().getView(position, null, view);
            }

            @Override
            public boolean canDismiss(int position) {
                // Every row may be swiped.
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    View v = childAt(listView, position);

                    if (v != null) {

                        // When a different row is swiped, the previously open row is closed if its
                        // position is still below the adapter count. Its Alarm is marked closed so
                        // that a rebound view is not drawn open again.
                        if (lastPosition >= 0) {
                            if (lastPosition != position && lastPosition < listView.getAdapter().getCount()) {
                                childAt(listView, lastPosition).findViewById(com.siemens.siveillancevms.R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                                alarms.get(lastPosition).swipeOpen = false;
                            }
                        }

                        // A visible panel is closed and nothing is left open; a hidden panel is
                        // opened with the view for the alarm's state.
                        if (v.findViewById(com.siemens.siveillancevms.R.id.acknowledge_alarm_layout).getVisibility() == View.VISIBLE) {

                            v.findViewById(com.siemens.siveillancevms.R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                            alarms.get(position).swipeOpen = false;
                            lastPosition = -1;
                        } else {
                            v.findViewById(com.siemens.siveillancevms.R.id.acknowledge_alarm_layout).setVisibility(View.VISIBLE);
                            // Server state 1 shows the acknowledge button (display code 1), state
                            // 4 shows the already-acknowledged view (code 2), and any other state
                            // shows the cannot-acknowledge view (code 5).
                            if (alarms.get(position).state == 1) {//state = NotAcknowledged
                                Alarm.showAcknowledgeState(v, 1, getActivity());
                            } else if (alarms.get(position).state == 4) { //state = Acknowledged
                                Alarm.showAcknowledgeState(v, 2, getActivity());
                            } else {
                                Alarm.showAcknowledgeState(v, 5, getActivity());
                            }
                            // AlarmListAdapter.getView reads swipeOpen to redraw the panel open
                            // when this row is rebound.
                            alarms.get(position).swipeOpen = true;
                            lastPosition = position;
                        }
                    }
                }
            }
        }, refreshLayout);

        // The adapter also receives this touch listener and attaches it to each row's undo arrow
        // and swipe text.
        lView.setOnTouchListener(touchListener);

        this.adapter = new AlarmListAdapter(getActivity(), com.siemens.siveillancevms.R.id.title, alarms, touchListener);
        setListAdapter(this.adapter);

        return layout;
    }

    /**
     * For the filter item, a load whose overlay is showing is ended and its request cancelled
     * before the dialog opens; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != com.siemens.siveillancevms.R.id.item_view_filter) {
            return super.onOptionsItemSelected(item);
        }
        if (getLoadingLayout() != null && getLoadingLayout().isVisible()) {
            onLoadingDone();
            MainApplication.serverClient.cancelRequest(loadingCallback);
        }
        openFiltersIfLoaded();
        return true;
    }

    /**
     * One alarm as shown in the list. timestamp drives ordering, the date and time text, next-page
     * loading and thumbnail requests.
     */
    public static class Alarm implements Comparable<Alarm> {
        /**
         * Display codes for showAcknowledgeState, separate from the server values held in state.
         * Callers map state 1 to NOT_ACKNOWLEDGED, 4 to ALREADY_ACKNOWLEDGED and any other value
         * to CANNOT_ACKNOWLEDGE; the acknowledge button uses ACKNOWLEDGED or ERROR_ACKNOWLEDGE
         * depending on its result.
         */
        private static final int NOT_ACKNOWLEDGED = 1;
        private static final int ALREADY_ACKNOWLEDGED = 2;
        private static final int ACKNOWLEDGED = 3;
        private static final int ERROR_ACKNOWLEDGE = 4;
        private static final int CANNOT_ACKNOWLEDGE = 5;

        public String message = "";
        /**
         * Whether this alarm's acknowledge panel is open. It is kept on the model rather than the
         * view because row views are reused for other alarms.
         */
        public boolean swipeOpen = false;
        public String name = "";
        /**
         * Milliseconds since the epoch, as passed to Date.
         */
        public long timestamp = 0;
        public String cameraId = "";
        public String assignedTo = "";
        public String description = "";
        public int state = 0;
        public String stateName = "";
        public int priority = 0;
        public String priorityName = "";
        public int category = 0;
        public String categoryName = "";
        public String owner = "";
        public int priorityLevel = 0;
        public String acknowledgedBy = "";
        public String type = "";
        /**
         * null marks the placeholder row: getView draws recording_button_row for it, and
         * onListItemClick loads the next page instead of opening it.
         */
        public String alarmId = "";
        public String source = "";
        public String sourceId = "";
        public ArrayList<RelatedCamera> relatedCameras = new ArrayList<RelatedCamera>();

        /**
         * Sets the panel's background, button, filler, icon and text for a display code. Codes 1
         * to 3 use the blue background and 4 and 5 the grey one. Codes 2 and 3 show a checkmark, 4
         * and 5 a warning, and 1 shows the button with no icon. An unknown code leaves the views
         * as they are. The row must contain all five views, and the same view is returned.
         */
        public static View showAcknowledgeState(View view, int state, Context context) {
            //border of swipe view
            View acknowledge_alarm_layout = view.findViewById(com.siemens.siveillancevms.R.id.acknowledge_alarm_layout);
            //acknowledge button
            View acknowledge_button = view.findViewById(com.siemens.siveillancevms.R.id.acknowledge_button);
            //view between acknowledge button and icon
            View view_filler = view.findViewById(com.siemens.siveillancevms.R.id.view_filler);
            //icon (check mark)
            ImageView check_iv = view.findViewById(com.siemens.siveillancevms.R.id.check_iv);
            //swipe text
            TextView swipe_text = view.findViewById(com.siemens.siveillancevms.R.id.textForSwipe);

            switch(state) {

                case ALREADY_ACKNOWLEDGED :
                    acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#009CDE")); //BLUE
                    acknowledge_button.setVisibility(View.GONE);
                    view_filler.setVisibility(View.GONE);
                    view.findViewById(com.siemens.siveillancevms.R.id.check_iv).setVisibility(View.VISIBLE);
                    check_iv.setImageResource(com.siemens.siveillancevms.R.drawable.checkmark_alarm);
                    swipe_text.setVisibility(View.VISIBLE);
                    swipe_text.setText(context.getResources().getString(com.siemens.siveillancevms.R.string.alarm_already_acknowledged));
                    break;

                case ACKNOWLEDGED :
                    acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#009CDE")); //BLUE
                    acknowledge_button.setVisibility(View.GONE);
                    view_filler.setVisibility(View.GONE);
                    check_iv.setVisibility(View.VISIBLE);
                    check_iv.setImageResource(com.siemens.siveillancevms.R.drawable.checkmark_alarm);
                    swipe_text.setVisibility(View.VISIBLE);
                    swipe_text.setText(context.getResources().getString(com.siemens.siveillancevms.R.string.alarm_is_acknowledged));
                    break;

                case NOT_ACKNOWLEDGED:
                    acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#009CDE")); //BLUE
                    acknowledge_button.setVisibility(View.VISIBLE);
                    view_filler.setVisibility(View.VISIBLE);
                    check_iv.setVisibility(View.GONE);
                    swipe_text.setVisibility(View.GONE);

                    break;

                case ERROR_ACKNOWLEDGE:
                    acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#363636")); //GREY
                    acknowledge_button.setVisibility(View.GONE);
                    view_filler.setVisibility(View.GONE);
                    check_iv.setVisibility(View.VISIBLE);
                    check_iv.setImageResource(com.siemens.siveillancevms.R.drawable.warning);
                    swipe_text.setVisibility(View.VISIBLE);
                    swipe_text.setText(context.getResources().getString(com.siemens.siveillancevms.R.string.acknowledged_failed));
                    break;

                case CANNOT_ACKNOWLEDGE:
                    acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#363636")); //GREY
                    acknowledge_button.setVisibility(View.GONE);
                    view_filler.setVisibility(View.GONE);
                    check_iv.setVisibility(View.VISIBLE);
                    check_iv.setImageResource(com.siemens.siveillancevms.R.drawable.warning);

                    swipe_text.setVisibility(View.VISIBLE);
                    swipe_text.setText(context.getResources().getString(com.siemens.siveillancevms.R.string.acknowledged_cannot));
                    break;

                default:
                    break;
            }
            return view;
        }

        @Override
        public int compareTo(Alarm another) {
            // Orders newest first: delta is the other timestamp minus this one, so with this at
            // 2000 and another at 1000 the delta is -1000 and this alarm sorts first. Returning
            // only the sign keeps a large long difference from being cut to an int.
            long delta = another.timestamp - this.timestamp;
            if (delta < 0) {
                return -1;
            } else if (delta > 0) {
                return 1;
            } else {
                return 0;
            }
        }

        public String getDate() {
            // Uses the device locale's MEDIUM date style in the shared timeZone.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            df.setTimeZone(timeZone);
            return df.format(new Date(timestamp));
        }

        public String getTime() {
            DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            df.setTimeZone(timeZone);
            return df.format(new Date(timestamp));
        }

        @Override
        public String toString() {
            // Multi-line text with \r\n between groups of fields, used when logging an alarm.
            return getTime() + " " + getDate() + ": " + name + " {" +
                    cameraId + "} " + message + "\r\n" + "assigned to:" + assignedTo + ", state:" + state +
                    ", type:" + type + "\r\n" + "description: " + description + "sourceId: " +
                    sourceId + "swipeState: " + swipeOpen + "\r\n" + "relatedCameras:" + relatedCameras.toString();
        }
    }

    /**
     * Loads one page of up to 30 alarms on a background thread. startTime 0 starts over: it clears
     * the list and thumbnail map and fetches from the current time. Any other value appends the
     * page fetched from that timestamp, as the placeholder click does. The call returns at once
     * while a load is running. When no server is connected, only the clearing and the menu refresh
     * happen.
     */
    public void loadAlarms(long startTime) {
        if (loadInProgress) {
            return;
        }

        // Clearing before notifyDataSetChanged keeps the adapter in step with the emptied list.
        if (startTime == 0) {
            if (alarms != null) {
                alarms.clear();
            }
            thumbnailPositions.clear();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Without an activity no menu is refreshed and no load starts, though a reload from the
        // start has already emptied the list.
        if (getActivity() == null){
            return;
        }

        // Rebuilding the menu makes onPrepareOptionsMenu re-capture filterMenuItem and update its
        // icon.
        getActivity().invalidateOptionsMenu();
        if (ConnectionManager.isAnyConnected()) {
            // Set on the UI thread before the thread starts, so a second call made before the
            // thread runs is already turned away.
            loadInProgress = true;
            beginLoading();
            Thread t = new Thread("Thread for pulling alarms") {
                // Stays null when the settings cannot be loaded or the fetch throws; the handler
                // treats null differently from an empty list.
                List<Alarm> resultList = null;

                @Override
                public void run() {
                    try {
                        AlarmFilter filter = AlarmFilter.getInstance();

                        // The app's cached options are preferred, and a fetch happens only when
                        // neither the cache nor an earlier value has entries.
                        if (app.getAlarmOptions() != null && !app.getAlarmOptions().isEmpty()) {
                            AlarmsFragment.this.filterSettings = app.getAlarmOptions();
                        }

                        if (AlarmsFragment.this.filterSettings == null || AlarmsFragment.this.filterSettings.isEmpty()){
                            AlarmsFragment.this.filterSettings = app.fetchAlarmOptions();
                        }

                        // With both a filter and settings, the filter is applied. If settings are
                        // null or loadingFinished is set, the thread returns with a null result,
                        // and the finally block still reports it. A null filter with settings
                        // present goes on to fetch with a null filter.
                        if (filter != null && filterSettings != null) {
                            filter.apply(getActivity(), filterSettings);
                        } else if (filterSettings == null || loadingFinished) {
                            // finish without results
                            return;
                        }

                        if (startTime == 0) {
                            Logger.log(TAG, "Fetching alarms...");
                            // The UTC calendar does not change getTimeInMillis, which is epoch
                            // milliseconds in any zone; the current moment becomes the start time
                            // for the first page.
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                            // 30 is the page size; the handler compares against the same 30 to
                            // decide whether to add the placeholder.
                            resultList = app.fetchAlarms(30, cal.getTimeInMillis(), false, filter);

                        } else {
                            resultList = app.fetchAlarms(30, startTime, false, filter);
                        }
                    } finally {
                        // loadInProgress is cleared by the handler once the results are in the list.
                        Activity activity = getActivity();

                        // Sending from finally makes the handler get message 100 after every load,
                        // even an early return or an exception, so the loading UI ends and
                        // loadInProgress is cleared.
                        Message msg = new Message();
                        msg.what = 100;
                        msg.obj = resultList;
                        handler.sendMessage(msg);
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The filter icon is refreshed only after a non-empty result,
                                    // and only while the fragment is visible.
                                    if (filterMenuItem != null && (resultList != null && resultList.size() > 0)) {
                                        if (getUserVisibleHint()) {
                                            updateFilterIcon(filterMenuItem);
                                        }
                                    }

                                }
                            });
                        }
                    }
                }
            };

            t.start();
        }
    }

    /**
     * Chooses the empty-list text in showEmptyMessage: true shows the unable-to-load text and
     * false the connection-based text. The handler sets it to true for an empty result and to
     * false for a null one.
     */
    private boolean loadFailed = false;
    /**
     * Handles results of the background loading threads.
     */
    private Handler handler = new Handler() {
        // Messages come from the load threads and, through the registration in onResume, from
        // ConnectionManager and ConnectivityStateReceiver; only codes 100 and 101 are acted on,
        // and others fall through to the default case.
        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                // A page result from loadAlarms, with msg.obj as the list or null.
                case 100:
                    onLoadingDone();
                    List<Alarm> resultList = (List<Alarm>) msg.obj;
                    if (resultList != null) {
                        alarms.addAll(resultList);
                        // A full page may mean more alarms exist, so a placeholder with a null
                        // alarmId is appended: 30 results add 31 rows, while 29 results add 29
                        // rows and no placeholder.
                        if (resultList.size() >= 30) {
                            Alarm itemForMoreAlarms = new Alarm();
                            itemForMoreAlarms.alarmId = null;
                            alarms.add(itemForMoreAlarms);
                        }
                    }

                    // A null result and an empty result both show the empty message, but with
                    // different loadFailed values, which pick different text.
                    if (resultList == null) {
                        loadFailed = false;
                        showEmptyMessage();
                    } else if (resultList.size() == 0) {
                        loadFailed = true;
                        showEmptyMessage();
                    }

                    if (refreshRequested) {
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        refreshRequested = false;
                    }

                    adapter.notifyDataSetChanged();

                    // Cleared only after the rows are in the list, so a placeholder click cannot
                    // start a page load that overlaps this one.
                    loadInProgress = false;

                    ListView lv = null;
                    // getListView throws IllegalStateException while the content view does not
                    // exist; the scroll listener is then skipped.
                    try {
                        lv = getListView();
                    } catch (IllegalStateException e) {
                        // list view not created yet
                    }

                    if (lv != null) {
                        // Runs updateThumbnails when scrolling stops. Pull-to-refresh is enabled
                        // only while the first item is at position 0 with its top at 0, or while
                        // the list has no children, so a downward swipe mid-list scrolls instead
                        // of refreshing.
                        addScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                                    if (scrollState == SCROLL_STATE_IDLE) {

                                        updateThumbnails();
                                    }
                                }

                                @Override
                                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                                     final int totalItemCount) {
                                    if (view != null && view.getChildCount() > 0) {
                                        if (firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0) {
                                            refreshLayout.setEnabled(true);
                                        } else {
                                            refreshLayout.setEnabled(false);
                                        }
                                    } else {
                                        refreshLayout.setEnabled(true);
                                    }
                                }
                        });
                    }
                    if (resultList != null) {
                        // The 200 ms delay lets the new rows lay out, so the visible range is
                        // valid for updateThumbnails. filterSettings is then refreshed from the
                        // cache, or fetched on a new thread, ready for the filter dialog.
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                updateThumbnails();

                                if (app.getAlarmOptions() != null && !app.getAlarmOptions().isEmpty()) {
                                    AlarmsFragment.this.filterSettings = app.getAlarmOptions();
                                } else {
                                    new Thread("Thread for fetching alarm options") {
                                        @Override
                                        public void run() {
                                            AlarmsFragment.this.filterSettings = app.fetchAlarmOptions();
                                        }
                                    }.start();
                                }
                            }
                        }, 200);
                    }

                    break;
                // A detail result from loadAlarmDetails; a null alarm still goes to openAlarm,
                // which may show a toast.
                case 101:
                    onLoadingDone();
                    Alarm alarm = (Alarm)msg.obj;
                    openAlarm(alarm);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Draws real alarms with alarm_list_row (message, source, state name, time, date, thumbnail
     * slot, acknowledge panel) and the placeholder with recording_button_row.
     */
    public static class AlarmListAdapter extends ArrayAdapter<Alarm> {
        private Context context;
        private List<Alarm> alarms;
        private SwipeDismissTouchListener touchListener;
        private MainApplication app;

        public AlarmListAdapter(Context context, int textViewResourceId, List<Alarm> objects, SwipeDismissTouchListener mTouchListener) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.alarms = objects;
            touchListener = mTouchListener;
            // The cast requires the context to be an Activity.
            app = (MainApplication) ((Activity) context).getApplication();
        }

        /**
         * Turns a server state value into its display name by scanning the "States" options, so a
         * value of 4 gives the name of the item whose value is 4. It returns "" when no options
         * are loaded or nothing matches.
         */
        private String getStateText(final int alarmState) {
            Map<String, List<AlarmFilterItem>> alarmOptions = app.getAlarmOptions();
            if (alarmOptions == null) {
                return "";
            }

            List<AlarmFilterItem> states = alarmOptions.get("States");
            for (AlarmFilterItem item : states) {
                if (item.getValue() == alarmState) {
                    return item.getName();
                }
            }
            return "";
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Alarm alarm = (alarms.get(position));
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (alarm.alarmId != null) {
                View row = convertView;
                if (row == null) {
                    row = inflater.inflate(com.siemens.siveillancevms.R.layout.alarm_list_row, null);
                }
                // A reused view may be a placeholder row, which has no alarmMessage, so a fresh
                // alarm row is inflated instead.
                if (row.findViewById(com.siemens.siveillancevms.R.id.alarmMessage) == null) {
                    row = inflater.inflate(com.siemens.siveillancevms.R.layout.alarm_list_row, null);
                }

                TextView alarmMessage = (TextView) row.findViewById(com.siemens.siveillancevms.R.id.alarmMessage);
                TextView alarmSource = (TextView) row.findViewById(com.siemens.siveillancevms.R.id.alarmSource);
                TextView alarmTime = (TextView) row.findViewById(com.siemens.siveillancevms.R.id.alarmTime);
                TextView alarmState = (TextView) row.findViewById(com.siemens.siveillancevms.R.id.alarm_state);
                TextView alarmDate = (TextView) row.findViewById(com.siemens.siveillancevms.R.id.alarmDate);
                ImageView listIcon = (ImageView)row.findViewById(com.siemens.siveillancevms.R.id.listIcon);
                View loadingIndicator = row.findViewById(com.siemens.siveillancevms.R.id.thumbnailLoadingIndicator);

                alarmMessage.setText(alarm.message);

                alarmSource.setText(alarm.source);
                alarmState.setText(getStateText(alarm.state));

                alarmTime.setText(alarm.getTime());
                alarmDate.setText(alarm.getDate());

                // Every bind resets the icon to a hidden camera image and shows the loading
                // indicator; onThumbnail or onThumbnailError later reveals the icon for rows still
                // on screen.
                listIcon.setScaleType(ImageView.ScaleType.CENTER);
                listIcon.setBackgroundColor(context.getResources().getColor(com.siemens.siveillancevms.R.color.colorPrimary));
                listIcon.setImageResource(com.siemens.siveillancevms.R.drawable.camera);
                listIcon.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.VISIBLE);

                // Reused views keep the panel state of the alarm they last showed, so swipeOpen
                // decides it on every bind.
                if (!alarm.swipeOpen) {
                    row.findViewById(com.siemens.siveillancevms.R.id.acknowledge_alarm_layout).setVisibility(View.GONE);

                } else {
                    //the swipe is open (shows Acknowledge button and icon)
                    row.findViewById(com.siemens.siveillancevms.R.id.acknowledge_alarm_layout).setVisibility(View.VISIBLE);
                    // Same state-to-display mapping as the swipe callback in onCreateView.
                    if (alarms.get(position).state == 1) {//state = NotAcknowledged
                        Alarm.showAcknowledgeState(row, 1, context);
                    } else if (alarms.get(position).state == 4) { //state = Acknowledged
                        Alarm.showAcknowledgeState(row, 2, context);
                    } else {
                        Alarm.showAcknowledgeState(row, 5, context);
                    }
                }

                ImageButton undoArrow = (ImageButton) row.findViewById(com.siemens.siveillancevms.R.id.undoArrow);
                final View finalRow = row;
                // Hides the panel of the row view this listener was created for.
                undoArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // close the swipe
                        finalRow.findViewById(com.siemens.siveillancevms.R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                    }
                });

                // Attached here as well so that swipes starting on these views still reach
                // SwipeDismissTouchListener.
                undoArrow.setOnTouchListener(touchListener);
                row.findViewById(com.siemens.siveillancevms.R.id.textForSwipe).setOnTouchListener(touchListener);

                //acknowledge button
                Button acknowledge_btn = (Button)row.findViewById(com.siemens.siveillancevms.R.id.acknowledge_button);

                acknowledge_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // acknowledgeAlarm runs in the click handler, between showing and
                        // dismissing the loading dialog, and its boolean result picks the panel
                        // view. On success the alarm's state becomes 4, the value the list treats
                        // as acknowledged, and the stored and shown state name are taken from the
                        // "States" options.
                        Dialog dialog = ViewUtils.createLoadingDialog(context, null);
                        dialog.show();

                        final boolean acknowledged = app.acknowledgeAlarm(alarm.alarmId);
                        dialog.dismiss();
                        if (acknowledged) {
                            //acknowledge done, modify icon and text
                            Alarm.showAcknowledgeState(finalRow, Alarm.ACKNOWLEDGED, context);

                            //state = Acknowledged
                            alarm.state = 4;
                            alarm.stateName = getStateText(4);

                            TextView alarmState = (TextView) finalRow.findViewById(com.siemens.siveillancevms.R.id.alarm_state);
                            alarmState.setText(alarm.stateName);
                        } else {
                            //acknowledge failed, modify icon and text
                            Alarm.showAcknowledgeState(finalRow, Alarm.ERROR_ACKNOWLEDGE, context);
                        }
                    }
                });

                // Rows with this fixed cameraId get the output drawable at once and lose the
                // loading indicator, and updateThumbnails makes no request for them.
                if (alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
                    ImageView icon = (ImageView) row.findViewById(com.siemens.siveillancevms.R.id.listIcon);
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageBitmap(((BitmapDrawable) context.getResources().getDrawable(com.siemens.siveillancevms.R.drawable.output)).getBitmap());
                    loadingIndicator.setVisibility(View.GONE);
                }
                return row;
            } else {
                // The placeholder row is inflated fresh each time and does not reuse convertView.
                View row = inflater.inflate(com.siemens.siveillancevms.R.layout.recording_button_row, null);

                return row;
            }
        }

    }

    /**
     * Finds the position for the request id and turns it into a child index by subtracting the
     * first visible position: position 12 with first visible 10 gives child 2. The bitmap is set
     * only if that row is still on screen. While the fragment is not visible the call returns
     * before the map is touched; otherwise the entry is removed.
     */
    @Override
    public void onThumbnail(long requestId, Bitmap thumbnail) {
        if (!isVisible()) {
            return;
        }
        int position = getThumbnailPosition(requestId);
        if (position >= 0) {
            Logger.log(TAG, "Received thumbnail id:" + requestId + ", position: " + position);
            int itemNo = position - getListView().getFirstVisiblePosition();
            View listItem = getListView().getChildAt(itemNo);
            Logger.log(TAG, "Thumbnail Received; item view is " + listItem);

            if (listItem != null) {
                ImageView icon = (ImageView) listItem.findViewById(com.siemens.siveillancevms.R.id.listIcon);
                icon.setVisibility(View.VISIBLE);
                icon.setBackgroundColor(0);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setImageBitmap(thumbnail);
                listItem.findViewById(com.siemens.siveillancevms.R.id.thumbnailLoadingIndicator).setVisibility(View.GONE);
            }
        }
        thumbnailPositions.remove(requestId);
    }

    /**
     * Ends the loading UI, unhooks the handler from connection messages, detaches hostHelper,
     * records the list position and pauses communication. The activity must be a
     * MainSpinnerActivity.
     */
    @Override
    public void onPause() {
        onLoadingDone();
        // These calls pair with the addListener and addHandler calls made in onResume, so the handler
        // stops receiving connection messages.
        ConnectionManager.removeListener(handler);
        ConnectivityStateReceiver.removeHandler(handler);
        hostHelper.detach();
        super.onPause();
        // Called with a fresh bundle only to capture listState, and the bundle itself is
        // discarded. onResume later uses listState to restore the scroll position and reload.
        onSaveInstanceState(new Bundle());
        ((MainSpinnerActivity) getActivity()).pauseCommunication();
    }

    /**
     * Re-reads the filter item every time the menu is prepared, so filterMenuItem always refers to
     * the current menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        filterMenuItem = menu.findItem(com.siemens.siveillancevms.R.id.item_view_filter);

        updateFilterIcon(filterMenuItem);
    }

    /**
     * Fetches one alarm on a background thread and reports it as message 101 from finally, so
     * onLoadingDone runs even when the fetch fails. A null or empty id returns without starting a
     * load.
     */
    public void loadAlarmDetails(final String alarmId) {
        if (alarmId == null || alarmId.isEmpty()) {
            return;
        }
        beginLoading();
        Thread t = new Thread("Thread for getting alarm details") {
            Alarm resultAlarm = null;

            @Override
            public void run() {
                try {
                    Logger.log(TAG, "Fetching alarms...");
                    resultAlarm = app.fetchAlarm(alarmId);
                } finally {
                    Message msg = new Message();
                    msg.what = 101;
                    msg.obj = resultAlarm;
                    handler.sendMessage(msg);
                }
            }
        };
        t.start();
    }

    /**
     * Registers the handler and attaches hostHelper. When a server is connected, it restores the
     * saved scroll position and, if the page is visible, reloads from the start, then resumes
     * communication and starts any pending detail load. Without a connection it opens the server
     * list.
     */
    @Override
    public void onResume() {
        super.onResume();

        clickLocked = false;

        ConnectionManager.addListener(handler);
        ConnectivityStateReceiver.addHandler(handler);
        hostHelper.attach(getActivity());
        if (hostHelper.isServerConnected()) {
            // listState is non-null only after onPause has run, so the first resume of a new
            // fragment does not load here; setUserVisibleHint and the spinner do.
            if (listState != null) {
                getListView().onRestoreInstanceState(listState);
                if (getUserVisibleHint()) {
                    loadAlarms(0);
                }
            }
            listState = null;
            ((MainSpinnerActivity) getActivity()).resumeCommunication();
            if (pendingAlarmId != null) {
                loadAlarmDetails(pendingAlarmId);
                pendingAlarmId = null;
            }
        } else {
            hostHelper.openServerList();
        }
    }

    /**
     * Used at the next onResume, and only if a server is connected then.
     */
    public void setPendingAlarmId(String alarmId) {
        pendingAlarmId = alarmId;
    }

    /**
     * Saves the list scroll state both under "AlarmsState" in outState and in listState for
     * onResume; nothing is saved when the fragment has no view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getView() != null) {
            listState = getListView().onSaveInstanceState();
            outState.putParcelable("AlarmsState", listState);
        }
    }



    @Override
    public void onCameraIdChanged(String id) {
        this.serverAddress = id;
    }

    /**
     * Without drawer_layout in the activity, starts AlarmDetailsActivity with the alarmId extra.
     * With a drawer, it closes the drawers and replaces mainDrawerActivityContent with a detail
     * fragment that reports back to this one. A null alarm shows a toast only when pendingAlarmId
     * is set and is not the fixed id.
     */
    public void openAlarm(final Alarm alarm) {
        if (alarm != null) {
            if (getActivity().findViewById(com.siemens.siveillancevms.R.id.drawer_layout) == null) {
                Intent intent = new Intent().putExtra("alarmId", alarm.alarmId).setAction(Intent.ACTION_VIEW).setClass(getActivity(), AlarmDetailsActivity.class);
                startActivity(intent);
            } else {
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(com.siemens.siveillancevms.R.id.drawer_layout);
                drawer.closeDrawers();

                AlarmDetailFragment detailFragment = AlarmDetailFragment.newInstance(alarm.alarmId, this);
                getFragmentManager().beginTransaction().replace(com.siemens.siveillancevms.R.id.mainDrawerActivityContent, detailFragment).commit();
            }
        } else if (pendingAlarmId != null && !pendingAlarmId.equals("00000000-0000-0000-0000-000000000000")) {
            ViewUtils.makeToastFromResource(getActivity(), com.siemens.siveillancevms.R.string.cannot_open_notification_details, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Sets up the options menu, the thumbnail loader with this fragment as listener, and the app
     * reference that loadAlarms and the handler use, so it must run before any load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.addListener(this);
        app = (MainApplication) getActivity().getApplication();

    }

    /**
     * Reloads from the start when the filter dialog returns RESULT_OK; loadAlarms applies
     * filterSettings again before fetching.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILTER_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                loadAlarms(0);
            }
        }
    }

    /**
     * Becoming visible reloads from the start. Being hidden mid-load cancels the request and
     * clears loadInProgress, so the next visible load is not turned away.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {

        super.setUserVisibleHint(isVisible);

        if (isVisible) {

            loadAlarms(0);
        } else if (loadInProgress) {

            MainApplication.serverClient.cancelRequest(loadingCallback);

            loadInProgress = false;
        }
    }

    /**
     * Same position lookup as onThumbnail; it shows the camera image set in getView and hides the
     * loading indicator.
     */
    @Override
    public void onThumbnailError(long requestId) {
        if (!isVisible()) {
            return;
        }
        int position = getThumbnailPosition(requestId);
        if (position >= 0) {
            Logger.log(TAG, "Failed to get thumbnail id:" + requestId + ", position: " + position);
            int itemNo = position - getListView().getFirstVisiblePosition();
            View listItem = getListView().getChildAt(itemNo);
            if (listItem != null) {
                ((ImageView) listItem.findViewById(com.siemens.siveillancevms.R.id.listIcon)).setVisibility(View.VISIBLE);
                listItem.findViewById(com.siemens.siveillancevms.R.id.thumbnailLoadingIndicator).setVisibility(View.GONE);
            }
        }
        thumbnailPositions.remove(requestId);
    }

    /**
     * A real alarm opens at most once per 500 ms through clickLocked. The placeholder loads the
     * next page from the timestamp of the last real alarm and then removes itself; with 31 rows,
     * that is the timestamp at index 29, and index 30 is removed.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        final Alarm alarm = alarms.get(position);
        if (alarm.alarmId != null) {
            if (!clickLocked) {
                openAlarm(alarm);
                clickLocked = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 500);
            }
        } else {
            // The placeholder is always the last row, so size - 2 is the last real alarm.
            loadAlarms(alarms.get(alarms.size() - 2).timestamp);
            alarms.remove(alarms.size() - 1);
        }
    }

    /**
     * The visible range can change with the configuration, so thumbnails are requested again and
     * the spinner is refreshed.
     */
    @Override
    public void onConfigurationChanged(Configuration updatedConfig) {
        super.onConfigurationChanged(updatedConfig);
        updateThumbnails();

        filterSpinner.refresh();
    }

    /**
     * With loadFailed set, shows the unable-to-load text and a swipe-to-refresh hint. Otherwise it
     * shows the retrieving-error text with the same hint when connected, or the no-connection text
     * alone. Nothing happens without a view, and the tiled background is set each time.
     */
    protected void showEmptyMessage() {
        if (getView() == null) {
            return;
        }

        if (emptyView == null) {
            emptyView = (TextView) getView().findViewById(android.R.id.empty);
        }

        StringBuilder sb = new StringBuilder();
        if (loadFailed) {
            sb.append(getString(com.siemens.siveillancevms.R.string.error_unable_to_load_alarms));
            sb.append("\n");
            sb.append(getString(com.siemens.siveillancevms.R.string.swipe_to_refresh));
        } else {
            if (ConnectionManager.isAnyConnected()) {
                sb.append(getString(com.siemens.siveillancevms.R.string.error_retrieving_alarms));
                sb.append("\n");
                sb.append(getString(com.siemens.siveillancevms.R.string.swipe_to_refresh));
            } else {
                sb.append(getString(com.siemens.siveillancevms.R.string.error_text_NoConnection));
            }
        }
        emptyView.setText(sb);

        getView().setBackgroundResource(com.siemens.siveillancevms.R.drawable.tiled_background);
    }

}
