/*
 * Contract for a list accepting scroll listeners, toggling scrolling, and reporting refresh state
 * and scroll position.
 */
package app.ui

import android.widget.AbsListView

interface ScrollableListView {
    fun addScrollListener(listener: AbsListView.OnScrollListener?)

    fun removeScrollListener(listener: AbsListView.OnScrollListener?)

    fun setScrollEnabled(enable: Boolean)

    fun isRefreshing(): Boolean

    fun isScrollEnabled(): Boolean

    val scrollPosition: Int
}
