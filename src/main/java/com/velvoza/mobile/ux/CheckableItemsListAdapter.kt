/*
 * RecyclerView adapter for picking cameras, showing rows in the order deselect-all header,
 * selected cameras, select-all header, all cameras. Selection lives in two title-then-id ordered
 * sets: selectedItems holds every pick and visibleSelectedItems holds the picks that pass the
 * current filter. visibleAllItems is the filtered view of allItems. CameraFilter rebuilds both
 * visible collections from the full ones, and while a filter is active an empty section shows one
 * placeholder row. getItemAt maps positions to items, getItemViewType and onCreateViewHolder
 * choose among the three holders, and row clicks reach OnItemClickListener with the adapter
 * position.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.navigation.ScreenUtils
import com.siemens.siveillancevms.R
import java.util.Locale
import java.util.TreeSet

class CheckableItemsListAdapter(context: Context,
                                items: ArrayList<ListDataItemCamera>,
                                private val listener: OnItemClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    // data is passed into the constructor
    private val allItems: ArrayList<ListDataItemCamera>
    /**
     * Both sets order cameras by title, and cameras with equal titles by id, so each camera is its
     * own member.
     */
    private val selectedItems =
        TreeSet(Comparator<ListDataItemCamera> { i1: ListDataItemCamera, i2: ListDataItemCamera -> compareSelectedCameras(i1, i2)})
    /**
     * Starts as a copy of the constructor list and is replaced by filter results; allItems keeps
     * the caller's list itself.
     */
    private val visibleAllItems: ArrayList<ListDataItemCamera>
    private val visibleSelectedItems =
        TreeSet(Comparator<ListDataItemCamera> { i1: ListDataItemCamera, i2: ListDataItemCamera -> compareVisibleSelectedCameras(
            i1,
            i2
        )})

    private val cameraFilter = CameraFilter()
    /**
     * While true, each empty visible section still takes one row, holding a placeholder.
     */
    private var filterActive = false

    private val deselectAllHeader: ListDataItemHeader
    private val selectAllHeader: ListDataItemHeader
    private val emptySelectedItem: ListDataItemEmpty
    private val emptyAllItem: ListDataItemEmpty

    private var layoutInflater: LayoutInflater

    companion object {
        private fun compareSelectedCameras(
            item1: ListDataItemCamera, item2: ListDataItemCamera
        ): Int {
            // Ordering by title, then id, is also what decides set membership. Two camera objects
            // with the same title and id count as one member.
            return compareValuesBy(item1, item2, { it.title }, { it.id })
        }

        private fun compareVisibleSelectedCameras(
            item1: ListDataItemCamera, item2: ListDataItemCamera
        ): Int {
            return compareValuesBy(item1, item2, { it.title }, { it.id })
        }
    }

    override fun getItemCount(): Int {
        // The two 1s are the two header rows. For example, with 2 visible selected cameras, 3
        // visible cameras and no filter, the count is 2 + 1 + 1 + 3 = 7 rows.
        return getVisibleSelectedRowCount() + 1 + 1 + getVisibleAllRowCount()
    }

    fun getSelectAllPosition(): Int {
        // Example: with 2 visible selected rows, the select-all header sits at position 3.
        return 1 + getVisibleSelectedRowCount()
    }

    /**
     * Stable ids are turned on, so every row needs a distinct id. Headers and placeholders get
     * fixed negative ids. A selected-section row uses its camera's rank negated, so the same
     * camera in the all-cameras section keeps its positive rank.
     */
    override fun getItemId(position: Int): Long {
        val `object` = getItemAt(position)
        val item = `object` as? ListDataItemCamera
        var itemId = item?.rank ?: 0
        if (position == getDeselectAllPosition()) {
            itemId = -301
        } else if (position == getSelectAllPosition()) {
            itemId = -302
        } else if (position < getSelectAllPosition()) {
            // The counts differ only when the filter is active and no selected camera matches, so
            // this row is the placeholder.
            if (getVisibleSelectedItemCount() != getVisibleSelectedRowCount()) {
                itemId = -303
            } else {
                itemId = -itemId
            }
        } else if (getVisibleAllItemCount() != getVisibleAllRowCount()) {
            itemId = -304
        }
        return itemId.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return when (getItemAt(position)) {
            is ListDataItemHeader -> 0 // header
            is ListDataItemEmpty -> 2 // empty
            else -> 1 // checkable with title = single-line
        }
    }

    fun getDeselectAllPosition(): Int {
        return 0
    }

    // rows: deselect-all header, selected cameras, select-all header, all cameras
    fun getItemAt(position: Int): ListDataItem? {
        // Out-of-range positions give null, and onBindViewHolder then skips binding.
        if (position < 0 || position >= itemCount) {
            return null
        }
        val item: ListDataItem?
        if (position == getDeselectAllPosition()) {
            item = deselectAllHeader
        } else if (position == getSelectAllPosition()) {
            item = selectAllHeader
        } else if (position < getSelectAllPosition()) {
            // Example: filter active and no selected match gives 0 items but 1 row, so position 1
            // is emptySelectedItem.
            if (getVisibleSelectedItemCount() != getVisibleSelectedRowCount()) {
                item = emptySelectedItem
            } else {
                // elementAt walks the TreeSet in order, so each lookup costs time linear in the
                // position.
                item = visibleSelectedItems.elementAt(
                    position - getDeselectAllPosition() - 1)
            }
        } else {
            if (getVisibleAllItemCount() != getVisibleAllRowCount()) {
                item = emptyAllItem
            } else {
                // Positions after the select-all header index into visibleAllItems starting at 0.
                item = visibleAllItems[position - getSelectAllPosition() - 1]
            }
        }
        return item
    }

    fun deselectCamera(item: ListDataItemCamera) {
        item.selected = false
        // Removal locates the camera by title and id through the comparator, not by object
        // identity.
        selectedItems.remove(item)
        visibleSelectedItems.remove(item)
    }

    fun selectCamera(item: ListDataItemCamera) {
        item.selected = true
        selectedItems.add(item)
        visibleSelectedItems.add(item)
    }

    fun toggleCamera(item: ListDataItemCamera) {
        // Membership is decided by the comparator, not by the selected flag.
        if (selectedItems.contains(item)) {
            deselectCamera(item)
        } else {
            selectCamera(item)
        }
    }

    /**
     * Only cameras that pass the current filter are deselected. Hidden selections stay in
     * selectedItems.
     */
    fun deselectAll() {
        for (item in visibleSelectedItems) {
            item.selected = false
            selectedItems.remove(item)
        }
        visibleSelectedItems.clear()
    }

    /**
     * Only filtered-in cameras are added. The sets ignore any camera already present under the
     * same title and id.
     */
    fun selectAll() {
        for (item in visibleAllItems) {
            item.selected = true
        }
        selectedItems.addAll(visibleAllItems)
        visibleSelectedItems.addAll(visibleAllItems)
    }

    /**
     * Collects each selected camera's id, in title order.
     */
    fun getSelectedCameraIds(): List<String?> {
        // Ids come out in the title-then-id order of selectedItems.
        val cameraIds: MutableList<String?> = ArrayList<String?>(selectedItems.size)
        for (item in selectedItems) {
            cameraIds.add(item.id)
        }
        return cameraIds
    }

    val selectedCount: Int
        get() = selectedItems.size

    /**
     * The visible flag shows or hides the header's action button when the row is bound.
     */
    fun setSelectAllHeader(text: String, visible: Boolean) {
        selectAllHeader.headerText = text
        selectAllHeader.visible = visible
    }

    fun setDeselectAllHeader(text: String, visible: Boolean) {
        deselectAllHeader.headerText = text
        deselectAllHeader.visible = visible
    }

    fun getVisibleAllItemCount(): Int {
        return visibleAllItems.size
    }

    private fun getVisibleAllRowCount(): Int {
        // With the filter off, an empty list takes no rows.
        return if (filterActive) visibleAllItems.size.coerceAtLeast(1)
        else visibleAllItems.size
    }

    val unselectedItems: Int
        get() = visibleAllItems.count { item -> !item.selected }

    fun getVisibleSelectedItemCount(): Int {
        return visibleSelectedItems.size
    }

    private fun getVisibleSelectedRowCount(): Int {
        return if (filterActive) visibleSelectedItems.size.coerceAtLeast(1)
        else visibleSelectedItems.size
    }

    override fun getFilter(): Filter {
        return cameraFilter
    }

    /**
     * Each branch needs both the matching holder type and the matching item type, so a mismatch
     * leaves the row unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val `object` = getItemAt(position) ?: return
        if (holder is CheckableViewHolder && `object` is ListDataItemCamera) {
            val item = `object`
            holder.getTitleView().setText(item.title)
            holder.getCheckBox().setContentDescription(item.title)
            holder.getCheckBox().setChecked(item.selected)
            // The view id tells the two sections apart: listItemSection1 for selected rows,
            // listItemSection2 for the all-cameras rows.
            holder.itemView.setId(
                if (position < getSelectAllPosition()) R.id.listItemSection1 else R.id.listItemSection2
            )
        }
        if (holder is HeaderViewHolder && `object` is ListDataItemHeader) {
            val item = `object`
            holder.getTitleView().setText(item.headerText)
            holder.getActionButton().setText(item.buttonText)
            holder.getActionButton().setVisibility(
                if (item.visible) View.VISIBLE else View.GONE)
        }
        if (holder is EmptyViewHolder && `object` is ListDataItemEmpty) {
            val item = `object`
            holder.getTitleView().setText(item.title)
        }
    }

    /**
     * View types follow getItemViewType: 0 is a header, 2 is a placeholder, and any other value is
     * a checkable camera row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        when (viewType) {
            0 -> {
                view = layoutInflater.inflate(R.layout.list_item_title_and_button, parent, false)
                return HeaderViewHolder(view, listener)
            }

            2 -> {
                view = layoutInflater.inflate(R.layout.list_item_empty, parent, false)
                return EmptyViewHolder(view)
            }

            else -> {
                view = layoutInflater.inflate(R.layout.list_item_single_line_checkable, parent, false)
                return CheckableViewHolder(view, listener)
            }
        }
    }

    // stores and recycles views as they are scrolled off screen
    class CheckableViewHolder internal constructor(
        itemView: View,
        private val listener: OnItemClickListener
    ) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView
        private val checkBox: CheckBox
        private val rowLayout: RelativeLayout

        /**
         * Passes the adapter position, not the item, so the listener has to resolve it with
         * getItemAt.
         */
        private val clickListener: View.OnClickListener =
            View.OnClickListener { view ->
                listener.onItemClick(
                    view,
                    getAdapterPosition()
                )
            }

        init {
            titleView = itemView.findViewById<TextView>(R.id.title)
            checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
            rowLayout = itemView.findViewById<RelativeLayout>(R.id.listItemRegular)

            if (ScreenUtils.isLargeScreen(itemView.context)) {
                rowLayout.setBackground(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.list_bg_selector_no_divider_tablet
                    )
                )
            }
            itemView.setOnClickListener(this.clickListener)
        }

        fun getTitleView(): TextView {
            return titleView
        }

        fun getCheckBox(): CheckBox {
            return checkBox
        }
    }

    // stores and recycles views as they are scrolled off screen
    internal class HeaderViewHolder(itemView: View, listener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView) {
        private val headerLayout: RelativeLayout
        private val titleView: TextView
        private val actionButton: Button

        private val clickListener: View.OnClickListener =
            View.OnClickListener { view -> listener.onItemClick(view, getAdapterPosition()) }

        init {
            headerLayout = itemView.findViewById<RelativeLayout>(R.id.listItemHeader)
            titleView = itemView.findViewById<TextView>(R.id.title)
            actionButton = itemView.findViewById<Button>(R.id.action)

            if (ScreenUtils.isLargeScreen(itemView.context)) {
                headerLayout.setBackground(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.list_bg_top_divider_tablet
                    )
                )
            }
            // Both the title and the action button report clicks with the header's position.
            titleView.setOnClickListener(this.clickListener)
            actionButton.setOnClickListener(this.clickListener)
        }

        fun getTitleView(): TextView {
            return titleView
        }

        fun getActionButton(): Button {
            return actionButton
        }
    }

    // stores and recycles views as they are scrolled off screen
    internal class EmptyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val emptyLayout: RelativeLayout
        private val titleView: TextView

        init {
            emptyLayout = itemView.findViewById<RelativeLayout>(R.id.listItemEmpty)
            titleView = itemView.findViewById<TextView>(R.id.title)

            if (ScreenUtils.isLargeScreen(itemView.context)) {
                emptyLayout.setBackground(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.list_bg_top_divider_tablet
                    )
                )
            }
        }

        fun getTitleView(): TextView {
            return titleView
        }
    }

    /**
     * rank is used as the row's stable id. selected drives the checkbox.
     */
    class ListDataItemCamera(title: String, id: String, val rank: Int) :
        ListDataItem(ListDataItem.ItemType.CAMERA, title, id) {
        var selected: Boolean = false
    }

    /**
     * The constructor sets the button text. The header text starts empty until setSelectAllHeader
     * or setDeselectAllHeader changes it.
     */
    class ListDataItemHeader(val buttonText: String) :
        ListDataItem(ListDataItem.ItemType.TITLE) {
        var headerText: String = ""
        var visible: Boolean = true

    }

    class ListDataItemEmpty(title: String) :
        ListDataItem(ListDataItem.ItemType.TITLE, title)

    // notified when a row or a header view is clicked
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    init {
        layoutInflater = LayoutInflater.from(context)
        this.allItems = items
        this.visibleAllItems = ArrayList<ListDataItemCamera>(items)

        // With stable ids on, getItemId has to give each row a distinct id.
        this.setHasStableIds(true)

        // The deselect-all header's button text is its constructor argument; the header text is
        // set separately.
        deselectAllHeader = ListDataItemHeader(
            context.getString(R.string.bookmark_filters_cameras_add_deselect_all)
        )
        selectAllHeader = ListDataItemHeader(
            context.getString(R.string.bookmark_filters_cameras_add_select_all)
        )

        emptySelectedItem = ListDataItemEmpty(
            context.getString(R.string.bookmark_filters_cameras_add_empty_text)
        )
        emptyAllItem = ListDataItemEmpty(
            context.getString(R.string.bookmark_filters_cameras_add_empty_text)
        )
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread. Results therefore reach the adapter's collections only through publishResults.
     */
    private inner class CameraFilter : Filter() {
        private val locale = Locale.getDefault()
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            val cFilterResults = results as CameraFilterResults
            // A blank constraint restores the full lists and turns off placeholder rows.
            if (constraint.isBlank()) {
                visibleSelectedItems.clear()
                visibleSelectedItems.addAll(selectedItems)

                visibleAllItems.clear()
                visibleAllItems.addAll(allItems)

                filterActive = false
            } else {
                // The filtered selected cameras travel in the custom results, and the filtered
                // full list travels in values.
                val filteredSelected: ArrayList<ListDataItemCamera> = cFilterResults.getCameras()
                visibleSelectedItems.clear()
                visibleSelectedItems.addAll(filteredSelected)

                @Suppress("UNCHECKED_CAST")
                val filteredAll = results.values as ArrayList<ListDataItemCamera>
                visibleAllItems.clear()
                visibleAllItems.addAll(filteredAll)

                filterActive = true
            }
        }

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = CameraFilterResults()
            if (constraint.isBlank()) {
                filterResults.setCameras(ArrayList(selectedItems))
                filterResults.setSize(selectedItems.size)

                filterResults.values = ArrayList(allItems)
                filterResults.count = allItems.size
            } else {
                // Matching ignores case under the default locale and looks for a substring of the
                // title. For example, "cam" matches "Lobby Camera".
                val filter = constraint.toString().lowercase(locale)

                val filteredCameras = filterCameras(selectedItems, filter)
                filterResults.setCameras(filteredCameras)
                filterResults.setSize(filteredCameras.size)

                val all = filterCameras(allItems, filter)
                filterResults.values = all
                filterResults.count = all.size
            }
            return filterResults
        }

        private fun filterCameras(
            cameras: MutableCollection<ListDataItemCamera>,
            filter: String
        ): ArrayList<ListDataItemCamera> {
            // Iterates over a snapshot copy, not the live collection.
            val items = ArrayList<ListDataItemCamera?>(cameras)
            val size = items.size
            val filtered = ArrayList<ListDataItemCamera>()
            for (i in 0..<size) {
                val item = items[i]!!
                val text = item.title.lowercase(locale)
                if (text.contains(filter)) {
                    filtered.add(item)
                }
            }
            return filtered
        }

        /**
         * Lets one results object carry the filtered selection next to the standard values and
         * count.
         */
        private inner class CameraFilterResults : FilterResults() {
            private var cameras = ArrayList<ListDataItemCamera>()
            private var size = 0

            fun getCameras(): ArrayList<ListDataItemCamera> {
                return cameras
            }

            fun setSize(size: Int) {
                this.size = size
            }

            fun setCameras(cameras: ArrayList<ListDataItemCamera>) {
                this.cameras = cameras
            }
        }
    }
}
