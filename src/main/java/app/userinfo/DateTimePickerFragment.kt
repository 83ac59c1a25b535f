/*
 * Edits one point in time through a date text field and a time text field, both backed by a single
 * Calendar that holds the selection. Callers set mode, initial time, range restriction, bounds and
 * listeners before the view is created, because onViewCreated reads them to build the title, the
 * shown text and the messages. Typed text is parsed when a field loses focus or before a Material
 * picker opens, and picker results are written back into the Calendar and reformatted into the
 * fields. Confirming from the toolbar reruns date, time and range validation, and only then
 * reports the millis to the selection listener and closes the host.
 */
package app.userinfo

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import logging.Logger
import app.manager.findFragmentActivity
import app.ui.ViewUtils
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.siemens.siveillancevms.R
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The layout must supply both input layouts, their edit texts and a toolbar whose menu holds the
 * save item, since they are looked up by id in onViewCreated and setupToolbar.
 */
class DateTimePickerFragment : Fragment(R.layout.date_time_picker_layout) {

    private lateinit var dateInputLayout: TextInputLayout
    private lateinit var dateInputText: TextInputEditText
    private lateinit var timeInputLayout: TextInputLayout
    private lateinit var timeInputText: TextInputEditText

    /**
     * These configuration fields are read in onViewCreated, so setting mode or initial time after
     * the view exists changes neither the title nor the shown time.
     */
    private var mode = PickerMode.DEFAULT_DATE_TIME
    private var initialTime: Long = System.currentTimeMillis()
    /**
     * The extreme values mean no bound: updateRangeError skips a restriction while a bound it
     * needs still holds its extreme.
     */
    private var minTime: Long = Long.MIN_VALUE
    private var maxTime: Long = Long.MAX_VALUE
    private var rangeRestriction: RangeRestriction = RangeRestriction.NO_RANGE

    private var dismissListener: DismissListener? = null
    private var selectionListener: SelectionListener? = null
    /**
     * Messages are built once in onViewCreated from the current formats and bounds.
     */
    private var dateFormatErrorText: String? = null
    private var timeFormatErrorText: String? = null
    private var dateAfterRangeText: String? = null
    private var dateBeforeRangeText: String? = null
    /**
     * Filled on the first range check and reused afterwards, so later changes to minTime or
     * maxTime do not change the message text.
     */
    private var timeHelperText: String? = null
    private var timeErrorText: String? = null
    private var is24Hour: Boolean = false
    private var locale = Locale.getDefault()
    /**
     * Non-lenient, so text such as a thirteenth month fails to parse instead of rolling over into
     * the next year.
     */
    private var dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT).apply { isLenient = false }
    private var timeFormat: DateFormat = DateFormat.getTimeInstance().apply { isLenient = false }
    /**
     * Upper date bound, set in onViewCreated and used both as the date picker end and as the limit
     * for typed dates.
     */
    private var maxDateAllowed: Long = 0
    /**
     * Non-null only while that dialog is open, which lets onConfigurationChanged reopen it with
     * the pending selection.
     */
    private var datePicker: MaterialDatePicker<Long>? = null
    private var timePicker: MaterialTimePicker? = null

    /**
     * Holds the selection; date edits change only year and day of year, and time edits change only
     * time-of-day fields.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Scratch calendar for splitting millis into fields without touching the selection.
     */
    private val tempCalendar = Calendar.getInstance()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The system 24-hour setting decides the clock format of the time picker.
        is24Hour = android.text.format.DateFormat.is24HourFormat(requireContext())
        dateInputLayout = view.findViewById(R.id.date_picker_input_layout)
        dateInputLayout.setEndIconOnClickListener {
            // Passing null makes the picker start from the typed or stored date rather than a
            // carried-over selection.
            showDatePicker(null)
        }
        dateInputText = view.findViewById(R.id.date_picker_input)
        dateInputText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Leaving the field applies valid text or shows the matching date error.
                validateDate()
            }
        }
        timeInputLayout = view.findViewById(R.id.time_picker)
        timeInputLayout.setEndIconOnClickListener {
            showTimePicker(null, null)
        }
        timeInputText = view.findViewById(R.id.time_picker_input)
        timeInputText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Passing false keeps range violations off the field on blur; only confirmation
                // passes true.
                validateTime(false)
            }
        }

        // Starting from epoch 0 fixes the low fields, and only year and month come from now: with
        // the current month M of year Y in a zone with zero offset, the bound is midnight on the
        // first of M in year Y+10.
        tempCalendar.timeInMillis = 0
        tempCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 10)
        tempCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH))

        maxDateAllowed = tempCalendar.timeInMillis

        dateFormatErrorText = getString(R.string.err_msg_invalid_format_date_picker, getDatePattern())
        timeFormatErrorText = getString(R.string.err_msg_invalid_format_time_picker, getTimePattern())
        // Shown for typed dates before epoch 0, which is the lower limit validateDateInput checks.
        dateAfterRangeText = getString(R.string.msg_out_of_range_after_date_picker, formatDate(0))
        // Shown for typed dates after maxDateAllowed.
        dateBeforeRangeText = getString(R.string.msg_out_of_range_before_date_picker, formatDate(maxDateAllowed))
        setupToolbar()
        setDisplayTime(initialTime)

        // Shows the range helper text up front without marking any field as an error.
        validateRange(false)
    }

    /**
     * Reflects only text already applied by validation or picker results, not unvalidated typing.
     */
    fun getSelectedMillis(): Long {
        return calendar.timeInMillis
    }

    /**
     * Writes to the input views, so it needs the lateinit fields that onViewCreated sets.
     */
    fun setDisplayTime(time: Long) {
        calendar.timeInMillis = time

        updateDateText()
        updateTimeText()
    }

    fun setDismissListener(listener: DismissListener?) {
        dismissListener = listener
    }

    fun setSelectionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    fun setMode(mode: PickerMode) {
        this.mode = mode
    }

    fun setInitialTime(time: Long) {
        this.initialTime = time
    }

    fun setRangeRestriction(restriction: RangeRestriction) {
        this.rangeRestriction = restriction
    }

    fun setMinTime(time: Long) {
        this.minTime = time
    }

    fun setMaxTime(time: Long) {
        this.maxTime = time
    }

    /**
     * Notifies the dismiss listener whenever the fragment is destroyed, whatever closed it.
     */
    override fun onDestroy() {
        Logger.log(LOG_TAG, "Dismissing date time picker")

        dismissListener?.onDismiss()

        super.onDestroy()
    }

    /**
     * Any open picker is dismissed and rebuilt for the new configuration, carrying over its
     * current selection.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        datePicker?.let {
            val selectedDate = it.selection
            it.dismiss()
            showDatePicker(selectedDate)
        }
        timePicker?.let {
            val selectedHour = it.hour
            val selectedMinute = it.minute
            it.dismiss()
            showTimePicker(selectedHour, selectedMinute)
        }
    }

    /**
     * Closes the hosting dialog when nested in one, such as DateTimePickerContainer, and otherwise
     * pops the activity back stack.
     */
    fun dismissPicker() {
        ViewUtils.hideKeyboard(findFragmentActivity(requireContext()))

        val parent = parentFragment
        if (parent is DialogFragment) {
            parent.dialog?.dismiss()
        } else {
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    /**
     * Both validators run even when the date fails, so each field shows its own error; passing
     * true lets a range violation block confirmation.
     */
    private fun confirmSelection() {
        val isDateValid = validateDate()
        val isTimeValid = validateTime(true)

        if (isDateValid && isTimeValid) {
            val selectedTime = getSelectedMillis()
            Logger.log(LOG_TAG, "Selected time from picker: ${formatDateTime(selectedTime)}")
            selectionListener?.onTimeSelected(selectedTime)
            dismissPicker()
        }
    }

    /**
     * Valid typed text is applied first so the picker opens on it; the picker works in UTC days,
     * so local millis are shifted by the zone offset.
     */
    private fun showDatePicker(selectedDate: Long?) {
        validateDateInput()
        val calendarConstraints = CalendarConstraints.Builder()
            .setStart(0)
            .setEnd(maxDateAllowed)
            .build()
        val picker = MaterialDatePicker.Builder
            .datePicker()
            .setCalendarConstraints(calendarConstraints)
            .setTitleText(getString(R.string.title_date_picker))
            .setSelection(selectedDate ?: toDisplayTime(calendar.timeInMillis))
            .build()
            .also { datePicker = it }
        picker.addOnPositiveButtonClickListener {
            // A selection before the epoch is clamped to 0, the picker's start.
            val storedDate = if(it < 0) {
                0L
            } else {
                it
            }
            // Shifted back to local time, then only year and day of year are copied, so the chosen
            // hour and minute survive.
            setDateMillis(toStoredTime(storedDate))
            validateDate()
        }
        // Clearing the reference stops onConfigurationChanged from reopening a closed picker.
        picker.addOnDismissListener {
            datePicker = null
        }
        picker.show(requireActivity().supportFragmentManager, "DATE_PICKER")
    }

    private fun showTimePicker(selectedHour: Int?, selectedMinute: Int?) {
        // Typed time is applied first so the picker opens on it.
        applyTimeInput()
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(if (is24Hour) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H)
            .setHour(selectedHour ?: calendar.get(Calendar.HOUR_OF_DAY))
            .setMinute(selectedMinute ?: calendar.get(Calendar.MINUTE))
            .setTitleText(getString(R.string.title_time_picker))
            .build()
            .also { timePicker = it }
        picker.addOnPositiveButtonClickListener {
            // Seconds in the selection are left as they were.
            setHourMinute(picker.hour, picker.minute)
            validateTime(false)
        }
        picker.addOnDismissListener {
            timePicker = null
        }
        picker.show(requireActivity().supportFragmentManager, "TIME_PICKER")
    }

    /**
     * Recomputes timeErrorText from the current selection, leaving it null for NO_RANGE or while
     * the needed bound is unset. With ALLOW_ONLY_AFTER_MIN_TIME and minTime 1000, a selection of
     * 999 sets the error to the helper text, while 1000 leaves it null.
     */
    private fun updateRangeError() {
        timeErrorText = null
        val selectedTime = getSelectedMillis()
        when (rangeRestriction) {
            RangeRestriction.ALLOW_ONLY_AFTER_MIN_TIME ->
                if (minTime != Long.MIN_VALUE) {
                    if (timeHelperText.isNullOrEmpty()) {
                        timeHelperText = getString(R.string.msg_out_of_range_after_date_time_picker, formatDateTime(minTime))
                    }
                    if (selectedTime < minTime) {
                        timeErrorText = timeHelperText
                    }
                }
            RangeRestriction.ALLOW_ONLY_BEFORE_MAX_TIME ->
                if (maxTime != Long.MAX_VALUE) {
                    if (timeHelperText.isNullOrEmpty()) {
                        timeHelperText = getString(R.string.msg_out_of_range_before_date_time_picker, formatDateTime(maxTime))
                    }

                    if (selectedTime > maxTime) {
                        timeErrorText = timeHelperText
                    }
                }
            // Both bounds must be set, otherwise nothing is checked.
            RangeRestriction.ALLOW_ONLY_BETWEEN_MIN_AND_MAX_TIME ->
                if (minTime != Long.MIN_VALUE && maxTime != Long.MAX_VALUE) {
                    if (timeHelperText.isNullOrEmpty()) {
                        timeHelperText = getString(R.string.msg_out_of_range_between_date_time_picker, formatDateTime(minTime), formatDateTime(maxTime))
                    }
                    if (selectedTime < minTime || selectedTime > maxTime) {
                        timeErrorText = timeHelperText
                    }
                }
            else -> { }
        }
    }

    private fun setDateMillis(time: Long) {
        tempCalendar.timeInMillis = time

        calendar.set(Calendar.YEAR, tempCalendar.get(Calendar.YEAR))
        // DAY_OF_YEAR carries month and day; set after YEAR, it is resolved within the new year.
        calendar.set(Calendar.DAY_OF_YEAR, tempCalendar.get(Calendar.DAY_OF_YEAR))

        updateDateText()
    }

    private fun updateDateText() {
        dateInputText.setText(dateFormat.format(calendar.timeInMillis))
    }

    private fun setHourMinute(hour: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)

        updateTimeText()
    }

    /**
     * Parsed time text yields millis on the epoch date, so only hour, minute and second are copied
     * and the selected date is kept.
     */
    private fun setTimeFromMillis(time: Long) {
        tempCalendar.timeInMillis = time

        val hourOfDay = tempCalendar.get(Calendar.HOUR_OF_DAY)
        val minute = tempCalendar.get(Calendar.MINUTE)
        val seconds = tempCalendar.get(Calendar.SECOND)

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, seconds)

        updateTimeText()
    }

    private fun updateTimeText() {
        timeInputText.setText(timeFormat.format(calendar.timeInMillis))
    }

    private fun setupToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        // A missing toolbar just leaves save, back and title unset.
        toolbar?.run {
            menu?.findItem(R.id.item_save_changes)?.setOnMenuItemClickListener {
                // Returning true marks the menu click as handled.
                confirmSelection()
                return@setOnMenuItemClickListener true
            }
            setNavigationOnClickListener {
                dismissPicker()
            }

            title = this@DateTimePickerFragment.getTitle()
        }
    }

    private fun showDateAfterError() {
        dateInputLayout.error = dateAfterRangeText
    }

    private fun showDateBeforeError() {
        dateInputLayout.error = dateBeforeRangeText
    }

    private fun showDateFormatError() {
        dateInputLayout.error = dateFormatErrorText
    }

    private fun showTimeFormatError() {
        timeInputLayout.error = timeFormatErrorText
    }

    // A blank error only marks the date field while a range error is shown on the time field
    private fun hasDateError(): Boolean {
        return dateInputLayout.error != null && dateInputLayout.error != " "
    }

    private fun hasTimeFormatError(): Boolean {
        // Matches only the format message, so a range message on the time field does not count.
        return timeInputLayout.error == timeFormatErrorText
    }

    private fun clearDateError() {
        dateInputLayout.error = null
    }

    private fun clearTimeError() {
        timeInputLayout.error = null
    }

    // 0: unparsable, 1: too early, 2: too late, 3: valid and applied
    private fun validateDateInput(): Int {
        parseDateInput()?.let {
            // The bounds are the picker's limits shifted back to local time, so typed dates match
            // what the picker allows; only the in-range case writes into calendar.
            if (it >= toStoredTime(0L)) {
                if (it <= toStoredTime(maxDateAllowed)) {
                    setDateMillis(it)
                    return 3
                } else {
                    // > maxDateAllowed
                    return 2
                }
            } else {
                // < 0
                return 1
            }
        }
        // Reached when parsing fails or yields no date.
        return 0
    }

    private fun applyTimeInput(): Boolean {
        parseTimeInput()?.let {
            setTimeFromMillis(it)
            return true
        }

        return false
    }

    private fun parseDateInput(): Long? {
        return try {
            dateFormat.parse(readDateInput())?.time
        } catch (_: ParseException) {
            null
        }
    }

    private fun parseTimeInput(): Long? {
        return try {
            timeFormat.parse(readTimeInput())?.time
        } catch (_: ParseException) {
            null
        }
    }

    private fun readDateInput(): String {
        return dateInputText.text.toString()
    }

    private fun readTimeInput(): String {
        return timeInputText.text.toString()
    }

    /**
     * When the date field holds only the blank marker from a range error, revalidating the time
     * without range errors clears that marker before the date's own result is shown.
     */
    private fun validateDate(): Boolean {
        val validateCode = validateDateInput()
        if (dateInputLayout.error == " ") {
            validateTime(false)
        }
        when (validateCode) {
            0 -> {
                showDateFormatError()
                return false
            }
            1 -> {
                showDateAfterError()
                return false
            }
            2 -> {
                showDateBeforeError()
                return false
            }
            3 -> {
                clearDateError()
                return true
            }
        }
        return false
    }

    /**
     * A format error returns before any range check; otherwise the parsed time is applied and the
     * old time error is cleared first.
     */
    private fun validateTime(checkErrors: Boolean): Boolean {
        if (applyTimeInput()) {
            clearTimeError()
        } else {
            showTimeFormatError()
            return false
        }

        return validateRange(checkErrors)
    }

    /**
     * Returns false only when checkErrors is set and a range violation is the sole problem; then
     * the time field shows the message and the date field gets the blank marker. Without
     * checkErrors it refreshes the helper text, drops a leftover blank marker and returns true
     * even when out of range.
     */
    private fun validateRange(checkErrors: Boolean): Boolean {
        if (rangeRestriction != RangeRestriction.NO_RANGE) {
            updateRangeError()

            if (checkErrors) {
                if (!timeErrorText.isNullOrEmpty() && !hasDateError() && !hasTimeFormatError()) {
                    timeInputLayout.error = timeErrorText
                    dateInputLayout.error = " "
                    return false
                }
            }

            if (!hasTimeFormatError()) {
                timeInputLayout.helperText = timeHelperText
            }
            if (!hasDateError()) {
                dateInputLayout.error = null
            }
        }

        return true
    }

    private fun getDatePattern(): String {
        // Relies on the default format being a SimpleDateFormat; the pattern is uppercased for the
        // error text.
        return (dateFormat as SimpleDateFormat).toLocalizedPattern().uppercase(locale)
    }

    private fun getTimePattern(): String {
        return (timeFormat as SimpleDateFormat).toLocalizedPattern().uppercase(locale)
    }

    // Shifts a local time by the time zone offset for the date picker
    private fun toDisplayTime(time: Long): Long {
        // At UTC+2 the offset is 7200000 ms, so local midnight is moved forward two hours and
        // reads as midnight UTC in the picker.
        return time + calendar.timeZone.getOffset(time)
    }

    // Reverses the time zone shift applied for the date picker
    private fun toStoredTime(time: Long): Long {
        return time - calendar.timeZone.getOffset(time)
    }

    private fun formatDate(time: Long): String {
        return dateFormat.format(time)
    }

    /**
     * Used for log lines and range messages.
     */
    private fun formatDateTime(time: Long): String {
        return "${formatDate(time)} - ${formatTime(time)}"
    }

    private fun formatTime(time: Long): String {
        return timeFormat.format(time)
    }

    private fun getTitle(): String {
        // Reads mode when the toolbar is set up, so setMode must come before view creation.
        return when (mode) {
            PickerMode.DEFAULT_DATE_TIME -> {
                getString(R.string.screen_title_date_time_picker)
            }

            PickerMode.START_TIME -> {
                getString(R.string.screen_title_start_time_date_time_picker)
            }

            PickerMode.END_TIME -> {
                getString(R.string.screen_title_end_time_date_time_picker)
            }

            PickerMode.EVENT_TIME -> {
                getString(R.string.screen_title_event_time_date_time_picker)
            }
        }
    }

    /**
     * Receives the confirmed selection in millis, once, just before the picker closes.
     */
    fun interface SelectionListener {
        fun onTimeSelected(millis: Long)
    }

    fun interface DismissListener {
        fun onDismiss()
    }

    /**
     * Chooses only the toolbar title.
     */
    enum class PickerMode {
        DEFAULT_DATE_TIME, START_TIME, EVENT_TIME, END_TIME
    }

    /**
     * Picks which of minTime and maxTime bound the selection; NO_RANGE skips range checks
     * entirely.
     */
    enum class RangeRestriction {
        NO_RANGE,
        ALLOW_ONLY_AFTER_MIN_TIME,
        ALLOW_ONLY_BEFORE_MAX_TIME,
        ALLOW_ONLY_BETWEEN_MIN_AND_MAX_TIME
    }

    companion object {
        private const val LOG_TAG = "DateTimePicker"
    }
}
