/*
 * Contract for reporting whether filtering is active and whether items are hidden.
 */
package app.ui

interface FilterState {
    fun hasHiddenItems(): Boolean
    fun isFiltering(): Boolean
}
