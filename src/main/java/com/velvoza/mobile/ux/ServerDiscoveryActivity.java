package com.velvoza.mobile.ux;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ux.activities.AddServerManuallyActivity;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.HashSet;

import alarmfilter.ServerAddress;
import alarmfilter.ServerStore;
import app.comm.UpnpDiscovery;
import logging.Logger;

/**
 * Lists servers found by UPnP discovery in two sections, each under its own heading row, and
 * stores the ones the user checks. Section 0 holds servers whose UDN is not yet in the store, and
 * section 1 holds those that already are.
 */
public class ServerDiscoveryActivity extends LocalizedListActivity implements UpnpDiscovery.DiscoveryListener {
    protected static final String TAG = ServerDiscoveryActivity.class.getName();
    private UpnpDiscovery discovery = new UpnpDiscovery();
    private ServerListAdapter serverAdapter = null;
    private DiscoveryResults discoveryResults = new DiscoveryResults();
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Only the swipe gesture sets this, so refreshList stops the swipe spinner just for refreshes
     * the swipe started.
     */
    private boolean refreshRequested = false;
    private Handler handler = new Handler();

    /**
     * Discovery stops before leaving so the progress views show a finished scan, and a cancelled
     * result restarts it in onActivityResult. Request code 2 must match the case there.
     */
    private void startAddServerById() {
        discovery.stop();
        updateScanProgress();
        Intent intent = new Intent(this, ServerAddByIDActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Works the same way as startAddServerById, but uses request code 1.
     */
    private void startAddServerManually() {
        discovery.stop();
        updateScanProgress();
        Intent intent = new Intent(this, AddServerManuallyActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Walks every list position and skips heading rows. Every section 1 server gets its connection
     * methods refreshed whether checked or not, but a section 0 server only when checked. Each
     * checked server, from either section, is inserted into the store.
     */
    private void saveChanges() {
        ListView lv = getListView();
        int count = lv.getAdapter().getCount();
        SparseBooleanArray ca = lv.getCheckedItemPositions();

        ServerStore store = new ServerStore(this);
        ArrayList<ServerInfo> connectedServers = new ArrayList<>();
        ArrayList<Long> insertedServerIds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            boolean isChecked = ca.get(i);

            int section = discoveryResults.sectionForPosition(i);
            int row = discoveryResults.toSectionRow(section, i);
            if (row < 0) {
                continue;
            }
            ServerInfo si = discoveryResults.getServer(section, row);
            if (section == 1) {
                connectedServers.add(si);
            }
            if (!isChecked) continue;
            if (section != 1) {
                connectedServers.add(si);
            }
            long serverId = store.insertServer(si);
            insertedServerIds.add(serverId);
        }
        updateConnectionMethods(connectedServers, store);
        for (Long id : insertedServerIds) {
            ServerInfo si = store.getServer(id);
            // Each freshly inserted server with at least one address and no extra items gets flag
            // 16 set to the opposite of its active state.
            if (si.getAddresses().size() > 0 && si.getExtraItems().size() == 0) {
                si.setFlag(16, !si.isActive());
                store.updateServer(si);
            }
        }
        store.close();
    }

    /**
     * Results and checked positions are cleared before discovery restarts, because old checked
     * positions would point at different rows once new servers arrive.
     */
    private void refreshList() {
        discoveryResults.clear();
        ListView lv = getListView();
        lv.clearChoices();
        discovery.start(this);
        updateScanProgress();
        scheduleRefresh();
        // The spinner is stopped only when this refresh came from the swipe gesture.
        if (this.refreshRequested &&
                this.refreshLayout != null) {
            this.refreshRequested = false;
            this.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * For each server, asks its communication endpoint for the current connection methods and
     * copies them into every stored entry with the same UDN.
     */
    private void updateConnectionMethods(ArrayList<ServerInfo> connectedServers, ServerStore store) {
        HashSet<String> connectedUdns = new HashSet<>();
        for (ServerInfo si : connectedServers) {
            if (si.getAddresses().size() == 0) {
                continue;
            }

            if (connectedUdns.contains(si.getUdn())) {
                continue;
            }
            connectedUdns.add(si.getUdn());

            ServerAddress sa = (ServerAddress) si.getAddresses().get(0);
            // The URL from getUrl(false) is preferred, with getUrl(true) used when that is null.
            String serverAddress = sa.getUrl(false);
            if (serverAddress == null) {
                serverAddress = sa.getUrl(true);
            }
            serverAddress += getString(R.string.communication_alias);

            ArrayList<ServerAddress> connectionMethods = ServerInfo.fetchConnectionMethods(serverAddress);
            // A null or empty answer keeps the addresses found by discovery.
            if (connectionMethods != null && connectionMethods.size() > 0) {
                si.setAddresses(connectionMethods);
            }

            Cursor cursor = store.queryServerByUdn(si.getUdn());
            while (cursor.getPosition() < cursor.getCount()) {
                ServerInfo storedSi = store.cursorToServer(cursor);
                Logger.log(TAG, "Updating connection methods for " + storedSi.getUdn() + " " + (storedSi.getName()));
                storedSi.copyConnectionMethods(si);
                store.updateServer(storedSi);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * The progress bar and the check image are mutually exclusive: the bar shows while scanning
     * and the check once stopped.
     */
    private void updateScanProgress() {
        Boolean isScanning = !discovery.isStopped();
        View pb = findViewById(R.id.scan_progress_bar);
        pb.setVisibility(isScanning ? View.VISIBLE : View.GONE);

        View iv = findViewById(R.id.imageCheck);
        iv.setVisibility(isScanning ? View.GONE : View.VISIBLE);

        TextView tv = (TextView) findViewById(R.id.scan_progress_msg);
        tv.setText(isScanning ? R.string.scan_searching_msg : R.string.scan_completed_msg);
    }

    /**
     * Polls every 500 ms, redrawing the list, and reschedules itself until discovery stops. The
     * last run switches the progress views to the finished state.
     */
    private void scheduleRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.log(TAG, "...updating... " + discoveryResults.getTotalCount() + " servers found.");
                serverAdapter.notifyDataSetChanged();
                if (!discovery.isStopped()) {
                    scheduleRefresh();
                } else {
                    updateScanProgress();
                }
            }
        }, 500);
    }

    /**
     * An empty cursor (isAfterLast true) puts the server in section 0, and any stored match puts
     * it in section 1. The results only ever change on the UI thread, where the adapter reads
     * them.
     */
    @Override
    public void onDeviceFound(final ServerInfo server) {
        ServerStore ss = new ServerStore(this);

        Cursor q = ss.queryServerByUdn(server.getUdn());
        final int index = q.isAfterLast() ? 0 : 1;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                discoveryResults.addServer(server, index);
                serverAdapter.notifyDataSetChanged();
            }
        });
        // The posted task uses only server and index, so the cursor and store can close right
        // away.
        q.close();
        ss.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add screen restarts the discovery that was stopped on leaving. A completed
        // add closes this screen too.
        switch (requestCode) {
            case 1: // Manual add
                if (resultCode == RESULT_CANCELED) {
                    refreshList();
                } else {
                    finish();
                }
                break;

            case 2: // Add by ID
                if (resultCode == RESULT_CANCELED) {
                    refreshList();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        int storedCount = discoveryResults.getSectionSize(1);
        if (storedCount > 0) {
            ServerStore store = new ServerStore(this);

            ArrayList<ServerInfo> connectedServers = new ArrayList<>();
            for (int house = 0; house < storedCount; house++) {
                connectedServers.add(discoveryResults.getServer(1, house));
            }

            updateConnectionMethods(connectedServers, store);
            store.close();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_discovery_screen);

        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The listener is attached before discovery starts so early results reach onDeviceFound.
        discovery.addListener(this);
        discovery.start(this);
        serverAdapter = new ServerListAdapter(this, discoveryResults);
        setListAdapter(serverAdapter);
        ListView lv = getListView();
        // Multiple choice mode is what makes getCheckedItemPositions usable in saveChanges and
        // onPrepareOptionsMenu.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Re-runs onPrepareOptionsMenu so the save item follows the current selection.
                invalidateOptionsMenu();
            }
        });

        Button btnAddById = findViewById(R.id.btn_add_server_id);
        // The add-by-ID listener is attached only when oemEnabled is false.
        if (MainApplication.oemEnabled == false) {
            btnAddById.setVisibility(View.VISIBLE);
            btnAddById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAddServerById();
                }
            });
        }

        Button btnAddManually = findViewById(R.id.btn_add_server_manually);
        btnAddManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddServerManually();
            }
        });

        refreshLayout = findViewById(R.id.serverDiscoveryRefreshLayout);
        // The layout may lack the swipe container.
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshRequested = true;
                    refreshList();
                }
            });
        }

        // Starts the polling loop that redraws the list during the first scan.
        scheduleRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.server_discovery_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Saving closes the screen right after the store is written.
            case R.id.item_save_changes:
                saveChanges();
                finish();
                break;
            // The up button goes through onBackPressed.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Discovery stops whenever the screen is paused.
        discovery.stop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ListView lv = getListView();
        SparseBooleanArray ca = lv.getCheckedItemPositions();
        // The save item is shown and enabled only while at least one row is checked.
        boolean haveChecked = ca.indexOfValue(true) >= 0;
        MenuItem item = menu.findItem(R.id.item_save_changes);
        item.setEnabled(haveChecked)
                .setVisible(haveChecked);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Reads DiscoveryResults directly instead of holding its own array, so notifyDataSetChanged
     * alone picks up new servers.
     */
    static class ServerListAdapter extends ArrayAdapter<ServerInfo> {
        private Context context;
        private DiscoveryResults discoveryResults;

        public ServerListAdapter(Context context, DiscoveryResults discoveryResults) {
            super(context, 0);
            this.context = context;
            this.discoveryResults = discoveryResults;
        }

        @Override
        public int getCount() {
            // The extra two are one heading row per section.
            return discoveryResults.getTotalCount() + 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean isTitleRow;
            int section = discoveryResults.sectionForPosition(position);
            int row = discoveryResults.toSectionRow(section, position);
            isTitleRow = row < 0;

            // title rows have no description view, so a recycled view of the other kind is dropped
            if (convertView != null &&
                    isTitleRow != (convertView.findViewById(R.id.description) == null)) {
                convertView = null;
            }

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = isTitleRow ?
                        inflater.inflate(R.layout.server_title_row, null) :
                        inflater.inflate(R.layout.server_selectable_list_item, null);
            }

            TextView title = convertView.findViewById(R.id.title);

            if (isTitleRow) {
                // The discovered_servers_sections array is indexed by section, so it needs an
                // entry for each section.
                String text = context.getResources().getStringArray(R.array.discovered_servers_sections)[section];
                SpannableStringBuilder colouredTitle = new SpannableStringBuilder(text);
                colouredTitle.setSpan(
                        context.getResources().getColor(R.color.colorPrimary),
                        0,
                        text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The heading shows the section's server count, for example "(3)".
                colouredTitle.append(" (").append(String.valueOf(discoveryResults.getSectionSize(section)))
                        .append(")");
                title.setText(colouredTitle);
            } else {
                TextView description = convertView.findViewById(R.id.description);

                ServerInfo server = discoveryResults.getServer(section, row);
                title.setText(server.getName());
                // Only the first address is shown.
                if (server.getAddresses().size() > 0) {
                    description.setText(((ServerAddress) server.getAddresses().get(0)).getDisplayText());
                }
            }

            return convertView;
        }
    }

    /**
     * Maps flat list positions to section and row. sectionOffsets[s] is the position of the last
     * row of section s, counting headings. With 2 and 3 servers the offsets are [2, 6]: position 0
     * heading, 1-2 servers, 3 heading, 4-6 servers.
     */
    static class DiscoveryResults {
        static class ServerSection extends ArrayList<ServerInfo> {
        }

        private ServerSection[] sections = new ServerSection[2];
        private int[] sectionOffsets = new int[2];

        public DiscoveryResults() {
            for (int house = 0; house < 2; house++) {
                sections[house] = new ServerSection();
                // With both sections empty, heading 0 sits at position 0 and heading 1 at position
                // 1.
                sectionOffsets[house] = house; // account for one heading per section
            }
        }

        /**
         * offsets[s] = s + sizes of sections 0..s. Sizes 2 and 3 give 0+2 = 2 and 1+5 = 6.
         */
        private void updateOffsets() {
            int total = 0;
            for (int house = 0; house < 2; house++) {
                total += sections[house].size();
                sectionOffsets[house] = house + total;
            }
        }

        /**
         * index must be 0 or 1. A server already in that section (by equals) is ignored, so
         * repeated announcements add no rows.
         */
        public void addServer(ServerInfo si, int index) {
            if (sections[index].contains(si)) {
                return;
            }
            sections[index].add(si);
            updateOffsets();
        }

        public void clear() {
            for (ServerSection ss : sections) {
                ss.clear();
            }
            updateOffsets();
        }

        /**
         * Returns -1 for a heading row and the 0-based row within the section otherwise. With
         * offsets [2, 6], position 3 gives 3-3-1 = -1 and position 5 gives 1.
         */
        public int toSectionRow(int section, int itemRow) {
            if (section > 0) {
                itemRow = itemRow - (sectionOffsets[section - 1] + 1);
            }
            return itemRow - 1;
        }

        /**
         * Returns the first section whose last position is at or past the given one, and 2 for
         * positions beyond the list.
         */
        public int sectionForPosition(int position) {
            for (int house = 0; house < 2; house++) {
                if (position <= sectionOffsets[house]) {

                    return house;
                }
            }
            return 2;
        }

        public ServerInfo getServer(int section, int row) {
            ServerSection ss = sections[section];
            return ss.get(row);
        }

        public int getSectionSize(int section) {
            ServerSection ss = sections[section];
            return ss.size();
        }

        public int getTotalCount() {
            // This is offsets[1] minus two headings plus one for the 0-based position: 6-2+1 = 5
            // servers for sizes 2 and 3.
            int altTotal = sectionOffsets[1] - 2 + 1;
            return altTotal;
        }
    }
}
