/*
 * Shows and edits the connection addresses of one stored server. onCreate loads the server by the
 * "ServerListId" extra and keeps its manual connections in a local list. populateConnections
 * rebuilds the screen as a manual section followed by an automatic section. Each row opens
 * ConnectionsDetailsActivity, and manual rows also get a popup menu for edit or delete. The delete
 * path and onActivityResult change or reload the server through ServerStore, refill the local list
 * and rebuild the rows, so the row positions stay in step with the list indexes.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;
import app.manager.SnackbarHelperKt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.siemens.siveillancevms.R;

import java.util.List;

import alarmfilter.ServerAddress;
import alarmfilter.ServerStore;
import logging.Logger;

public class ServerConnectionsActivity extends LocalizedActivity
{
    private final static String logTag = ServerConnectionsActivity.class.getName();

    /**
     * The server being edited; onActivityResult replaces it with a fresh copy from the store.
     */
    private ServerInfo serverInfo;
    /**
     * Manual connections shown in the first section; row positions index into this list, so it is
     * refilled from serverInfo after every change.
     */
    private List<ServerAddress> connections;

    /**
     * Clears the container and re-inflates every row, so it can be called again after any change
     * without leaving duplicate rows behind.
     */
    private void populateConnections()
    {
        ViewGroup table = (ViewGroup) findViewById(R.id.connections_lst);
        table.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View item = layoutInflater.inflate(R.layout.list_title_row, null);
        ((TextView) item.findViewById(R.id.title)).setText(
                R.string.capt_manual_addr);
        table.addView(item);

        // Manual rows show their address text and a menu button, and a tap on a row opens it for
        // editing.
        for (int i = 0; i < connections.size(); i++)
        {
            final ServerAddress address = connections.get(i);
            // The index is captured per row so both listeners refer to the position the row had
            // when it was built; a rebuild after a delete assigns new indexes.
            final int position = i;
            item = layoutInflater.inflate(R.layout.list_row_with_menu, null);
            ((TextView) item.findViewById(R.id.title)).setText(address.toString());
            ImageButton menuButton = (ImageButton) item.findViewById(R.id.menu_button);
            // Only manual rows make the menu button visible, so automatic connections offer no
            // edit or delete menu.
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Collapse the button while the popup menu is shown, restore it on dismiss
                    final int height = v.getHeight();
                    v.getLayoutParams().height = 0;
                    v.requestLayout();

                    final PopupMenu popupMenu = new PopupMenu(ServerConnectionsActivity.this, v);
                    popupMenu.inflate(R.menu.connection_context_menu);
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(final MenuItem item)
                                {
                                    // Passes the row index, not the address, so the handler looks
                                    // the address up again in connections.
                                    return ServerConnectionsActivity.this.onConnectionMenuItemClick(
                                            item.getItemId(), position);
                                }
                            });
                    popupMenu.setOnDismissListener(
                            new PopupMenu.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(final PopupMenu menu)
                                {
                                    v.getLayoutParams().height = height;
                                    v.requestLayout();
                                }
                            });
                }
            });
            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Manual rows open the details screen with request type 2, the same code the
                    // edit menu item uses.
                    openConnectionDetails(address, 2,
                            position);
                }
            });
            table.addView(item);
        }

        item = layoutInflater.inflate(R.layout.list_title_row, null);
        ((TextView) item.findViewById(R.id.title)).setText(
                R.string.capt_auto_addr);
        table.addView(item);

        // Automatic rows come straight from serverInfo.getAutoConnections() rather than a local
        // list, and open with request type 1.
        for (int i = 0; i < serverInfo.getAutoConnections().size(); i++)
        {
            final ServerAddress address = serverInfo.getAutoConnections().get(i);
            final int position = i;
            item = layoutInflater.inflate(R.layout.list_row_with_menu, null);
            ((TextView) item.findViewById(R.id.title)).setText(address.toString());
            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openConnectionDetails(address, 1,
                            position);
                }
            });
            table.addView(item);
        }
        table.requestLayout();
    }

    /**
     * Writes the current serverInfo to the store, closes it, and returns RESULT_OK to the caller
     * before finishing.
     */
    private void saveServerList()
    {
        // Store the updated server
        ServerStore store = new ServerStore(ServerConnectionsActivity.this);
        store.updateServer(serverInfo);
        store.close();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Edit opens the details screen for the row at position; delete asks for confirmation first.
     * Either way it returns true to consume the click.
     */
    public boolean onConnectionMenuItemClick(final int itemId, final int position)
    {
        if (itemId == R.id.item_edit_connection)
        {
            openConnectionDetails(connections.get(position),
                    2, position);
        }
        else if (itemId == R.id.item_delete_connection)
        {
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Only the positive button acts; the negative button just lets the dialog
                    // close.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Store the updated server
                            ServerStore store = new ServerStore(ServerConnectionsActivity.this);
                            // The connection is removed from the in-memory server before it is
                            // written, so the store receives the list without it.
                            serverInfo.removeManualConnection(position);
                            store.updateServer(serverInfo);
                            store.close();

                            // The local list is refilled from serverInfo so that the rebuilt rows
                            // and their positions match what was just stored.
                            ServerConnectionsActivity.this.connections.clear();
                            ServerConnectionsActivity.this.connections.addAll(
                                    serverInfo.getManualConnections());

                            // Refresh UI
                            populateConnections();
                            break;
                    }
                }
            };

            LayoutInflater li = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout title = (LinearLayout) li.inflate(
                    R.layout.dialog_title_with_image, null);
            TextView titleText = (TextView) title.findViewById(R.id.alertTitle);
            titleText.setText(ServerConnectionsActivity.this.getString(R.string.dlgSaveChangesTitle));

            // Builds the confirmation dialog with a custom title view; both Yes and No route to
            // the same listener.
            AlertDialog.Builder builder = ViewUtils.createDialogBuilder(
                    this,
                    -1);
            builder.setCustomTitle(title).setMessage(R.string.dlgDeleteConnectionMessage)
                   .setPositiveButton(R.string.dlgYesBtn, dialogListener).setNegativeButton(
                    R.string.dlgNoBtn, dialogListener);

            SnackbarHelperKt.createHolder().showBuilderInContext(builder, this);
        }
        return true;
    }

    /**
     * Starts the details screen; requsetType is sent both as the "REQUEST" extra and as the
     * activity request code.
     */
    protected void openConnectionDetails(ServerAddress address, int requsetType, int position)
    {
        Logger.log(logTag, "Show connection details: " + address);

        Intent intent =
                new Intent(this, ConnectionsDetailsActivity.class).setAction(Intent.ACTION_VIEW);
        // A null address, from the add button, sends no host or port extras, only the server id,
        // position and request type.
        if (address != null)
        {
            intent.putExtra("EXTRA_HOST", address.getHost());
            // Ports are sent as strings, not integers, so the details screen receives text values.
            intent.putExtra("EXTRA_PORT", Integer.toString(address.getPort()));
            intent.putExtra("EXTRA_SECURE_PORT", Integer.toString(address.getSecurePort()));
        }
        intent.putExtra("ServerListId", serverInfo.getId());
        intent.putExtra("POSITION", position);
        intent.putExtra("REQUEST", requsetType);
        startActivityForResult(intent, requsetType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, whatever the request code, reloads the server from the store and rebuilds
        // the list; other results leave the screen unchanged.
        if (resultCode == RESULT_OK)
        {
            ServerStore store = new ServerStore(this);
            // The details screen writes through its own store access, so the server is fetched
            // again here to pick up its changes.
            serverInfo = store.getServer(serverInfo.getId());
            store.close();
            connections.clear();
            connections.addAll(serverInfo.getManualConnections());
            populateConnections();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_connections_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.connections_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent launchIntent = getIntent();
        // The id defaults to 0 when the extra is missing, and that value is still passed to the
        // store lookup.
        long id = launchIntent.getLongExtra("ServerListId", 0L);
        ServerStore store = new ServerStore(this);
        serverInfo = store.getServer(id);
        store.close();
        // Must be set before populateConnections, which reads connections to build the manual
        // rows.
        connections = serverInfo.getManualConnections();
        populateConnections();

        findViewById(R.id.btn_add_address).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request type 3 with position -1 and no address opens the details screen for a
                // new connection.
                openConnectionDetails(null, 3, -1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.addserver_menu, menu);
        // The save item from the shared menu resource is hidden on this screen.
        menu.findItem(R.id.item_save_server_edit).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every path ends by returning true, so even unrecognised items are reported as handled
        // and never reach the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.item_milestone)
        {
            ((MainApplication)getApplication()).openHelp();
        }
        else if (itemId == android.R.id.home)
        {
            // Leaving through the up arrow reports RESULT_CANCELED without writing anything
            // further.
            setResult(RESULT_CANCELED);
            ServerConnectionsActivity.this.finish();
        }
        else if (itemId == R.id.item_save_server_edit)
        {
            saveServerList();
        }
        return true;
    }
}
