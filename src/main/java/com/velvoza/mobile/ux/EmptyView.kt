/*
 * A placeholder panel inside a NestedScrollView for the empty-list cases listed in State.
 * Construction inflates empty_view_layout into the view and binds its children. Each assignment to
 * state then rewrites the title, description and action texts from string resources and toggles
 * the inner layout. UNKNOWN hides the layout and blanks its texts. actionListener goes straight to
 * the action button, so the caller decides what a click does in each state.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.siemens.siveillancevms.R

class EmptyView @JvmOverloads constructor(
    context : Context,
    attrs: AttributeSet
) : NestedScrollView(context, attrs) {
    enum class State {
        UNKNOWN,
        NO_ITEMS_ON_SERVER,
        NO_CAMERAS_ON_SERVER,
        ALL_ITEMS_HIDDEN,
        NO_ITEMS_IN_FOLDER,
        NO_SEARCH_RESULTS
    }

    private lateinit var layout      : ViewGroup
    private lateinit var icon        : ImageView
    private lateinit var title       : TextView
    private lateinit var description : TextView
    private lateinit var action      : Button

    /**
     * The initializer writes the backing field without calling the setter, so applyState does not
     * run at construction and the layout keeps its inflated visibility until state is first
     * assigned.
     */
    var state = EmptyView.State.UNKNOWN
        set(value) {
            field = value
            applyState()
        }

    /**
     * The null initializer also bypasses the setter, so action is not touched before bindViews.
     * Assigning null later removes the button's click handler.
     */
    var actionListener: View.OnClickListener? = null
        set(value) {
            field = value
            action.setOnClickListener(value)
        }

    init {
        bindViews()
    }

    private fun bindViews() {
        // With this as root, the inflated layout becomes the scroll view's child, and
        // NestedScrollView accepts only one direct child, so this must run only once.
        val inflatedView = View.inflate(context, R.layout.empty_view_layout, this)
        layout      = inflatedView.findViewById (R.id.empty_view_layout)
        icon        = inflatedView.findViewById (R.id.empty_view_icon)
        title       = inflatedView.findViewById (R.id.empty_view_title)
        description = inflatedView.findViewById (R.id.empty_view_description)
        action      = inflatedView.findViewById (R.id.empty_view_action)
    }

    private fun applyState() {
        // Only ALL_ITEMS_HIDDEN and NO_ITEMS_IN_FOLDER give the action a label; the other states
        // set empty text, and the button's visibility is not changed here.
        when(state) {
            State.UNKNOWN -> {
                layout.visibility = GONE
                title.text        = ""
                description.text  = ""
                action.text       = ""
            }
            State.NO_ITEMS_ON_SERVER -> {
                layout.visibility = VISIBLE
                title.text        = resources.getString(R.string.empty_state_title_nothing_to_see)
                description.text  = resources.getString(R.string.empty_state_desc_no_items_on_server)
                action.text       = ""
            }
            State.NO_CAMERAS_ON_SERVER -> {
                layout.visibility = VISIBLE
                title.text        = resources.getString(R.string.empty_state_title_nothing_to_see)
                description.text  = resources.getString(R.string.empty_state_desc_no_cameras_on_server)
                action.text       = ""
            }
            State.ALL_ITEMS_HIDDEN -> {
                layout.visibility = VISIBLE
                title.text        = resources.getString(R.string.empty_state_title_nothing_to_see)
                description.text  = resources.getString(R.string.empty_state_desc_all_items_hidden)
                action.text       = resources.getString(R.string.empty_state_action_open_filters)
            }
            State.NO_ITEMS_IN_FOLDER -> {
                layout.visibility = VISIBLE
                title.text        = resources.getString(R.string.empty_state_title_nothing_to_see)
                description.text  = resources.getString(R.string.empty_state_desc_no_items_in_folder)
                action.text       = resources.getString(R.string.empty_state_action_go_back)
            }
            State.NO_SEARCH_RESULTS -> {
                layout.visibility = VISIBLE
                // This is the only state that uses a title other than
                // empty_state_title_nothing_to_see.
                title.text        = resources.getString(R.string.empty_state_title_no_results_found)
                description.text  = resources.getString(R.string.empty_state_desc_no_search_results)
                action.text       = ""
            }
        }
    }
}
