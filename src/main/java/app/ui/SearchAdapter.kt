package app.ui

import android.content.Context
import android.widget.Filter
import com.velvoza.mobile.ux.ListDataItem
import com.siemens.siveillancevms.R
import logging.Logger
import java.util.Locale

/**
 * Adapter class is responsible of showing the search results in the ListView.
 * Each item from the ListView is binded by this class.
 * Extends [ItemsAdapter] and provides a custom [Filter] that searches views, folders and cameras.
 */

class SearchAdapter
/**
 * Constructs a new SearchAdapter
 *
 * @param context  The current context;
 * @param searchContext The views, cameras and folders to search in
 */
constructor(
    context: Context,
    searchContext: SearchContext,
) : ItemsAdapter(context, R.layout.list_item_regular, ArrayList()) {

    // Keywords match only as whole space-separated tokens of the lowercased search text.
    private val keyPtz = "ptz"
    private val keyAudio = "audio"
    private val keyPtt = "ptt"
    private val titleRecent = context.getString(R.string.title_recent_searches)
    private val titleViews = context.getString(R.string.title_views)
    private val titleFolders = context.getString(R.string.title_folders)
    private val titleCameras = context.getString(R.string.view_title_cameras)

    private val filter = SearchFilter()
    private val tag = SearchAdapter::class.java.getName()

    private val views = searchContext.views
    private val cameras = searchContext.cameras
    private val folders = searchContext.folders
    private val camerasPtz = searchContext.camerasPtz
    private val camerasAudio = searchContext.camerasAudio
    private val camerasPtt = searchContext.camerasPtt

    // Shown in place of search results whenever the search text is blank.
    private var history: List<ListDataItem> = ArrayList()

    // Holds section title rows as well as items, so getCount and getItem positions include the
    // title rows.
    private var visibleItems = ArrayList<ListDataItem>()

    override fun getCount(): Int {
        return visibleItems.size
    }

    override fun getFilter(): Filter {
        return filter
    }

    /**
     * Returns first item displayed in search list view
     *
     * @return first item if exists, otherwise null
     */
    fun getFirstItem(): ListDataItem? {
        // Skips title rows, so this returns null when the list is empty or holds only titles.
        val itemsCount = this.count
        for (i in 0 until itemsCount) {
            if (visibleItems[i].type != ListDataItem.ItemType.TITLE)
                return visibleItems[i]
        }
        return null
    }

    override fun getItem(position: Int): ListDataItem {
        return visibleItems[position]
    }

    fun setHistory(updatedHistory: List<ListDataItem>) {
        this.history = updatedHistory
    }

    private inner class SearchFilter : Filter() {
        /**
         * Taken once, when the filter is created. Titles and the search text are lowercased with
         * this same locale, so they compare consistently.
         */
        private val locale = Locale.getDefault()

        /** Checks if filter is applied on [ListDataItem] by checking it if it's ptz, audio or ptt camera.
         * @param fKey string key to check for ptz, audio or ptt
         * @param listDataItem item to check filter on
         * @return boolean
         */
        private fun matchesFilter(
            fKey: String,
            listDataItem: ListDataItem,
        ): Boolean {
            when (fKey) {
                keyPtz -> return camerasPtz.contains(listDataItem.id)
                keyAudio -> return camerasAudio.contains(listDataItem.id)
                keyPtt -> return camerasPtt.contains(listDataItem.id)
            }
            return false
        }

        /**
         * Perform filtering on cameras list.
         *
         * @param key search text, may contain the keywords ptz, audio or ptt
         * @return filtered camera's list
         */
        private fun filterCameras(key: String): ArrayList<ListDataItem> {
            // Filtering runs on a worker thread, so it walks a copy of the camera list made at the
            // start.
            val mCameras = ArrayList(cameras)
            val cameraSourcesCount = mCameras.size
            val filteredCameras = ArrayList<ListDataItem>()

            // For "lobby ptz audio", keywords becomes ["lobby"], ptz and audio are true, and
            // keywordsSum is "lobby". remove drops only the first occurrence, so with "ptz ptz"
            // one "ptz" stays in the text to match.
            val keywords = key.split(" ").toMutableList()
            val ptz = keywords.remove(keyPtz)
            val audio = keywords.remove(keyAudio)
            val ptt = keywords.remove(keyPtt)
            val keywordsSum = keywords.joinToString(separator = " ")

            // Used only for logging. Matching uses the three flags.
            var keywordsFound = 0
            arrayOf(ptz, audio, ptt).forEach {
                if (it)
                    keywordsFound++
            }
            Logger.log(tag, "keywordsFound: $keywordsFound")
            for (filter_position in 0 until cameraSourcesCount) {
                val listDataItem = mCameras[filter_position]
                // When the text holds only keywords, keywordsSum is empty and contains("") is true
                // for every title. Only the capability sets then decide which cameras match.
                val cameraTitle = listDataItem.title.lowercase(locale)

                // Every keyword given must match the camera
                if (cameraTitle.contains(keywordsSum) &&
                    (!ptz || matchesFilter(keyPtz, listDataItem)) &&
                    (!audio || matchesFilter(keyAudio, listDataItem)) &&
                    (!ptt || matchesFilter(keyPtt, listDataItem))
                ) {
                    filteredCameras.add(listDataItem)
                }
            }
            return filteredCameras
        }

        /**
         * Performs filtering on folders list.
         *
         * @param key key to check for folder
         * @return filtered folders list
         */
        private fun filterFolders(key: String): ArrayList<ListDataItem> {
            val mFolders = ArrayList(folders)
            val foldersCount = mFolders.size
            val filteredFolders = ArrayList<ListDataItem>()

            folders@ for (i in 0 until foldersCount) {
                val folder = mFolders[i]

                // This is a plain substring test against the whole search text, including any ptz,
                // audio or ptt words. "lobby ptz" therefore does not match a folder titled
                // "Lobby".
                if (folder.title.lowercase(locale).contains(key)) {
                    filteredFolders.add(folder)
                    continue@folders
                }
            }
            return filteredFolders
        }

        /**
         * Performs filtering on views list.
         *
         * @param key key to check for view
         * @return filtered views list
         */
        private fun filterViews(key: String): ArrayList<ListDataItem> {
            val mViews = ArrayList(views)
            val viewSourcesCount = mViews.size
            val filteredViews = ArrayList<ListDataItem>()

            views@ for (i in 0 until viewSourcesCount) {
                val view = mViews[i]

                // The same whole-text substring test as for folders.
                if (view.title.lowercase(locale).contains(key)) {
                    filteredViews.add(view)
                    continue@views
                }
            }
            return filteredViews
        }

        /**
         * Method is called from a worker thread when filter is applied. Contains
         * filtering logic.
         *
         * @param constraint filter key
         * @return filter results
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // The base values and count carry views, or history when the text is blank. Folders
            // and cameras ride in the extra fields.
            val results = SearchResults()

            // Empty or whitespace-only text shows history instead of searching.
            if (constraint.isBlank()) {
                results.values = history
                results.count = history.size
            } else {
                val key = constraint.toString().lowercase(locale)

                val filteredFolderList = filterFolders(key)
                results.folders = filteredFolderList
                results.folderCount = filteredFolderList.size

                val filteredViewList = filterViews(key)
                results.values = filteredViewList
                results.count = filteredViewList.size

                val filteredCameraList = filterCameras(key)
                results.cameras = filteredCameraList
                results.cameraCount = filteredCameraList.size
            }
            return results
        }

        /**
         * Method is called from the UI thread when filter is applied. Views are
         * updated with new information.
         *
         * @param constraint filter key
         * @param results    results
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            val searchResults = results as SearchResults

            if (constraint.isBlank()) {
                // On blank text, values holds the history list set in performFiltering.
                val history = results.values as List<ListDataItem>
                visibleItems.clear()
                // The recent-searches title row is always added, even with no history. The "%s
                // (%d)" format appends the count, so 3 entries show the title followed by " (3)".
                visibleItems.add(ListDataItem(ListDataItem.ItemType.TITLE, String.format("%s (%d)", titleRecent, history.size)))
                visibleItems.addAll(history)
            } else {
                visibleItems.clear()
                val folders = searchResults.folders
                // A section with no matches gets no title row. Sections always appear in the order
                // folders, views, cameras.
                if (folders.size > 0) {
                    visibleItems.add(ListDataItem(ListDataItem.ItemType.TITLE, String.format("%s (%d)", titleFolders, folders.size)))
                    visibleItems.addAll(folders)
                }
                val views = results.values as ArrayList<ListDataItem>
                if (views.size > 0) {
                    visibleItems.add(ListDataItem(ListDataItem.ItemType.TITLE, String.format("%s (%d)", titleViews, views.size)))
                    visibleItems.addAll(views)
                }

                val cameras = searchResults.cameras
                if (cameras.size > 0) {
                    visibleItems.add(ListDataItem(ListDataItem.ItemType.TITLE, String.format("%s (%d)", titleCameras, cameras.size)))
                    visibleItems.addAll(cameras)
                }
            }
            // visibleItems changes only here, on the UI thread, and the list is redrawn after it
            // is fully rebuilt.
            notifyDataSetChanged()
        }

        private inner class SearchResults : FilterResults() {
            var folders = ArrayList<ListDataItem>()
            var cameras = ArrayList<ListDataItem>()
            var folderCount = 0
            var cameraCount = 0
        }
    }

    // The capability sets hold camera ids and are checked against ListDataItem.id.
    class SearchContext(
        val views: ArrayList<ListDataItem>,
        val cameras: ArrayList<ListDataItem>,
        val folders: ArrayList<ListDataItem>,
        val camerasPtz: HashSet<String>,
        val camerasAudio: HashSet<String>,
        val camerasPtt: HashSet<String>,
    )
}
