/*
 * Binds each row of a server cursor into a list item that shows the server's connection state
 * through its background, icon, text and buttons. newView inflates a row and caches its child
 * views in a holder. bindView reads the row id, asks ConnectionManager whether that server is
 * connected or connecting, builds a ServerInfo from the cursor through the store, then runs the
 * binders for background, title, icon, menu, hide and favorite. Background choice reads
 * serverCount, cached by getCount, and hasDefaultServer, set when a demo row is bound. Menu and
 * favorite taps go to the optional listeners, and releaseResources closes the store.
 */
package com.velvoza.mobile.ux

import alarmfilter.ServerStore
import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cursoradapter.widget.CursorAdapter
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ServerInfo
import com.siemens.siveillancevms.R

/**
 * The context must be an Activity whose application is a MainApplication, because the init block
 * casts it that way.
 */
class ServersListAdapter(
        private val context: Context,
        cursor: Cursor,
        private val menuListener: ServerMenuListener?,
        private val favoriteListener: FavoriteClickListener?
) : CursorAdapter(context, cursor, true) {
    private val inflater: LayoutInflater
    private val serverMapper: ServerStore
    private val mainApplication: MainApplication
    /**
     * Row count cached on each getCount call; setRowBackground and bindHideButton read it while
     * binding.
     */
    private var serverCount = 0
    /**
     * Becomes true once a demo server row is bound; setRowBackground uses it to decide which
     * position is the first regular row.
     */
    private var hasDefaultServer = false
    /**
     * Captured from the first description view bound, so later italic or normal styling always
     * starts from the layout's own font instead of stacking on a previous style.
     */
    private var defaultTypeface: Typeface? = null

    /**
     * A connected server is disconnected by id, while a connecting one cancels all pending
     * connections, not just this server's; an idle server is left alone.
     */
    private fun connectOrDisconnect(serverId: Long, isConnected: Boolean, isConnecting: Boolean) {
        if (isConnected) {
            ConnectionManager.disconnectServer(serverId)
        } else if (isConnecting) {
            ConnectionManager.cancelConnections()
        }
    }

    /**
     * Picks one of four shapes, each in a connected, connecting or idle variant. A lone row, or a
     * demo row, is fully rounded. Otherwise the first regular row rounds its top, the last rounds
     * its bottom, and middle rows are plain rectangles. Example: with a demo row and serverCount
     * 4, position 0 is fully rounded, 1 rounds its top, 2 is a rectangle, and 3 (isLast) rounds
     * its bottom.
     */
    private fun setRowBackground(view: View, cursor: Cursor, isConnected: Boolean, isConnecting: Boolean, server: ServerInfo) {
        if (server.isDemoServer || !hasDefaultServer && serverCount == 1 || hasDefaultServer && serverCount == 2) {
            if (isConnected) {
                view.setBackgroundResource(R.drawable.server_list_bg_round_no_divider_connected)
            } else if (isConnecting) {
                view.setBackgroundResource(R.drawable.server_list_bg_round_no_divider_connecting)
            } else {
                view.setBackgroundResource(R.drawable.server_list_bg_selector_round_no_divider)
            }
        } else if (cursor.position == if (hasDefaultServer) 1 else 0) {
            if (isConnected) {
                view.setBackgroundResource(R.drawable.server_list_bg_round_top_with_divider_connected)
            } else if (isConnecting) {
                view.setBackgroundResource(R.drawable.server_list_bg_round_top_with_divider_connecting)
            } else {
                view.setBackgroundResource(R.drawable.server_list_bg_selector_round_top_with_divider)
            }
        } else if (cursor.isLast) {
            if (isConnected) {
                view.setBackgroundResource(R.drawable.server_list_bg_round_bottom_no_divider_connected)
            } else if (isConnecting) {
                view.setBackgroundResource(R.drawable.server_list_bg_round_bottom_no_divider_connecting)
            } else {
                view.setBackgroundResource(R.drawable.server_list_bg_selector_round_bottom_no_divider)
            }
        } else {
            if (isConnected) {
                view.setBackgroundResource(R.drawable.server_list_bg_rect_with_divider_connected)
            } else if (isConnecting) {
                view.setBackgroundResource(R.drawable.server_list_bg_rect_with_divider_connecting)
            } else {
                view.setBackgroundResource(R.drawable.server_list_bg_selector_rect_with_divider)
            }
        }
    }

    /**
     * Rows are recycled, so every branch resets both views' visibility and, where shown, the
     * typeface. Connected rows show only the tag text; connecting rows show an italic placeholder;
     * idle rows show the server description.
     */
    private fun bindTitleState(description: TextView, descriptionTag: TextView, isConnected: Boolean,
                               isConnecting: Boolean, server: ServerInfo) {
        if (defaultTypeface == null) {
            defaultTypeface = description.typeface
        }
        if (isConnected) {
            toggleTextViews(true, description, descriptionTag)
            descriptionTag.setText(R.string.srv_connected)
        } else if (isConnecting) {
            toggleTextViews(false, description, descriptionTag)
            description.setTypeface(defaultTypeface, Typeface.ITALIC)
            description.setText(R.string.serverDescriptionConnecting)
        } else {
            toggleTextViews(false, description, descriptionTag)
            description.setTypeface(defaultTypeface, Typeface.NORMAL)
            description.text = server.description
        }
    }

    /**
     * Exactly one of the two views stays visible; the other is GONE so it takes no space.
     */
    private fun toggleTextViews(showTagView: Boolean, description: TextView, descriptionTag: TextView) {
        if (showTagView) {
            descriptionTag.visibility = View.VISIBLE
            description.visibility = View.GONE
        } else {
            description.visibility = View.VISIBLE
            descriptionTag.visibility = View.GONE
        }
    }

    /**
     * While connecting, the spinner replaces the icon. Otherwise the demo logo takes precedence
     * over the secure icon, and secure and plain icons each have a connected variant.
     */
    private fun bindServerIcon(view: ImageView, bar: ProgressBar, isConnecting: Boolean, isConnected: Boolean, server: ServerInfo) {
        if (isConnecting) {
            view.visibility = View.GONE
            bar.visibility = View.VISIBLE
        } else {
            view.visibility = View.VISIBLE
            bar.visibility = View.GONE
            when {
                server.isDemoServer -> {
                    view.setImageResource(R.drawable.ic_logo_small)
                }
                server.isSecure -> {
                    if (isConnected) {
                        view.setImageResource(R.drawable.ic_server_secure_connected)
                    } else {
                        view.setImageResource(R.drawable.ic_server_secure)
                    }
                }
                else -> {
                    if (isConnected) {
                        view.setImageResource(R.drawable.ic_server_connected)
                    } else {
                        view.setImageResource(R.drawable.ic_server)
                    }
                }
            }
        }
    }

    /**
     * Demo rows have no star. The click listener is reset on every bind so it captures the server
     * now shown in this recycled row; with no listener a tap does nothing.
     */
    private fun bindFavoriteButton(view: ImageView, server: ServerInfo) {
        if (server.isDemoServer) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            if (server.isFavorite) {
                view.setImageResource(R.drawable.ic_star_full)
            } else {
                view.setImageResource(R.drawable.ic_star)
            }

            view.setOnClickListener { favoriteListener?.onFavoriteClicked(server) }
        }
    }

    /**
     * Shown only on the demo row, and only when the list has more than one row. A tap marks the
     * demo hidden on the application, refreshes the list if the host is a ServerListActivity, then
     * disconnects or cancels as connectOrDisconnect decides.
     */
    private fun bindHideButton(view: TextView, isConnected: Boolean, isConnecting: Boolean, server: ServerInfo) {
        if (server.isDemoServer && serverCount > 1) {
            view.visibility = View.VISIBLE
            view.setOnClickListener {
                mainApplication.isDemoServerHidden = true
                (context as? ServerListActivity)?.refreshServerList()
                connectOrDisconnect(server.id, isConnected, isConnecting)
            }
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * The button shows its pressed icon while the popup is open and gets its normal icon back on
     * dismiss. The menu resource is chosen at tap time from the current connection state, not the
     * state at bind time.
     */
    private fun bindMenuButton(button: ImageButton, server: ServerInfo) {
        if (server.isDemoServer) {
            button.visibility = View.GONE
        } else {
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                button.setImageDrawable(context.getDrawable(R.drawable.ic_menu_more_pressed))
                val popup = PopupMenu(context, it)
                if (ConnectionManager.isConnected(server.id)) {
                    popup.inflate(R.menu.connected_server_list_item_menu)
                } else {
                    popup.inflate(R.menu.server_list_item_menu)
                }
                popup.show()
                popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                    menuListener?.onMenuItemSelected(item, server)
                    // Returning true marks the item as handled, even when no menu listener is set.
                    true
                })
                popup.setOnDismissListener {
                    button.setImageDrawable(context.getDrawable(R.drawable.icon_menu_more_bg))
                }
            }
        }
    }

    /**
     * Views without a ServerViewHolder tag are left unchanged.
     */
    override fun bindView(view: View?, context: Context, cursor: Cursor) {
        if (view != null) {
            if (view.tag is ServerViewHolder) {
                // Column 0 is read as the server id used for the connection-state lookups.
                val id = cursor.getLong(0)
                val isConnected = ConnectionManager.isConnected(id)
                val isConnecting = ConnectionManager.isConnecting(id)
                val server = serverMapper.cursorToServer(cursor)
                val holder = view.tag as ServerViewHolder
                holder.titleView.text = server.name
                // Set before setRowBackground runs, so this row and every row bound after it use
                // the shifted first-row position.
                if (server.isDemoServer) {
                    hasDefaultServer = true
                    holder.bottomEmptyView.visibility = View.VISIBLE
                } else {
                    holder.bottomEmptyView.visibility = View.GONE
                }


                setRowBackground(holder.itemContainer, cursor, isConnected, isConnecting, server)
                bindTitleState(holder.descriptionView, holder.descriptionTagView, isConnected, isConnecting, server)
                bindServerIcon(holder.serverIconView, holder.progressBar, isConnecting, isConnected, server)
                bindMenuButton(holder.menuButton, server)
                bindHideButton(holder.hideButton, isConnected, isConnecting, server)
                bindFavoriteButton(holder.defaultIconView, server)
            }
        }
    }

    /**
     * The view is inflated against the parent for layout params but not attached; the holder in
     * its tag spares bindView repeated view lookups.
     */
    override fun newView(context: Context, cursor: Cursor, viewGroup: ViewGroup): View? {
        val view = inflater.inflate(R.layout.server_list_item, viewGroup, false)
        view.tag = ServerViewHolder(view)
        return view
    }

    /**
     * With no cursor this returns 0 and leaves serverCount unchanged.
     */
    override fun getCount(): Int {
        if (cursor == null) {
            return 0
        }
        serverCount = super.getCount()
        return serverCount
    }

    /**
     * Call only once the adapter stops binding rows, since bindView reads rows through this same
     * store.
     */
    fun releaseResources() {
        serverMapper.close()
    }

    /**
     * CursorAdapter takes item ids from the cursor's _id column, so an id stays with its server
     * across requeries.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Holds each row's child views, looked up once when the row is inflated.
     */
    private class ServerViewHolder internal constructor(view: View) {
        val titleView: TextView
        val descriptionView: TextView
        val progressBar: ProgressBar
        val serverIconView: ImageView
        val menuButton: ImageButton
        val defaultIconView: ImageView
        val bottomEmptyView: View
        val itemContainer: View
        val hideButton: TextView
        val descriptionTagView: TextView

        init {
            itemContainer = view.findViewById(R.id.itemContainer)
            titleView = view.findViewById<View>(R.id.title) as TextView
            descriptionView = view.findViewById<View>(R.id.description) as TextView
            descriptionTagView = view.findViewById<View>(R.id.description_tag) as TextView
            serverIconView = view.findViewById<View>(R.id.serverIcon) as ImageView
            progressBar = view.findViewById<View>(R.id.progressBarLoading) as ProgressBar
            defaultIconView = view.findViewById<View>(R.id.imageDefaultServer) as ImageView
            menuButton = view.findViewById<View>(R.id.menu_button) as ImageButton
            hideButton = view.findViewById<View>(R.id.tvHideBtn) as TextView
            bottomEmptyView = view.findViewById(R.id.bottomEmptyView)
            // A null listener still makes the spacer clickable, so taps on it are consumed instead
            // of reaching the row.
            bottomEmptyView.setOnClickListener(null)
        }
    }

    /**
     * Receives the chosen popup item together with the server whose row opened the menu.
     */
    interface ServerMenuListener {
        fun onMenuItemSelected(item: MenuItem, server: ServerInfo)
    }

    /**
     * Receives the server whose star was tapped; toggling the favorite is left to the listener.
     */
    interface FavoriteClickListener {
        fun onFavoriteClicked(server: ServerInfo)
    }

    /**
     * The cast throws if the context is not an Activity or its application is not a
     * MainApplication.
     */
    init {
        inflater = LayoutInflater.from(context)
        serverMapper = ServerStore(context)
        mainApplication = (context as Activity).application as MainApplication
    }
}
