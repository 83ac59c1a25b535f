package listeners

/**
 * Told the id of the bookmark flag tapped on the timeline.
 */
interface OnBookmarkClickListener {
    fun onBookmarkClick(id: String?)
}
