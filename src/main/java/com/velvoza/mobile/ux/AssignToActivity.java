/*
 * Lets the user choose an assignee from the usernames of the current server and returns the choice
 * to the caller. onCreate starts an AssignToLoadTask for the alarm source id, and
 * onUsernamesLoaded fills a sectioned list: a header and recent assignees, then a header and all
 * usernames, with a "no one" entry first. Typing in the search view swaps in a flat,
 * case-insensitive filtered list, and clearing the query rebuilds the sectioned list. A tap on a
 * username row moves it to the front of the recent list, saves that list on the server record
 * through ServerStore, and finishes with the name as the "Username" extra. While the screen is
 * resumed, a connectivity message triggers a reload when the list is still empty.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import alarmfilter.ServerStore;

import app.comm.AssignToLoadTask;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssignToActivity extends LocalizedActivity
{

    private final ScreenTracker screenTracker = new ScreenTracker(getClass().getSimpleName());

    /**
     * One list row. type is either "Username" for a selectable name or "UsernameTitle" for a
     * section header.
     */
    public class ListEntry
    {
        String text;

        String type;

        public ListEntry(String text, String type)
        {
            this.text = text;
            this.type = type;
        }
    }

    /**
     * Draws ListEntry rows from the shared displayItems list, so changes to that list show after
     * notifyDataSetChanged.
     */
    public class UsernameAdapter extends ArrayAdapter<ListEntry>
    {
        private Context context;

        private List<ListEntry> items;

        public UsernameAdapter(Context context, int textViewResourceId,
                List<ListEntry> objects)
        {
            super(context, textViewResourceId, objects);
            this.context = context;
            items = objects;
        }

        /**
         * A recycled row may come from the other layout, so the row is inflated again as a title
         * row when it lacks the title's text view.
         */
        private View bindTitleRow(String text, View row)
        {
            if (row.findViewById(R.id.search_result) == null)
            {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.search_title_row, null);
            }
            TextView resultTextView = (TextView) row
                    .findViewById(R.id.search_result);
            resultTextView.setText(text);

            return row;
        }

        /**
         * Splits the text at its first '(' when that is not the first character. For example,
         * "operator (Night Shift)" shows "operator " as the short name and "(Night Shift)" as the
         * full name. Text without '(' or starting with it is shown whole, with an empty full name.
         */
        private View bindUserRow(String text, View row)
        {
            if (row.findViewById(R.id.ATA_Username) == null)
            {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.username_list_item, null);
            }
            String shortUsername = text;
            String fullUsername = "";
            int fullUsernameLoc = text.indexOf('(');
            if (fullUsernameLoc > 0)
            {
                shortUsername = text.substring(0, fullUsernameLoc);
                fullUsername = text.substring(fullUsernameLoc);
            }
            TextView shortUsernameTextView = (TextView) row
                    .findViewById(R.id.ATA_Username);
            shortUsernameTextView.setText(shortUsername);
            TextView fullUsernameTextView = (TextView) row
                    .findViewById(R.id.ATA_FullUsername);
            fullUsernameTextView.setText(fullUsername);

            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            final ListEntry alarmEntry = items.get(position);

            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.username_list_item, null);
            }
            // Rows of any other type are returned as inflated or recycled, without new text.
            if (alarmEntry.type.equals("Username"))
                row = bindUserRow(alarmEntry.text, row);
            else if (alarmEntry.type.equals("UsernameTitle"))
                row = bindTitleRow(alarmEntry.text, row);
            return row;
        }

    }

    private MainApplication app;

    protected Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Message sent by ConnectivityStateReceiver
                case 1003:
                    // Retries only while the adapter holds no rows, so a list that has already
                    // loaded is not reloaded when connectivity changes.
                    AssignToActivity activity = (AssignToActivity) getContextSelf();
                    if ((usernameList != null)
                            && (usernameList.getCount() < 1)
                            && (activity != null))
                        // Our list is empty so retry the load process
                        loadUsernames(activity);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Source id sent to the load task; if it is already set, the intent is not read again.
     */
    private String alarmSourceId;

    /**
     * Replaced by the loaded list, which then has the "no one" entry at index 0 when it is not
     * empty.
     */
    private List<String> allUsernames = new ArrayList<>();

    /**
     * The current server record; its recent-assignees string is read and written here, and the
     * recent section is shown only when it is non-null.
     */
    private ServerInfo alarm = null;

    private ArrayAdapter<ListEntry> adapter;

    private RelativeLayout rootLayout;

    private TextView noResultsView;

    private LinearLayout searchLayout;

    private ProgressBar loadingBar;

    /**
     * Most recent first, at most 20 names, stored on the server as one comma-joined string.
     */
    private List<String> recentlyAssigned = new ArrayList<>();

    private List<ListEntry> displayItems = new ArrayList<>();

    /**
     * Moves or inserts the name at index 0. Trimming one entry from the end when the list holds 20
     * or more keeps it at 20. For example, 20 entries plus a new name give 19 and then 20.
     */
    private void rememberRecent(String username)
    {
        // This is the "no one" value. We do not want to remember it.
        if (username.equals(getResources().getString(
                R.string.assign_to_no_one)))
            return;
        if (recentlyAssigned.size() > 19)
        {
            recentlyAssigned.remove(recentlyAssigned.size() - 1);
        }
        if (recentlyAssigned.contains(username))
        {
            recentlyAssigned.remove(username);
            recentlyAssigned.add(0, username);
        } else
        {
            recentlyAssigned.add(0, username);
        }
    }

    private Context getContextSelf()
    {
        return this;
    }

    private void loadUsernames(AssignToActivity ata)
    {
        // readSourceIdFromIntent returns true whenever the intent has extras, whatever value
        // "AlarmSourceId" holds.
        if ((alarmSourceId != null) || readSourceIdFromIntent())
            new AssignToLoadTask(ata).execute(alarmSourceId);
    }

    /**
     * Builds a flat list without headers. Matching is by lowercase substring, so "ad" matches
     * "Admin" and "Lead". The "no one" entry also appears when it matches.
     */
    private void filterUsernames(String filter)
    {
        displayItems.clear();

        filter = filter.toLowerCase();
        for (String uname : allUsernames)
        {
            String lname = uname.toLowerCase();
            if (lname.indexOf(filter) != -1)
                displayItems.add(new ListEntry(uname, "Username"));
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Each call rebuilds displayItems and attaches a new adapter, which also discards any filtered
     * view.
     */
    private void populateList()
    {
        displayItems.clear();
        if (alarm != null)
        {
            List<String> recent = loadRecentAssignees();
            if (!recent.isEmpty())
            {
                displayItems.add(
                        0,
                        new ListEntry(getResources().getString(
                                R.string.recently_assigned_users)
                                + " (" + recent.size() + ")", "UsernameTitle"));
                for (String s : recent)
                    displayItems.add(new ListEntry(s, "Username"));
            }
        }

        // The count leaves out the "no one" entry at index 0; for example, 3 loaded names plus "no
        // one" show "(3)".
        displayItems.add(new ListEntry(getResources().getString(
                R.string.all_usernames)
                + " (" + (allUsernames.size() - 1) + ")", "UsernameTitle"));
        for (String uname : allUsernames)
        {
            displayItems.add(new ListEntry(uname, "Username"));
        }
        adapter = new UsernameAdapter(this,
                R.layout.username_list_item, displayItems);
        usernameList.setAdapter(adapter);
    }

    /**
     * Writes names with a trailing comma each, for example "a,b,"; split(",") in
     * loadRecentAssignees drops the trailing empty piece. Without a current server nothing is
     * saved.
     */
    private void saveAssignees()
    {
        StringBuilder recentBuilder = new StringBuilder();
        if (!recentlyAssigned.isEmpty())
            for (String s : recentlyAssigned)
                recentBuilder.append(s + ",");
        if (alarm == null)
            return;
        ServerStore db = new ServerStore(this);
        alarm.setRecentAssignees(recentBuilder.toString());
        db.updateServer(alarm);
        db.close();
    }

    /**
     * Rebuilds recentlyAssigned from the stored string and drops names that are not in the loaded
     * usernames. At most the first five are shown; the returned subList is a view backed by
     * recentlyAssigned.
     */
    private List<String> loadRecentAssignees()
    {
        String recent = alarm.getRecentAssignees();
        recentlyAssigned = new ArrayList<>(Arrays.asList(recent.split(",")));
        for (int i = recentlyAssigned.size() - 1; i >= 0; i--)
            if (!allUsernames.contains(recentlyAssigned.get(i)))
                recentlyAssigned.remove(i);
        if (recentlyAssigned.size() > 5)
            return recentlyAssigned.subList(0, 5);
        else
            return recentlyAssigned;
    }

    private boolean readSourceIdFromIntent()
    {
        // Get the Bundle here
        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            // Grab your data here
            alarmSourceId = b
                    .getString("AlarmSourceId");
            return true;
        }
        return false;
    }

    // Shows the loaded usernames; a null list sets the cancelled result.
    public void onUsernamesLoaded(List<String> list)
    {
        if ((loadingBar != null) && (loadingBar.getVisibility() == View.VISIBLE))
            loadingBar.setVisibility(View.GONE);
        if (list != null)
        {
            allUsernames = list;
            if (!allUsernames.isEmpty())
            {
                // Add the "no one" option first
                allUsernames.add(0, getResources().getString(
                        R.string.assign_to_no_one));
                searchLayout.setVisibility(View.VISIBLE);
                noResultsView.setVisibility(View.GONE);
            } else
            {
                searchLayout.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
            }
            populateList();
        } else
            setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onBackPressed()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    private SearchView searchView;

    private ListView usernameList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (MainApplication) this.getApplication();
        setContentView(R.layout.assign_to);
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        // Init the ActionBar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.change_assignee);

        // Fetch the current server
        alarm = ConnectionManager.getCurrentServer();

        // Init the views
        rootLayout = (RelativeLayout) findViewById(R.id.assign_to_root_layout);
        noResultsView = (TextView) findViewById(R.id.assign_to_no_results);
        searchLayout = (LinearLayout) findViewById(R.id.assign_to_search_layout);
        loadingBar = (ProgressBar) findViewById(R.id.assignToLoading);

        // If the source ID has already been supplied from the parent activity,
        // don't try to pull it from the intent.
        loadUsernames(this);

        // Moves focus to the root layout so the search field does not take it when the screen
        // opens.
        rootLayout.requestFocus();
        usernameList = (ListView) findViewById(R.id.list_view_username);
        usernameList
                .setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v,
                            int position, long arg)
                    {
                        // Header rows are ignored; only "Username" rows finish the screen.
                        if ((usernameList.getItemAtPosition(position) != null)
                                && (((ListEntry) usernameList
                                        .getItemAtPosition(position)).type == "Username"))
                        {
                            String username = ((ListEntry) usernameList
                                    .getItemAtPosition(position)).text;
                            // rememberRecent skips the "no one" value, but it is still returned as
                            // the chosen name.
                            rememberRecent(username);
                            saveAssignees();

                            // Build the result to return
                            Intent result = new Intent();
                            // Add the result value before finishing
                            if (result.hasExtra("Username"))
                                result.removeExtra("Username");
                            result.putExtra("Username", username);
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        }
                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.assignto_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.item_userSearch);
    	searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.clearFocus();
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // An empty query restores the full sectioned list; otherwise the trimmed text is
                // used as the filter.
                if (!query.equals(""))
                    filterUsernames(query.trim());
                else
                    populateList();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String arg0)
            {
                // Returning false leaves submit to the search view's default handling; filtering
                // already happens as the text changes.
                return false;
            }
        });

        
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemid = item.getItemId();
        if (itemid == android.R.id.home)
        {
                setResult(Activity.RESULT_CANCELED);
                finish();
        }
        else if (itemid == R.id.item_milestone)
        {
                app.openHelp();
        }
        return true;
    }

    @Override
    public void onPause()
    {
        // The handler is registered only between onResume and onPause, so connectivity retries
        // happen only while this screen is in the foreground.
        screenTracker.stopTracking();
        ConnectivityStateReceiver.removeHandler(messageHandler);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        screenTracker.startTracking(this);
        super.onResume();
        ConnectivityStateReceiver.addHandler(messageHandler);
    }

}
