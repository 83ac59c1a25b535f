/*
 * Fans out list scroll callbacks to every registered listener, so one AbsListView scroll slot can
 * serve several observers. A HashSet holds the listeners, so adding one twice registers it once,
 * and dispatch order is unspecified.
 */
package app.ui

import android.widget.AbsListView

class CompositeScrollListener : AbsListView.OnScrollListener {
    private val listeners = HashSet<AbsListView.OnScrollListener>()

    fun addOnScrollListener(onScrollListener: AbsListView.OnScrollListener) {
        listeners.add(onScrollListener)
    }

    fun removeOnScrollListener(onScrollListener: AbsListView.OnScrollListener) {
        listeners.remove(onScrollListener)
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Adding or removing listeners from inside a callback would change the set during
        // iteration.
        listeners.forEach { it.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount) }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        listeners.forEach { it.onScrollStateChanged(view, scrollState) }
    }
}
