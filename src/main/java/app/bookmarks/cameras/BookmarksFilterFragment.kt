/*
 * Edits the stored bookmark filter: a keyword, an optional time range and a set of camera ids.
 * onCreate copies the saved BookmarkFilterItem from BookmarkRepository into the fields;
 * onViewCreated pushes those fields into the views and wires listeners; spinner presets, date-time
 * picker callbacks and the camera picker result then change the fields, and saveFilter writes a
 * new BookmarkFilterItem back. On large screens the parent fragment's toolbar drives saving and
 * the parent is told through FilterResultListener. On phones the options menu saves, sends
 * FILTER_RESULT_REQUEST_CODE to the target fragment and pops the parent's child back stack.
 */
package app.bookmarks.cameras

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.bookmarks.BookmarkFilterItem
import app.bookmarks.BookmarkRepository
import app.manager.createSnackbar
import app.navigation.DurationFormatter
import app.navigation.FragmentNavigator
import app.navigation.ScreenUtils
import app.ui.ConnectionBannerManager
import app.ui.ViewUtils
import app.userinfo.DateTimePickerFragment
import alarmfilter.ViewIds
import com.google.android.material.button.MaterialButton
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.bookmark.BookmarkEditText
import com.velvoza.mobile.uielements.CustomSpinner
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.ux.SlidingActionButton
import com.siemens.siveillancevms.R
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import logging.Logger

class BookmarksFilterFragment : Fragment() {

    /**
     * Implemented by the getParentFragment() parent. It is called after the filter has been saved so that the
     * parent can react.
     */
    interface FilterResultListener {

        fun onFilterResult()
    }

    companion object {

        /**
         * onActivityResult accepts a camera selection only for this code together with RESULT_OK.
         */
        private const val CAMERA_PICKER_REQUEST_CODE = 11

        /**
         * Passed to the target fragment's onActivityResult after a save, so the target can tell a
         * filter result from other results.
         */
        const val FILTER_RESULT_REQUEST_CODE = 10

        fun create(): BookmarksFilterFragment {
            return BookmarksFilterFragment()
        }
    }

    /**
     * Only a keyword with non-blank text is written back by saveFilter.
     */
    private var keyword: String? = null
    /**
     * Epoch milliseconds; written through updateStartTime and applyPresetRange, and read by
     * saveFilter and the pickers.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * Holds the last position reported to timeOptionListener and starts at 0; it is not restored
     * from the saved filter.
     */
    private var spinnerPosition: Int = 0
    /**
     * Comma-separated camera ids, or null when no camera is selected.
     */
    private var cameraIds: String? = null
    /**
     * -1 means no time filter, 0 to 5 are spinner presets and 6 is a range picked by hand.
     */
    private var timeOption: Int = -1
    private lateinit var connectionWatcher: ConnectionBannerManager
    private var filterStore: BookmarkRepository? = null
    private var resultListener: FilterResultListener? = null
    /**
     * Captured once, when the fragment is created, and applied to both formatters.
     */
    private val timeZone = TimeZone.getDefault()

    /**
     * Maps a spinner index to a preset length: 0 is 2 h, 1 is 6 h, 2 is 12 h, 3 is 24 h, 4 is the
     * 24 h ending at today's midnight, and 5 is 168 h (7 days). Any other index only records the
     * position.
     */
    private val timeOptionListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            timeOption = position
            spinnerPosition = position

            when (position) {
                0 -> applyPresetRange(2, false)
                1 -> applyPresetRange(6, false)
                2 -> applyPresetRange(12, false)
                3 -> applyPresetRange(24, false)
                4 -> applyPresetRange(24, true)
                5 -> applyPresetRange(168, false)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    /**
     * The !! operators make this throw if there is no activity, no stored filter or no start time.
     * The fields must be filled here, because onViewCreated reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filterStore = activity?.let { BookmarkRepository(it) }
        val savedFilter = filterStore?.getFilter()
        startTime = savedFilter!!.startTime!!
        endTime = savedFilter.endTime
        keyword = savedFilter.keyword
        cameraIds = savedFilter.cameras
        timeOption = savedFilter.selectedPosition
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookmark_filter, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ViewUtils.hideKeyboard(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val app = activity?.application as? MainApplication
        app?.analyticsTracker?.logScreenOpened("BookmarksFilter")

        // On large screens the toolbar lives in the parent fragment's view, so its menu clicks are
        // routed here. On phones the activity menu is rebuilt and onCreateOptionsMenu handles it.
        if (ScreenUtils.isLargeScreen(context)) {
            val parent = getParentFragment()
            if (parent != null) {
                val toolbarHolder = parent.view
                if (toolbarHolder != null) {
                    val actionBar = toolbarHolder.findViewById<Toolbar>(ViewIds.toolbar)
                    actionBar?.setOnMenuItemClickListener { item ->
                        onToolbarItemSelected(item)
                    }
                }
            }
        } else {
            activity?.invalidateOptionsMenu()
            configureToolbarForPhone()
        }

        // Must be set before onResume, which uses this lateinit field.
        connectionWatcher = ConnectionBannerManager.getInstance(activity)

        requireView().findViewById<CheckBox>(ViewIds.timeFilterCheckbox).setOnCheckedChangeListener { btn, checked ->
            onFilterToggled(btn, checked)
        }

        // The check listener is attached first, so checking the box here also runs onFilterToggled
        // and shows the time range group.
        if (timeOption > -1) {
            requireView().findViewById<CheckBox>(ViewIds.timeFilterCheckbox).isChecked = true
        }

        requireView().findViewById<BookmarkEditText>(ViewIds.keywordInput).setText(keyword)

        requireView().findViewById<ImageView>(ViewIds.keywordInfoIcon).setOnClickListener { v ->
            showKeywordTooltip(v)
        }

        requireView().findViewById<LinearLayout>(ViewIds.timeSpinnerRow).setOnClickListener { v ->
            openTimeSpinner(v)
        }

        // Disabled so the spinner opens only through openTimeSpinner. When it opens, the preset
        // listener is attached again if the hand-picked branch below removed it.
        requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).isEnabled = false
        requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).performClickListener = object : CustomSpinner.OnPerformClickListener {
            override fun onPerformClick() {
                if (requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).onItemSelectedListener == null) {
                    requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner)
                        .onItemSelectedListener = getTimeOptionListener()
                }
            }
        }

        val host = requireActivity()
        // The collapsed spinner view is hidden, so the time range is shown only through the start,
        // end and duration labels.
        val options = resources.getStringArray(R.array.filter_bookmark_times)
        val adapter: ArrayAdapter<String> = CollapsedSpinnerAdapter(
            host,
            R.layout.spinner_text_view,
            options
        )
        adapter.setDropDownViewResource(R.layout.spinner_bookmark_filter_drop_down_view)
        requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).adapter = adapter

        // For a hand-picked range the listener is removed before setSelection, so the selection
        // change cannot replace the restored times with a preset. The labels are then filled from
        // the stored times.
        if (timeOption == 6) {
            requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).onItemSelectedListener = null
            requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).setSelection(spinnerPosition)
            updateStartTime(startTime)
            updateEndTime(endTime)
            updateDurationLabel(startTime, endTime)
        } else {
            // Once the listener sees the selected preset, it recomputes the range from the current
            // time instead of keeping the stored times.
            if (timeOption > -1) {
                requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).setSelection(timeOption)
            }
            requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).onItemSelectedListener =
                timeOptionListener
        }

        requireView().findViewById<RelativeLayout>(ViewIds.camerasRow).setOnClickListener { v ->
            openCameraPicker(v)
        }

        requireView().findViewById<Button>(ViewIds.startTimeButton)?.setOnClickListener { v ->
            onStartTimeClick(v)
        }

        requireView().findViewById<Button>(ViewIds.endTimeButton)?.setOnClickListener { v ->
            onEndTimeClick(v)
        }

        updateCameraLabel(cameraIds)

        requireView().findViewById<MaterialButton>(ViewIds.clearButton)?.setOnClickListener { v ->
            onClearClick(v)
        }

        // Only large screens get the tablet background colour.
        if (ScreenUtils.isLargeScreen(context)) {
            requireView().findViewById<ScrollView>(ViewIds.filtersScrollView)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.filters_tablet_background
                    )
                )
        }
    }

    /**
     * A missing Intent or a missing extra sets cameraIds to null, which means no cameras are
     * selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAMERA_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            cameraIds = data?.getStringExtra("search_camera_ids")
        }
    }

    /**
     * The menu is inflated only on phones, because on large screens the parent's toolbar already
     * holds it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!ScreenUtils.isLargeScreen(context)) {
            inflater.inflate(R.menu.filter_views_menu, menu)
            val actionBtn = activity?.findViewById<SlidingActionButton>(R.id.action_button)
            actionBtn?.setSlidingHandler(null)
        }
    }

    /**
     * saveFilter runs first, so the repository holds the new filter before the target is told.
     * Both save and home pop the parent's child back stack, and home discards unsaved edits.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_save_changes) {
            saveFilter()
            val target = getTargetFragment()
            // Throws if getTargetFragment() is null.
            target!!.onActivityResult(FILTER_RESULT_REQUEST_CODE, Activity.RESULT_OK, null)
            return requireParentFragment().getChildFragmentManager().popBackStackImmediate()
        } else if (item.itemId == android.R.id.home) {
            return requireParentFragment().getChildFragmentManager().popBackStackImmediate()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Large-screen counterpart of onOptionsItemSelected: it saves, then lets the parent react
     * through resultListener instead of the target fragment. It returns the base result for every
     * item.
     */
    private fun onToolbarItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_save_changes) {
            saveFilter()
            resultListener?.onFilterResult()
        } else if (item.itemId == android.R.id.home) {
            requireParentFragment().getChildFragmentManager().popBackStackImmediate()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * If the parent does not implement FilterResultListener, the ClassCastException is logged and
     * resultListener stays null, so saving then reports to nobody.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            val parent = getParentFragment()
            resultListener = parent as FilterResultListener
        } catch (e: ClassCastException) {
            Logger.log(Companion.javaClass.name, e.message)
        }
    }

    /**
     * Attach here and detach in onPause, so the banner is active only while the fragment is
     * resumed.
     */
    override fun onResume() {
        super.onResume()
        connectionWatcher.attach(activity)
    }

    override fun onPause() {
        connectionWatcher.detach()
        super.onPause()
    }

    /**
     * Unchecking also resets the spinner to 0. If the preset listener is attached, this sets a 2 h
     * range, but saveFilter still writes -1 times while the box is unchecked.
     */
    private fun onFilterToggled(btn: CompoundButton, checked: Boolean) {
        if (checked) {
            requireView().findViewById<Group>(ViewIds.timeRangeGroup).visibility = View.VISIBLE
        } else {
            requireView().findViewById<Group>(ViewIds.timeRangeGroup).visibility = View.GONE
            requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).setSelection(0)
        }
    }

    private fun showKeywordTooltip(v: View) {
        val container = requireView().findViewById<CoordinatorLayout>(ViewIds.coordinator)
        val text = getString(R.string.bookmarks_filter_keyword_tooltip)
        val sb = createSnackbar(container, text, 5000)
        sb?.show()
    }

    private fun openTimeSpinner(v: View) {
        requireView().findViewById<CustomSpinner>(ViewIds.timeSpinner).performClick()
    }

    /**
     * This fragment is passed as the target, with the current ids, so the picker's result returns
     * through onActivityResult.
     */
    private fun openCameraPicker(v: View) {
        val fm = parentFragmentManager
        val host = requireActivity()
        FragmentNavigator.showTargetFragment(fm, this, host, cameraIds)
    }

    private fun onStartTimeClick(v: View) {
        pickTime(1)
    }

    private fun onEndTimeClick(v: View) {
        pickTime(2)
    }

    private fun onClearClick(v: View) {
        clearFilters()
    }

    /**
     * Kind 1 maps to the start field and kind 2 to the end field; any other kind gives null.
     */
    private fun getTimeField(kind: Int): DateTimePickerFragment.PickerMode? {
        return when (kind) {
            1 -> DateTimePickerFragment.PickerMode.START_TIME
            2 -> DateTimePickerFragment.PickerMode.END_TIME
            else -> null
        }
    }

    /**
     * The start picker opens with startTime, with endTime passed alongside it and the before-max
     * restriction. The end picker opens with endTime, with startTime and the after-min
     * restriction. Both report through applyPickedTime, which marks the range as hand-picked.
     */
    private fun pickTime(kind: Int) {
        when (kind) {
            1 -> {
                val ctx = requireActivity()
                FragmentNavigator.showDateTimePicker(
                    ctx,
                    object : DateTimePickerFragment.SelectionListener {
                        override fun onTimeSelected(ms: Long) { applyPickedTime(1, ms) }
                    }, null, startTime, null, endTime,
                    DateTimePickerFragment.RangeRestriction.ALLOW_ONLY_BEFORE_MAX_TIME,
                    getTimeField(kind)
                )
            }
            2 -> {
                val ctx = requireActivity()
                FragmentNavigator.showDateTimePicker(
                    ctx,
                    object : DateTimePickerFragment.SelectionListener {
                        override fun onTimeSelected(ms: Long) { applyPickedTime(2, ms) }
                    }, null, endTime, startTime, null,
                    DateTimePickerFragment.RangeRestriction.ALLOW_ONLY_AFTER_MIN_TIME,
                    getTimeField(kind)
                )
            }
        }
    }

    /**
     * Builds a whole new item that replaces the stored filter. A keyword is stored untrimmed, and
     * only if it has text after trimming: " lobby " is kept as typed, "   " is dropped.
     * selectedPosition is written only when the box is checked and both times are positive.
     */
    private fun saveFilter() {
        val next = BookmarkFilterItem()

        val kwEdit = requireView().findViewById<BookmarkEditText>(ViewIds.keywordInput)
        val typed = kwEdit.text

        var hasText = false
        if (typed != null) {
            val stripped = typed.trim()
            if (stripped.length != 0) {
                hasText = true
            }
        }
        if (hasText) {
            next.keyword = typed.toString()
        }

        val filterCheckbox = requireView().findViewById<CheckBox>(ViewIds.timeFilterCheckbox)
        if (filterCheckbox.isChecked) {
            next.startTime = startTime
            next.endTime = endTime
            if (startTime > 0 && endTime > 0) {
                next.selectedPosition = timeOption
            }
        } else {
            // -1 times are stored when the time filter is turned off.
            next.startTime = -1
            next.endTime = -1
        }

        next.cameras = cameraIds
        filterStore?.setFilter(next)
    }

    /**
     * The label is updated only while the view exists, but the field is always updated.
     */
    private fun updateStartTime(ms: Long) {
        val label = view?.findViewById<TextView>(ViewIds.startTimeLabel)
        if (label != null) {
            label.text = this.formatDateTime(ms)
        }
        this.startTime = ms
    }

    private fun updateEndTime(ms: Long) {
        val label = view?.findViewById<TextView>(ViewIds.endTimeLabel)
        if (label != null) {
            label.text = this.formatDateTime(ms)
        }
        this.endTime = ms
    }

    /**
     * Joins the medium-style date and time with " - ", both in the captured time zone.
     */
    private fun formatDateTime(ms: Long): String {
        return "${formatDate(ms)} - ${formatTime(ms)}"
    }

    fun formatTime(ms: Long): String {
        val fmt = DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM)
        fmt.timeZone = timeZone
        return fmt.format(Date(ms))
    }

    fun formatDate(ms: Long): String {
        val fmt = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
        fmt.timeZone = timeZone
        return fmt.format(Date(ms))
    }

    private fun configureToolbarForPhone() {
        val host = activity
        if (host is MainSpinnerActivity) {
            host.setToolbarMode(MainSpinnerActivity.ToolbarMode.INDICATOR_CLOSE_ICON)
            host.setToolbarTitle(getString(R.string.filter_bookmarks_screen_title))
        }
    }

    /**
     * Without rollBack the range ends now; for 6 hours starting at 15:30, it runs from 09:30 to
     * 15:30. With rollBack, setting hour 24 moves the lenient Calendar to the next day's 00:00,
     * and subtracting a day gives today's 00:00, keeping the current milliseconds. The minute
     * removed from offset is then taken back off startTime, so the range runs exactly from
     * yesterday's 00:00 to today's 00:00.
     */
    private fun applyPresetRange(hours: Int, rollBack: Boolean) {
        val cal = Calendar.getInstance()
        if (rollBack) {
            cal.set(Calendar.HOUR_OF_DAY, 24)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.add(Calendar.DAY_OF_MONTH, -1)
        }
        val nowMs = cal.timeInMillis
        var offset = TimeUnit.HOURS.toMillis(hours.toLong())
        if (rollBack) {
            offset = offset - TimeUnit.MINUTES.toMillis(1L)
        }
        startTime = nowMs - offset
        endTime = nowMs
        if (rollBack) {
            startTime -= TimeUnit.MINUTES.toMillis(1L)
        }
        updateStartTime(startTime)
        updateEndTime(endTime)
        updateDurationLabel(startTime, endTime)
    }

    private fun applyPickedTime(kind: Int, ms: Long) {
        // 6 marks a range picked by hand rather than a spinner preset
        timeOption = 6
        when (kind) {
            1 -> updateStartTime(ms)
            2 -> updateEndTime(ms)
        }
        updateDurationLabel(startTime, endTime)
    }

    /**
     * The duration is end minus start in milliseconds; the 168 h preset gives 604,800,000 ms
     * before formatting.
     */
    private fun updateDurationLabel(startMs: Long, endMs: Long) {
        val durLabel = requireView().findViewById<TextView>(ViewIds.durationLabel)
        val txt = activity?.getString(R.string.bookmark_filter_duration_label) +
                DurationFormatter.formatDurationWithUnits(activity, endMs - startMs)
        durLabel.text = txt
    }

    /**
     * A null or empty id string shows the none-selected text, one id shows that camera's name, and
     * several show a plural count, for example "a,b,c" gives 3.
     */
    private fun updateCameraLabel(ids: String?) {
        val label: String? = if (ids == null || ids.isEmpty()) {
            context?.resources
                ?.getString(R.string.bookmark_filters_cameras_none_selected)
        } else {
            val parts = ids.split(",")
            if (parts.size == 1) {
                findCameraName(parts[0])
            } else {
                context?.resources?.getQuantityString(
                    R.plurals.numberOfSelectedCameras,
                    parts.size,
                    parts.size
                )
            }
        }
        requireView().findViewById<TextView>(ViewIds.camerasLabel).text = label
    }

    /**
     * Searches the session's camera list for an exact id match. It returns null when there is no
     * application, session or match.
     */
    private fun findCameraName(id: String): String? {
        val app = activity?.application as? MainApplication
        val list = app?.connectionSession?.allCameras
        val found = list?.firstOrNull { it.id == id }
        return found?.name
    }

    /**
     * Unchecking the box runs onFilterToggled, which hides the range and resets the spinner.
     * Nothing is stored until saveFilter runs.
     */
    private fun clearFilters() {
        requireView().findViewById<BookmarkEditText>(ViewIds.keywordInput).setText(null as CharSequence?)
        requireView().findViewById<CheckBox>(ViewIds.timeFilterCheckbox).isChecked = false
        cameraIds = null
        updateCameraLabel(null)
    }

    // Hides the collapsed spinner view; only the drop-down list is shown
    private class CollapsedSpinnerAdapter(
        host: Context,
        layout: Int,
        values: Array<String>
    ) : ArrayAdapter<String>(host, layout, values) {

        /**
         * Only the collapsed view is hidden; the drop-down rows come from the drop-down resource.
         */
        override fun getView(pos: Int, cv: View?, parent: ViewGroup): View {
            val v = super.getView(pos, cv, parent)
            v.visibility = View.GONE
            return v
        }
    }

    /**
     * Used by the spinner's perform-click hook to attach the preset listener again.
     */
    fun getTimeOptionListener(): AdapterView.OnItemSelectedListener {
        return timeOptionListener
    }
}
