/*
 * Shows an access-control screen with three lists (doors, events and requests) that the user picks
 * with a spinner. selectTab points currentItems at one of three backing lists and rebinds the
 * adapter. loadData then fills the chosen list on a background thread through loadDoors,
 * loadEvents or loadRequests, and posts the result code to loadHandler, which refreshes the
 * adapter and the empty-state text. Tapping a row fetches fresh details on a worker thread and
 * opens a detail activity or drawer fragment with the details packed into extras. On the doors
 * tab, search mode binds a second adapter over a filtered copy of doorItems, and onResume can open
 * a request whose id was set through setPendingItemId.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.manager.DialogManager;
import app.model.RelatedCamera;

import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.MediaItem;
import com.siemens.siveillancevms.R;

import alarmfilter.EventFilter;
import alarmfilter.FilterItemList;
import alarmfilter.ItemPage;

import logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AccessControlListFragment extends ScrollableListFragment {

    private static final String logTag = AccessControlListFragment.class.getSimpleName();

    /**
     * Used as the message code that snackbarHandler checks, not as a time; both senders post it
     * with sendEmptyMessage, which queues it without delay.
     */
    private final int refreshDelayMs = 3000;

    /**
     * Serializable so it can travel in the detail Bundle under EVENT_ITEM_CARDHOLDER_DATA;
     * toCardholderInfo fills it, and empty strings plus an empty list stand for data that was not
     * found.
     */
    public static class CardholderInfo implements Serializable {

        /**
         * Child names passed to findChildrenByName when toCardholderInfo looks up roles and
         * properties under each cardholder node.
         */
        public static String rolesKey = "AccessControlCredentialHolderRoles";
        public static String propertiesKey = "AccessControlCredentialHolderProperties";

        public String name = "";
        public String pictureData = "";

        /**
         * Role names joined with ", ", for example roles X then Y give "X, Y".
         */
        public String roles = "";


        /**
         * Replaced by the list findChildrenByName returns when that list is non-empty; otherwise
         * stays the empty default.
         */
        public ArrayList<RelatedCamera> properties = new ArrayList<>();
    }

    /**
     * Reads the cardholder tree under an event's source node. Each child overwrites name and
     * pictureData, so with several children the last child's values remain, while role names keep
     * accumulating across all children. properties is likewise replaced by each non-empty match.
     * With no children an all-default CardholderInfo comes back.
     */
    private CardholderInfo toCardholderInfo(RelatedCamera camera) {

        CardholderInfo res = new CardholderInfo();

        List<RelatedCamera> children = camera.getChildren();
        if ( children == null || children.size() <= 0 ) {
            return res;
        }

        for (RelatedCamera child : children) {

            res.name = child.getAttribute("AccessControlCredentialHolderName");
            res.pictureData = child.getAttribute("AccessControlCredentialHolderPictureData");

            List<RelatedCamera> rolesChildren = child.getChildren();
            if ( rolesChildren != null && rolesChildren.size() > 0 ) {

                // Roles are the nodes findChildrenByName returns for rolesKey among this child's
                // own children; the separator is added only once roles already holds text, so the
                // first name has none in front.
                List<RelatedCamera> rolesList = application.findChildrenByName( rolesChildren, CardholderInfo.rolesKey );
                if ( rolesList != null && rolesList.size() > 0 ) {
                    for (RelatedCamera role : rolesList) {
                        if (!res.roles.isEmpty()) {
                            res.roles += ", ";
                        }
                        res.roles += role.getName();
                    }
                }

                ArrayList<RelatedCamera> propertiesList = application.findChildrenByName( rolesChildren, CardholderInfo.propertiesKey );
                if ( propertiesList != null && propertiesList.size() > 0 ) {
                    // The reference is stored, not a copy, so the info holds the same list
                    // findChildrenByName returned.
                    res.properties = propertiesList;
                }
            }
        }

        return res;
    }

    /**
     * While true, loadData returns at once, so only one loader thread runs at a time; it is set by
     * loadData and cleared by loadHandler or setUserVisibleHint(false).
     */
    private boolean isLoading = false;

    /**
     * Receives the loader thread's result code so the adapter and views are updated on the thread
     * whose looper it is bound to.
     */
    private Handler loadHandler;
    private FilterSpinner filterSpinner;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * 0 doors, 1 events, 2 requests; matches the spinner position and decides which loader runs,
     * which row layout is drawn and which detail screen opens.
     */
    private int selectedTab = 0;

    private AccessItemAdapter listAdapter = null;

    private Snackbar snackbar;

    /**
     * Points at doorItems, eventItems or requestItems rather than a copy, so what the loaders put
     * in those lists shows through listAdapter after notifyDataSetChanged.
     */
    private List<MediaItem> currentItems = null;
    private List<MediaItem> eventItems = new ArrayList<>();
    private List<MediaItem> doorItems = new ArrayList<>();
    private List<MediaItem> requestItems = new ArrayList<>();
    /**
     * The filter list fetched by the first events load and kept for later ones; loadEvents applies
     * the current EventFilter to its items.
     */
    private FilterItemList accessControlSystem = null;
    /**
     * Events paging state: the UTC time fixed when a reset run starts and the offset sent with
     * each request; loadEvents(true) sets both back to 0.
     */
    private long eventsTimestamp = 0;
    private int eventsOffset = 0;
    /**
     * System count from the last doors page; a value of exactly 1 hides the system name in door
     * rows, and it is passed to every detail screen as AccessControlSystemsCount.
     */
    private int doorSystemsCount = 0;

    private TextView emptyView;
    private LoadingFailedView loadingFailedView;

    /**
     * Left package-private so FilterStateLoader can call fetchAlarmFilters through the fragment;
     * assigned in onCreate.
     */
    MainApplication application = null;
    /**
     * Set by a failed load, cleared by a successful one; while set, onResume skips its automatic
     * reload and onLoadingDone shows the no-data text.
     */
    private boolean hasError = false;

    private boolean inSearchMode = false;
    private SearchView searchView;
    /**
     * Found only when the session supports video push; otherwise null and search mode leaves it
     * alone.
     */
    private View actionButton;
    private AccessItemAdapter searchAdapter = null;
    private List<MediaItem> searchResults = null;
    /**
     * Request id that the next visible onResume tries to open from the requests list; onResume
     * clears it after one attempt.
     */
    private String pendingItemId = null;
    /**
     * True while an expired-request notice is, or should be, on screen; onResume shows the notice
     * again when it is set.
     */
    private boolean eventsExpired = false;

    /**
     * System counts from the last events and requests pages; above 1, event and request rows show
     * their system name.
     */
    private int eventSystemsCount = 0;
    private int requestSystemsCount = 0;

    private String searchQuery = "";
    /**
     * The query as it was when a door was tapped, put back into the search view by
     * onPrepareOptionsMenu.
     */
    private String lastSearchQuery = "";

    public AccessControlListFragment() {

        // A Handler built with no looper argument binds to the looper of the thread that
        // constructs the fragment, so handleMessage runs there rather than on the loader thread.
        loadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                listAdapter.notifyDataSetChanged();

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                isLoading = false;

                // 2000 marks a failed load and 2002 a successful one; both let onLoadingDone
                // rebuild the empty-state text. Code 0 also starts a fresh reset load after doing
                // the same.
                switch (msg.what) {
                    case 2000:
                        hasError = true;
                        onLoadingDone();
                        break;

                    case 0:
                        hasError = false;
                        onLoadingDone();
                        loadData(true);
                        break;

                    case 2002:
                        hasError = false;
                        onLoadingDone();
                        break;

                    default:
                        break;
                }
            }
        };
    }



    /**
     * Runs on the loader thread. The list is emptied first. Without a connection it stays empty
     * and the call still counts as success; only a null page from the server gives false. systemsCount
     * becomes the system count that decides whether rows show a system name.
     */
    private boolean loadRequests() {
        requestItems.clear();

        if (ConnectionManager.isAnyConnected()) {
            Logger.debug(AccessControlListFragment.logTag, "Fetching requests list...");
            // The requests tab is filled from fetchAccessEvents, while the events tab uses
            // fetchAccessControlEvents with paging and a filter.
            ItemPage items = application.fetchAccessEvents();

            if (items == null) {
                return false;
            }

            Logger.info(AccessControlListFragment.logTag, "Requests Loaded: " + items.items.size());
            AccessControlListFragment.this.requestItems.addAll(items.items);

            if (AccessControlListFragment.this.requestSystemsCount != items.systemsCount) {
                AccessControlListFragment.this.requestSystemsCount = items.systemsCount;
            }
        }

        return true;
    }

    /**
     * Same contract as loadRequests: the list is cleared first, an offline call still returns true
     * with an empty list, and only a null page gives false. doorSystemsCount takes the page's
     * system count.
     */
    private boolean loadDoors() {

        doorItems.clear();

        if (ConnectionManager.isAnyConnected()) {
            Logger.debug(AccessControlListFragment.logTag, "Fetching doors list...");
            ItemPage doors = application.fetchAccessControlState();

            if (doors == null) {
                return false;
            }

            Logger.info(AccessControlListFragment.logTag, "Doors Loaded: " + doors.items.size());
            AccessControlListFragment.this.doorItems.addAll(doors.items);

            // searchResults is a filtered copy of doorItems, so in search mode it is rebuilt on
            // the UI thread to pick up the doors just loaded.
            if (inSearchMode && getActivity() != null) {
                getActivity().runOnUiThread(this::onSearchUpdated);
            }

            if (AccessControlListFragment.this.doorSystemsCount != doors.systemsCount) {
                AccessControlListFragment.this.doorSystemsCount = doors.systemsCount;
            }
        }

        return true;
    }

    /**
     * Adds the next batch of events to eventItems. With reset the list, timestamp and offset start
     * over; without it the current eventsOffset, which onListItemClick has just incremented, asks
     * for the following batch. Returns false when no page comes back, or when the filter cannot be
     * applied and either the filter list is missing or loadingFinished is set. When only the
     * current EventFilter is null, the fetch goes ahead with a null filter.
     */
    private boolean loadEvents(boolean reset) {

        if (reset) {
            AccessControlListFragment.this.eventsTimestamp = 0;
            AccessControlListFragment.this.eventsOffset = 0;
            AccessControlListFragment.this.eventItems.clear();
        }

        if (ConnectionManager.isAnyConnected()) {
            Logger.debug(AccessControlListFragment.logTag, "Fetching access ctrl events...");
            // Taken once per reset, so every request of one run is sent with the same timestamp.
            if (AccessControlListFragment.this.eventsTimestamp == 0) {
                AccessControlListFragment.this.eventsTimestamp =
                        Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            }

            if (AccessControlListFragment.this.accessControlSystem == null) {
                // Fetched only while still null, so later loads reuse the first filter list.
                AccessControlListFragment.this.accessControlSystem = application.fetchAlarmFilters();
            }

            EventFilter filter = EventFilter.getCurrent();

            if (filter != null && AccessControlListFragment.this.accessControlSystem != null) {
                filter.apply(getActivity(), AccessControlListFragment.this.accessControlSystem.items);
            } else if (AccessControlListFragment.this.accessControlSystem == null || loadingFinished) {
                return false;
            }

            ItemPage events = application.fetchAccessControlEvents(
                    AccessControlListFragment.this.eventsTimestamp, 30,
                    AccessControlListFragment.this.eventsOffset, filter);

            if (events == null) {
                return false;
            }

            Logger.info(AccessControlListFragment.logTag, "Events Loaded: " + events.items.size());

            AccessControlListFragment.this.eventItems.addAll(events.items);

            // Appends a bare MediaClip as the load-more row. getView draws any item with a null
            // title that way, and onListItemClick removes the last item before loading the next page. Example:
            // 30 items held and totalCount 45 add the row; 45 and 45 do not.
            if (eventItems.size() < events.totalCount) {
                MediaItem.MediaClip placeholder = new MediaItem.MediaClip();
                AccessControlListFragment.this.eventItems.add(placeholder);
            }

            if (AccessControlListFragment.this.eventSystemsCount != events.systemsCount) {
                AccessControlListFragment.this.eventSystemsCount = events.systemsCount;
            }
        }

        return true;
    }

    /**
     * Starts one load for the selected tab, but only when the fragment has an activity and is
     * marked visible. Views are disabled on the UI thread before the thread starts and re-enabled
     * after it ends. Any exception from a loader counts as a failure, and the result reaches
     * loadHandler only if an activity still exists at that point.
     */
    private void loadData(boolean reset) {

        if (getActivity() == null) {
            return;
        }

        if (getUserVisibleHint()) { //If fragment is added
            if (AccessControlListFragment.this.isLoading) {
                return;
            }

            // Set before the thread starts, so a second call made in the meantime returns at the
            // check above. loadHandler or setUserVisibleHint clears it.
            AccessControlListFragment.this.isLoading = true;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccessControlListFragment.this.hideEmptyState();
                    AccessControlListFragment.this.disableViews();
                }
            });

            // selectedTab is read when this thread runs, so a tab switch between loadData and the
            // thread start changes which list is loaded.
            new Thread("Thread for pulling access control doors list") {

                boolean success = false;

                @Override
                public void run() {
                    try {
                        switch ( selectedTab ) {
                            case 0:
                                success = loadDoors();
                                break;

                            case 1:
                                success = loadEvents(reset);
                                break;

                            case 2:
                                success = loadRequests();
                                break;
                        }
                    } catch (Exception ex) {
                        success = false;
                    } finally {
                        Activity activity = getActivity();
                        if (activity != null ) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AccessControlListFragment.this.enableViews();
                                }
                            });
                            // The handler then refreshes the adapter, stops the swipe spinner,
                            // clears isLoading and builds the empty-state text.
                            loadHandler.sendEmptyMessage(success ? 2002 : 2000);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Keeps cameras with a non-empty name and a non-null id, in their original order; null input
     * gives an empty list. putCameraExtras relies on the id check when it calls toString on the
     * first camera's id.
     */
    private ArrayList<RelatedCamera> filterValidCameras(ArrayList<RelatedCamera> cameras) {

        ArrayList<RelatedCamera> res = new ArrayList<>();

        if (cameras != null) {
            for (int i = 0; i < cameras.size(); ++i) {
                RelatedCamera cam = cameras.get(i);

                if (cam.getName() == null || cam.getName().isEmpty()) {
                    continue;
                }

                if (cam.getId() == null) {
                    continue;
                }

                res.add(cam);
            }
        }

        return res;
    }

    /**
     * getView() is null before onCreateView has returned a layout or after it is torn down, so
     * nothing is touched then.
     */
    private void hideEmptyState() {
        if (getView() == null) {
            return;
        }
        loadingFailedView.setVisibility(View.GONE);
        emptyView.setText("");
    }

    /**
     * The first valid camera is the one the detail screen names through CameraName and CameraId,
     * and the whole filtered list goes under ITEM_CAMERAS. With no valid camera none of these
     * three keys is set.
     */
    private void putCameraExtras(ArrayList<RelatedCamera> cameras, Bundle extras) {
        ArrayList<RelatedCamera> filteredCameras = filterValidCameras(cameras);
        if (filteredCameras.size() > 0) {
            extras.putString("CameraName", filteredCameras.get(0).getName());
            extras.putString("CameraId", filteredCameras.get(0).getId().toString());
            extras.putSerializable("ITEM_CAMERAS", filteredCameras);
        }
    }

    /**
     * Wraps the list it is given without copying, so the normal adapter follows currentItems and
     * the search adapter follows searchResults. getView picks one of three row kinds: the
     * load-more row, an event or request row, or a door row.
     */
    public class AccessItemAdapter extends ArrayAdapter<MediaItem> {

        private Context context;

        public AccessItemAdapter(Context context, List<MediaItem> items) {
            super(context, 0, items);
            this.context = context;
        }

        private View getDoorView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            MediaItem.MediaGroup item = (MediaItem.MediaGroup)getItem(position);

            // A recycled view is reused only if it has this layout's door_name field; a recycled
            // event row or load-more button row lacks it, so a fresh door row is inflated instead.
            if (convertView == null || convertView.findViewById(R.id.door_name) == null) {
                convertView = inflator.inflate(R.layout.access_doors_list_row, null);
            }

            TextView doorNameTextView = (TextView) convertView.findViewById(R.id.door_name);
            TextView doorSystemTextView = (TextView) convertView.findViewById(R.id.door_system);

            doorNameTextView.setText( item.subtitle );
            doorSystemTextView.setText( item.description );

            // The system name is hidden only when exactly one system was reported; with 0 or 2 or
            // more it shows.
            doorSystemTextView.setVisibility(
                    AccessControlListFragment.this.doorSystemsCount == 1 ? View.GONE : View.VISIBLE );

            return convertView;
        }

        private View getEventView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            MediaItem.MediaClip item = (MediaItem.MediaClip)getItem(position);

            // Same reuse check as door rows, keyed on event_message.
            if (convertView == null || convertView.findViewById(R.id.event_message) == null) {
                convertView = inflator.inflate(R.layout.access_events_list_row, null);
            }

            TextView eventMsgTextView = (TextView) convertView.findViewById(R.id.event_message);
            TextView eventSourceTextView = (TextView) convertView.findViewById(R.id.event_source);
            TextView eventDateTextView = (TextView) convertView.findViewById(R.id.event_date);
            TextView eventTimeTextView = (TextView) convertView.findViewById(R.id.event_time);
            TextView systemNameTextView = (TextView) convertView.findViewById(R.id.system_name);

            eventMsgTextView.setText(item.caption);
            eventSourceTextView.setText(item.owner);

            // The row layout may lack this field. When it exists, the label shows only if the
            // current tab reported more than one system and the item has a description; events use
            // eventSystemsCount and requests requestSystemsCount.
            if (systemNameTextView != null) {
                if (AccessControlListFragment.this.selectedTab == 1) {
                    if ((AccessControlListFragment.this.eventSystemsCount > 1) && item.description != null) {
                        systemNameTextView.setVisibility(View.VISIBLE);
                        systemNameTextView.setText(item.description);
                    } else systemNameTextView.setVisibility(View.GONE);
                } else if (AccessControlListFragment.this.selectedTab == 2) {
                    if ((AccessControlListFragment.this.requestSystemsCount > 1) && item.description != null) {
                        systemNameTextView.setVisibility(View.VISIBLE);
                        systemNameTextView.setText(item.description);
                    } else systemNameTextView.setVisibility(View.GONE);
                }
            }

            eventDateTextView.setText(item.getDateText());
            eventTimeTextView.setText(item.getTimeText());

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MediaItem item = (MediaItem)getItem(position);

            // A null title marks the load-more placeholder that loadEvents appends; it always gets
            // a freshly inflated button row and never reuses convertView.
            if (item == null || item.title == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.recording_button_row, null);
            } else {
                if ((AccessControlListFragment.this.selectedTab == 1) || (AccessControlListFragment.this.selectedTab == 2)) {
                    convertView = getEventView(position, convertView, parent);
                } else {
                    convertView = getDoorView(position, convertView, parent);
                }
            }

            return convertView;
        }
    }

    private static TimeZone defaultTimeZone = TimeZone.getDefault();

    /**
     * Hides the failed view and starts a reset load, which also clears the empty text through
     * hideEmptyState.
     */
    private void onRetryClicked(View v) {
        loadingFailedView.setVisibility(View.GONE);
        loadData(true);
    }

    /**
     * Items without an action view are hidden whatever visible says; the rest take visible, except
     * the item passed as exception, which keeps its state. Used on search expand and collapse so
     * the search item itself is not hidden.
     */
    private void setMenuItemsVisible(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem child = menu.getItem(i);
            if (child.getActionView() == null) {
                child.setVisible(false);
            } else if (child != exception) {
                child.setVisible(visible);
            }
        }
    }

    /**
     * currentItems must point at the new tab's list before loadData starts and before the adapter
     * is built, since the loader fills that list and the adapter wraps it. invalidateOptionsMenu
     * makes onPrepareOptionsMenu set the search and filter items for the new tab. If a load is
     * still running, loadData returns without loading the new tab.
     */
    private void selectTab(int which) {

        selectedTab = which;
        getActivity().invalidateOptionsMenu();

        switch (selectedTab) {
            case 0: //doors
                currentItems = doorItems;
                break;
            case 1: //events
                currentItems = eventItems;
                break;
            case 2: //requests
                currentItems = requestItems;
                break;
        }

        loadData(true);

        filterSpinner.setSelection(selectedTab);

        listAdapter = new AccessItemAdapter(getActivity(), currentItems);
        setListAdapter( listAdapter );
    }

    /**
     * Fetches fresh details for the tapped item on a worker thread, using its title as the id, and
     * opens them on the UI thread. If the lookup returns null, an error dialog shows the item's
     * description and nothing opens.
     */
    private void openItemDetails(MediaItem item) {
        final int tab = selectedTab;
        new Thread(() -> {
            final MediaItem details = tab == 0
                    ? application.fetchAccessDoor(((MediaItem.MediaGroup) item).title)
                    : application.fetchAccessEvent(item.title);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Details are dropped if the user switched tabs meanwhile, since
                    // showItemDetails casts and routes by the current tab.
                    if (tab == selectedTab) {
                        showItemDetails(item, details);
                    }
                });
            }
        }).start();
    }

    /**
     * Packs the fetched details into extras keyed by tab and opens the matching screen: doors
     * always open DoorDetailsActivity, while events and requests open a fragment in the drawer
     * content when the activity has a drawer layout and an activity otherwise. All three tabs pass
     * doorSystemsCount as AccessControlSystemsCount.
     */
    private void showItemDetails(MediaItem item, MediaItem details) {

        Bundle extras = new Bundle();
        Intent intent;

        // With a drawer layout the views disabled by the row tap are re-enabled here, and on the
        // events and requests tabs the drawer closes first.
        if (((MainSpinnerActivity)getActivity()).hasDrawerLayout()) {

            if (selectedTab != 0) {
                ((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).closeDrawers();
            }
            enableViews();
        }

        if (selectedTab == 0) {
            final MediaItem.MediaGroup door = (MediaItem.MediaGroup) details;

            // A null result means the fetch returned nothing; the message falls back to the tapped
            // list item's description because no details exist.
            if (door == null) {
                showErrorDialog(getString(R.string.accessControlDoorDisabledMessage, item.description));
                return;
            }

            extras.putSerializable("ITEM_ID", door.title);
            extras.putSerializable("ITEM_NAME", door.subtitle);
            extras.putSerializable("DOOR_TYPE", door.label);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", door.description);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", door.summary);
            extras.putSerializable("DOOR_CATEGORY", door.members);
            extras.putSerializable("ITEM_COMMANDS", door.related);

            extras.putSerializable("AccessControlSystemsCount", AccessControlListFragment.this.doorSystemsCount);

            putCameraExtras(door.children, extras);

            // Fixed values for the detail screen: one camera starting at index 0, width and height
            // 0, and not opened from search.
            extras.putSerializable("CameraWidth", 0);
            extras.putSerializable("CameraHeight", 0);
            extras.putSerializable("CameraCount", 1);
            extras.putSerializable("CameraCurrent", 0);
            extras.putSerializable("InvokedFromSearch", false);

            intent = new Intent().putExtras(extras).setAction(Intent.ACTION_VIEW).setClass(getActivity(), DoorDetailsActivity.class);
            startActivity(intent);

        } else if (selectedTab == 1) { //events

            final MediaItem.MediaClip event = (MediaItem.MediaClip) details;

            if (event == null) {
                showErrorDialog(getString(R.string.accessControlEventDisabledMessage, item.description));
                return;
            }

            extras.putSerializable("EVENT_ITEM_SOURCE", event.owner);
            extras.putSerializable("EVENT_ITEM_SOURCE_ID", event.location);
            extras.putSerializable("EVENT_ITEM_MESSAGE", event.caption);
            extras.putSerializable("EVENT_ITEM_REASON", event.path);
            extras.putSerializable("EVENT_ITEM_TIMESTAMP", event.timestamp);

            extras.putSerializable("ITEM_ID", event.title);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", event.description);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", event.summary);
            extras.putSerializable("ITEM_COMMANDS", event.related);

            extras.putSerializable("AccessControlSystemsCount", AccessControlListFragment.this.doorSystemsCount);

            putCameraExtras(event.children, extras);

            RelatedCamera cardholder = event.source;
            // A null source stores a null extra, so the detail screen receives no cardholder data
            // in that case.
            CardholderInfo cardholderInfo = cardholder != null ? toCardholderInfo(cardholder) : null;
            extras.putSerializable("EVENT_ITEM_CARDHOLDER_DATA", cardholderInfo);


            if (((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawers();
                EventDetailsFragment fragment = new EventDetailsFragment();
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, fragment).commit();
            } else {
                intent = new Intent().putExtras(extras).setAction(Intent.ACTION_VIEW).setClass(getActivity(), EventDetailsActivity.class);
                startActivity(intent);
            }

        } else { //requests

            final MediaItem.MediaClip eventInfo = (MediaItem.MediaClip) details;

            if (eventInfo == null) {
                showErrorDialog(getString(R.string.accessControlEventDisabledMessage, item.description));
                return;
            }

            extras.putSerializable("EVENT_ITEM_SOURCE", eventInfo.owner);
            extras.putSerializable("EVENT_ITEM_SOURCE_ID", eventInfo.location);
            extras.putSerializable("EVENT_ITEM_MESSAGE", eventInfo.caption);
            extras.putSerializable("EVENT_ITEM_REASON", eventInfo.path);
            extras.putSerializable("EVENT_ITEM_TIMESTAMP", eventInfo.timestamp);

            extras.putSerializable("ITEM_ID", eventInfo.title);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", eventInfo.description);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", eventInfo.summary);
            extras.putSerializable("ITEM_COMMANDS", eventInfo.related);
            extras.putSerializable("AccessControlSystemsCount", AccessControlListFragment.this.doorSystemsCount);

            putCameraExtras(eventInfo.children, extras);

            extras.putSerializable("CameraWidth", 0);
            extras.putSerializable("CameraHeight", 0);
            extras.putSerializable("CameraCount", 1);
            extras.putSerializable("CameraCurrent", 0);
            extras.putSerializable("InvokedFromSearch", false);

            extras.putSerializable("EVENT_ITEM_CARDHOLDER_DATA",
                    eventInfo.source != null
                            ? toCardholderInfo(eventInfo.source) : null);

            // Unlike the events branch, only the drawer at the start edge is closed here.
            if (((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                AccessEventFragment fragment = new AccessEventFragment();
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, fragment).commit();
            } else {
                intent = new Intent().putExtras(extras).setAction(Intent.ACTION_VIEW).setClass(getActivity(), AccessRequestDetailsActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Any earlier filters dialog is removed first, so only one is shown at a time. 10 is the
     * request code checked in onActivityResult, where RESULT_OK rebuilds the menu and reloads.
     */
    private void showFiltersDialog() {

        // The support fragment manager is used, as EventsFilterDialogFragment is shown through an
        // androidx transaction.
        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("filters_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // The transaction goes on the back stack, so popping it removes the dialog again.
        ft.addToBackStack(null);


        EventsFilterDialogFragment dialogFragment = EventsFilterDialogFragment.newInstance();
        dialogFragment.setTargetFragment(this, 10);
        dialogFragment.show(ft, "filters_dialog");
    }

    /**
     * Shows the loading layout while a load runs and hides it otherwise.
     */
    private void updateLoadingIndicator() {
        LoadingLayout loadingLayout = getLoadingLayout();
        if (loadingLayout != null) {
            if (isLoading) {
                loadingLayout.setVisibility(View.VISIBLE);
            } else {
                loadingLayout.hide();
            }
        }
    }

    /**
     * Builds the menu and wires the search view: each text change trims the query into searchQuery
     * and refilters the doors, and submit opens the first current match. Expanding search cancels
     * a load that the loading layout shows, hides the other action items and enters search mode;
     * collapsing reverses both.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.access_ctrl_tab_menu, menu);

        updateLoadingIndicator();
        MenuItem searchItem = menu.findItem(R.id.item_search);
        if (searchItem != null) {
            searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);
        }

        if (searchView != null) {
            // Integer.MAX_VALUE lets the expanded search field take the full toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    query = query.trim();
                    Logger.debug(AccessControlListFragment.logTag, "==> Searching for: \"" + query + "\"");
                    searchQuery = query;
                    filterDoors();
                    // Returning false leaves the search view's own default handling in place after
                    // filtering.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Logger.debug(AccessControlListFragment.logTag, "OnQueryText submit: " + query);
                    // The first match is the first door, in list order, whose name contains the
                    // text, as filterDoors builds it.
                    if (!searchResults.isEmpty()) {
                        openItemDetails(searchResults.get(0));
                    }
                    return true;
                }
            });

            androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (AccessControlListFragment.this.getLoadingLayout() != null && AccessControlListFragment.this.getLoadingLayout().isVisible()) {
                        AccessControlListFragment.this.getLoadingLayout().hide();
                        MainApplication.serverClient.cancelRequest(AccessControlListFragment.this.loadingCallback);
                    }

                    setMenuItemsVisible(menu, item, false);
                    AccessControlListFragment.this.enterSearchMode();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    setMenuItemsVisible(menu, item, true);
                    AccessControlListFragment.this.exitSearchMode();
                    return true;
                }
            });
        }
    }

    /**
     * Spinner positions equal tab indexes, so picking an entry switches the tab and starts its
     * load.
     */
    private AdapterView.OnItemSelectedListener filterListener =
            new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectTab(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Without a connection session or its server settings the layout comes back with only the
     * spinner and loading layout bound; the empty view, failed view, spinner entries and swipe
     * refresh are wired only when both exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.access_ctrl_list_layout, container, false);

        filterSpinner = (FilterSpinner)rootView.findViewById(R.id.events_selector);

        setLoadingLayout( (LoadingLayout)rootView.findViewById(R.id.loading) );

        if (application.getConnectionSession() == null
                || application.getConnectionSession().getServerSettings() == null) {
            return rootView;
        }

        if (application.getConnectionSession().supportsVideoPush()) {
            actionButton = getActivity().findViewById(R.id.action_button);
        }

        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        loadingFailedView = (LoadingFailedView) rootView.findViewById(R.id.items_list_loading_failed);
        loadingFailedView.getButton().setOnClickListener(v -> onRetryClicked(v));

        ArrayAdapter<String> arrayAdapter;

        // Without this option the last selector entry is left out
        arrayAdapter = application.getConnectionSession().getServerSettings().hasFlag(32)
                ? new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view,
                    Arrays.copyOf(getResources().getStringArray(R.array.events_selector),
                            getResources().getStringArray(R.array.events_selector).length-1))
                : new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view,
                    getResources().getStringArray(R.array.events_selector));

        // The drop-down uses its own row layout, separate from the closed spinner's.
        arrayAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);

        filterSpinner.configure(filterListener, arrayAdapter);

        // To refresh the list when the user swipes down
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Starts a reset load, refilters search results over the current doorItems and
                    // stops the spinner at once; loadHandler stops it again when the load ends.
                    loadData(true);
                    filterDoors();
                    swipeRefreshLayout.setRefreshing(false);
                    hideEmptyState();
                }
            });
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item is handled here. A visible loading layout means a request is still
        // running, so it is hidden and cancelled before the dialog opens.
        if (item.getItemId() != R.id.item_filter) {
            return super.onOptionsItemSelected(item);
        }

        if(getLoadingLayout() != null && getLoadingLayout().isVisible()) {
            getLoadingLayout().hide();
            MainApplication.serverClient.cancelRequest(loadingCallback);
        }
        showFiltersDialog();
        return true;
    }

    @Override
    public void onPause() {
        // Views disabled by a row tap are enabled again so the list is usable when the fragment
        // comes back.
        enableViews();
        super.onPause();
        // If the activity holds a snackbar whose isShown() is true, eventsExpired is set, which makes onResume
        // show the expired notice again.
        if (((MainSpinnerActivity)getActivity()).snackbar != null && ((MainSpinnerActivity)getActivity()).snackbar.isShown()) {
            eventsExpired = true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search shows only on the doors tab and the filter item only on the events tab.
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.item_search);
        searchItem.setVisible(selectedTab == 0);

        MenuItem item = menu.findItem(R.id.item_filter);
        item.setVisible(selectedTab != 0 && selectedTab != 2);

        // On tabs 1 and 2 a FilterStateLoader thread picks the filter icon; on the doors tab in
        // search mode the search stays expanded with the query saved when a door was tapped.
        if (selectedTab != 0) {
            new Thread(new FilterStateLoader( this, item)).start();
        } else if (inSearchMode) {
            searchItem.expandActionView();
            searchView.setQuery(lastSearchQuery, false);
        }
    }

    // Shows the pending snackbar
    private Handler snackbarHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            // The snackbar shown is whichever one the field holds when the message is handled, not
            // when it was sent.
            if(msg.what == refreshDelayMs ) {
                if ( snackbar != null ) {
                    snackbar.show();
                }
            }
            super.handleMessage( msg );
        }
    };

    /**
     * Reloads when visible and the last load did not fail. If a request id is pending or an
     * expired notice was showing, it then either shows a settings notice when the server settings
     * have flag 32, or fetches requests to open the pending one.
     */
    @Override
    public void onResume() {
        enableViews( filterSpinner );
        super.onResume();

        // Tabs were shown again by the activity while away, so search mode hides them once more.
        if (inSearchMode) {
            MainSpinnerActivity activity = (MainSpinnerActivity) getActivity();
            if (activity != null) {
                activity.hideTabs();
            }
        }

        if (getUserVisibleHint() && !hasError) {
            loadData(true);
        }

        if ((pendingItemId != null || eventsExpired) && getUserVisibleHint()) {

            if (application.getConnectionSession() != null
                    && application.getConnectionSession()
                    .getServerSettings()
                    .hasFlag(32)) {

                // Indefinite, so the notice stays until dismissed or its action runs.
                snackbar = Snackbar.make(
                        getActivity().findViewById(android.R.id.list),
                        getActivity().getString( R.string.accessControlSettingDisabled),
                        Snackbar.LENGTH_INDEFINITE );

                snackbar.setAction(
                        getActivity().getString( R.string.tab_settings ).toUpperCase(),
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        application.setPlaybackTime(application.getConnectionSession().getServerSettings().getId());
                        getActivity().finish();
                    }
                });

                View snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
                if( snackbarText != null ){
                    ((TextView)snackbarText).setMaxLines( 5 );
                }

                // Queued rather than shown directly; snackbarHandler shows it when it handles the
                // message.
                snackbarHandler.sendEmptyMessage(refreshDelayMs);

                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                    }
                    @Override
                    public void onShown(Snackbar snackbar) {
                        ((MainSpinnerActivity) getActivity()).snackbar = snackbar;
                        super.onShown(snackbar);
                    }
                });
                return;
            } else {

                // Requests are fetched on a worker thread, and the pending id is looked up on the
                // UI thread once they are in. selectTab(2) then switches the list to them.
                new Thread(() -> {
                loadRequests();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                // Also starts a reset load of requests if no load is running, and points the list
                // at requestItems.
                selectTab(2);

                for (MediaItem item : AccessControlListFragment.this.requestItems) {
                    // Titles hold item ids; the first match opens and clears pendingItemId, and no
                    // notice is shown.
                    if (((MediaItem.MediaClip)item).title.equals(pendingItemId)) {
                        openItemDetails(item);
                        pendingItemId = null;
                        return;
                    }
                }

                // Otherwise a notice offers to switch to the events tab. eventsExpired stays true
                // until the snackbar's onDismissed() callback clears it. onShown() stores the snackbar on the
                // activity, where onPause checks it.
                if ((pendingItemId != null
                        && !pendingItemId.equals("00000000-0000-0000-0000-000000000000"))
                        || eventsExpired) {

                    snackbar = Snackbar.make(
                            getActivity().findViewById(android.R.id.list),
                            getActivity().getString(R.string.accessControlHasExpired),
                            Snackbar.LENGTH_INDEFINITE);

                    snackbar.setAction(
                            getActivity().getString(R.string.oe_header_events).toUpperCase(),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectTab(1);
                        }
                    });

                    View snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
                    if( snackbarText != null ){
                        ((TextView)snackbarText).setMaxLines( 5 );
                    }

                    // Posted only while the new snackbar is not yet on screen, so it is not shown
                    // twice.
                    if(!snackbar.isShown()) {
                        snackbarHandler.sendEmptyMessage(refreshDelayMs);
                    }

                    eventsExpired = true;

                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            eventsExpired = false;
                        }
                        @Override
                        public void onShown(Snackbar snackbar) {
                            ((MainSpinnerActivity) getActivity()).snackbar = snackbar;
                            super.onShown(snackbar);
                        }
                    });
                }
                // Cleared whether the id was found, a notice was shown, or neither.
                pendingItemId = null;
                });
                }).start();
                return;
            }
        }
        // Reached on every path except the settings-notice return and the request lookup, which
        // clears it itself once the requests are in, so a pending id is used at most once.
        pendingItemId = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The spinner redraws its entries for the new configuration.
        filterSpinner.refresh();
    }

    /**
     * Builds the empty-list text from the last result: after an error, a tab-specific no-data line
     * plus the swipe hint; when connected without error, the failed view if loadingFinished is
     * set, otherwise a tab-specific line plus the hint; offline, a no-connection line.
     */
    @Override
    protected void onLoadingDone() {

        if (getView() == null) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();

        if (hasError) {
            switch(selectedTab) {
                case 0: // Doors
                    stringBuilder.append(getText(R.string.error_no_doors));
                    break;
                case 1: // Events
                    stringBuilder.append(getText(R.string.error_no_events));
                    break;
                case 2: // Requests
                    stringBuilder.append(getText(R.string.error_no_access_request));
                    break;
            }
            stringBuilder.append("\n");
            stringBuilder.append(getText(R.string.swipe_to_refresh));
        } else if (ConnectionManager.isAnyConnected()) {
            if(loadingFinished) {
                stringBuilder.append("");
                loadingFailedView.setVisibility(View.VISIBLE);
            }
            else {
                switch(selectedTab) {
                    case 0: // Doors
                        stringBuilder.append(getText(R.string.error_text_doors));
                        break;
                    case 1: // Events
                        stringBuilder.append(getText(R.string.error_text_events));
                        break;
                    case 2: // Requests
                        stringBuilder.append(getText(R.string.error_text_access_requests));
                        break;
                }
                stringBuilder.append("\n");
                stringBuilder.append(getText(R.string.swipe_to_refresh));
            }
        } else {
            stringBuilder.append(getString(R.string.error_text_NoConnection));
        }
        this.emptyView.setText(stringBuilder);
        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setContentDescription("AccessControlList");

        // Without a connection session no tab is selected and nothing loads, matching
        // onCreateView, which leaves most views unbound then.
        if (application.getConnectionSession() == null) {
            return;
        }

        selectTab(0);

        registerForContextMenu(getListView());

        // Swipe refresh works only at the very top: enabled when row 0 is first and its top edge
        // is at 0, disabled once the list scrolls by even a pixel; an empty list leaves it
        // enabled.
        addScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = true;
                if(view != null && view.getChildCount() > 0){
                    boolean firstItemVisible = firstVisibleItem == 0;
                    boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);
            }
        });

        loadData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10 is the request code showFiltersDialog set; a confirmed filter rebuilds the menu so
        // the filter icon updates, then reloads.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            getActivity().invalidateOptionsMenu();
            loadData(true);
        }
    }

    /**
     * Does nothing if already in search mode. Hides the tabs, spinner, divider and action button,
     * then binds a new adapter over a copy of doorItems, so filtering never changes the doors list
     * itself. Nested scrolling is off while searching.
     */
    public void enterSearchMode() {
        if (inSearchMode)
            return;

        Logger.debug(logTag, "entering search mode");

        inSearchMode = true;
        if (actionButton != null) {
            actionButton.setVisibility(View.INVISIBLE);
        }

        ((MainSpinnerActivity)getActivity()).hideTabs();

        filterSpinner.setVisibility(View.GONE);
        View divider = getView().findViewById(R.id.divider);
        divider.setVisibility(View.GONE);

        searchResults = new ArrayList<MediaItem>();
        searchResults.addAll(doorItems);

        searchAdapter = new AccessItemAdapter(getActivity(), searchResults);

        setListAdapter(searchAdapter);

        getListView().setNestedScrollingEnabled(false);
    }

    /**
     * Refills searchResults in place, so searchAdapter, which wraps that same list, stays in step.
     * An empty query keeps every door; otherwise a door stays when its subtitle contains the query
     * ignoring case, so "lob" keeps "Main Lobby". Does nothing before enterSearchMode has created
     * searchResults.
     */
    public void filterDoors() {

        if ( searchResults != null && doorItems != null ) {
            searchResults.clear();

            if (searchQuery.isEmpty()) {
                searchResults.addAll(doorItems);
            } else {
                final String query = searchQuery.toLowerCase();
                for (MediaItem item : doorItems) {
                    MediaItem door = (MediaItem.MediaGroup) item;
                    if (door.subtitle.toLowerCase().contains(query)) {
                        searchResults.add(door);
                    }
                }
            }
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called on the UI thread from loadDoors once new doors are in.
     */
    private void onSearchUpdated() {
        filterDoors();
    }

    /**
     * Does nothing outside search mode. Rebinds listAdapter, which still wraps currentItems, and
     * shows the hidden controls again; nested scrolling comes back only when the activity has no
     * drawer layout.
     */
    public void exitSearchMode() {
        if (!inSearchMode)
            return;

        Logger.debug(logTag, "exiting search mode");
        inSearchMode = false;

        setListAdapter(listAdapter);

        setHasOptionsMenu( true );

        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
        }

        ((MainSpinnerActivity)getActivity()).showTabs();
        filterSpinner.setVisibility(View.VISIBLE);
        View divider = getView().findViewById(R.id.divider);
        divider.setVisibility(View.VISIBLE);

        if (! ((MainSpinnerActivity) getActivity()).hasDrawerLayout() ) {
            getListView().setNestedScrollingEnabled(true);
        }
    }

    /**
     * Read by the next onResume that runs while the fragment is visible.
     */
    public void setPendingItemId(String itemId) {
        pendingItemId = itemId;
    }

    /**
     * Becoming visible starts a reset load. Becoming hidden during a load cancels the running
     * request, re-enables the spinner and clears isLoading, so the next load is not blocked.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible) {
            loadData(true);
        } else if (isLoading && getActivity() != null) {
            enableViews( filterSpinner );
            MainApplication.serverClient.cancelRequest(loadingCallback);
            isLoading = false;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setHasOptionsMenu(true);

        // Set here because onCreateView, onActivityCreated and the loaders all read application
        // after this point.
        application = (MainApplication)getActivity().getApplication();
    }

    /**
     * Reads the tapped item on a worker thread, then acts on the UI thread: a real item disables
     * the views and opens its details; the load-more row is removed, eventsOffset grows by one and
     * the next events batch loads without reset.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // In search mode positions refer to searchResults, since that adapter is the one
                // bound.
                final MediaItem item = inSearchMode
                        ? AccessControlListFragment.this.searchResults.get(position)
                        : AccessControlListFragment.this.currentItems.get(position);

                if (item.title != null) {
                    // normal case
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if ( AccessControlListFragment.this.selectedTab == 0 ) {
                                // Saved so onPrepareOptionsMenu can restore the query when the doors tab comes back
                                // in search mode.
                                lastSearchQuery = searchQuery;
                            }
                            disableViews();

                            openItemDetails(item);
                        }
                    });

                } else {
                    // placeholder item for adding more events - remove it, then load more data.

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The placeholder is always last, since loadEvents appends it after
                            // the batch, so removing the last item removes it and keeps at most
                            // one at the end.
                            AccessControlListFragment.this.currentItems.remove(currentItems.size() - 1);
                            listAdapter.notifyDataSetChanged();
                            eventsOffset++;
                            loadData(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts itself to the UI thread, so any thread may call it. Re-enables the views and shows the
     * message with one button that reloads the current tab.
     */
    public void showErrorDialog(final String message) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                enableViews();

                final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity(), -1);

                builder.setMessage(message);
                builder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loadData(true);
                    }
                });

                final AlertDialog dialog = builder.create();
                // The positive button exists only once the dialog is shown, so its colour is set
                // in the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });

                DialogManager.getInstance().showDialog(dialog, getActivity());
            }
        });
    }
}
