/*
 * Adapter that keeps the full item list plus a visible subset, holding only items the current
 * server reports as visible and noting whether any were dropped. getItem, getPosition and getCount
 * are overridden to read the subset, so ItemsAdapter's row rendering sees only visible items.
 */
package app.ui

import android.content.Context
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.ux.ListDataItem
import com.siemens.siveillancevms.R

class FilteredItemsAdapter(context: Context, items: ArrayList<ListDataItem>) : ItemsAdapter(
    context, R.layout.list_item_regular, items
) {
    private val allItems: ArrayList<ListDataItem>
    private val visibleItems: ArrayList<ListDataItem>
    private var hasFilteredItems = false

    init {
        this.allItems = items
        // A separate copy, because clearing visibleItems must not empty allItems, the same list
        // handed to the base adapter.
        this.visibleItems = ArrayList<ListDataItem>(items)

        applyFilter()
    }

    override fun getItem(position: Int): ListDataItem? {
        return visibleItems.get(position)
    }

    override fun getPosition(item: ListDataItem?): Int {
        return visibleItems.indexOf(item)
    }

    fun applyFilter() {
        // With no current server, the early return leaves the previous subset and flag untouched;
        // right after construction that means all items shown and no hidden items.
        if (ConnectionManager.getCurrentServer() == null) return

        hasFilteredItems = false
        visibleItems.clear()

        for (item in allItems) {
            // Checks every item id, whatever its type. With 5 items of which 2 are not visible,
            // getCount gives 3 and hasHiddenItems gives true.
            val isFiltered = ConnectionManager.getCurrentServer().isCameraVisible(item.id)
            if (isFiltered) {
                visibleItems.add(item)
            } else {
                hasFilteredItems = true
            }
        }

        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return visibleItems.size
    }

    fun hasHiddenItems(): Boolean {
        return hasFilteredItems
    }
}
