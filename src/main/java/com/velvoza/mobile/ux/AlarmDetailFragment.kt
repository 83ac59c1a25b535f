/*
 * Shows one alarm's details. It fetches the alarm on a background thread and passes it to the main
 * thread through a Handler, then fills text fields, state and priority spinners, the assignee
 * spinner, related-camera controls and a video player. State, priority and assignee changes are
 * sent with updateVideoProperties and copied into the cached alarm, after which any AlarmsFragment
 * in the same fragment manager is asked to reload. When isEmergencyAlarm holds, a bottom sheet
 * offers acknowledge and close actions that run on IO and report through a snackbar. Loading
 * starts in onStart, so every start fetches the alarm again.
 */
package com.velvoza.mobile.ux

import alarms.AlarmFilterItem
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.uielements.EmergencyAlarmsSheetLayout
import com.siemens.siveillancevms.R
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.manager.createHolder
import app.manager.showWithCloseButton
import app.model.RelatedCamera
import app.model.VideoFrame
import app.navigation.ScreenUtils

/**
 * Registers as a listener on its own root view's layout changes, so the emergency sheet can be
 * resized when the view's height changes.
 */
class AlarmDetailFragment : BaseFragment(), View.OnLayoutChangeListener
{
    // Receives the camera id of each loaded alarm before the fields and player are set up.
    interface AlarmListener
    {
        fun onCameraIdChanged(cameraId: String)
    }

    // Cached alarm, written by the loading thread and by the acknowledge coroutine and read on the
    // main thread. Most uses assert it is non-null with !!, so they assume a load has already
    // succeeded.
    private var alarm: AlarmsFragment.Alarm? = null
    // Single-slot array backing the assign adapter: writing slot 0 and calling
    // notifyDataSetChanged changes the shown name without building a new adapter.
    private val assignNames = arrayOfNulls<String>(1)
    private var alarmId: String? = null
    // Filled from mainApp.alarmOptions under the keys States and Priorities; positions in these
    // lists match spinner positions.
    private var states: List<AlarmFilterItem>? = null
    private var priorities: List<AlarmFilterItem>? = null
    private var assignAdapter: ArrayAdapter<String?>? = null
    private var assignSpinner: Spinner? = null
    private var playbackButton: Button? = null
    // Set only through newInstance.
    private var listener: AlarmListener? = null
    private var emergencySheet: EmergencyAlarmsSheetLayout? = null
    // Set in populateRelatedCameras only when the camera-name view exists and a camera applies;
    // openPlayback checks isInitialized before reading it.
    lateinit var cameraName: String

    // Ids missing from the layout are skipped, but requireView throws once the view has been
    // destroyed.
    private fun setViewText(id: Int, text: String) {
        val textView = requireView().findViewById(id) as TextView?
        if (textView != null) {
            textView.text = text
        }
    }

    // Builds a new adapter on every call, so a reload replaces the previous list. Nothing happens
    // when the fragment has no view or the id is not found.
    private fun setupSpinner(id: Int, data: Array<String?>, selection: Int, listener: AdapterView.OnItemSelectedListener) {
        val view = view
        val spinner = if (view != null) {
            view.findViewById(id) as Spinner?
        } else null

        if (spinner != null) {
            val adapter = ArrayAdapter(
                requireActivity(),
                R.layout.spinner_text_view_white,
                data
            )
            adapter.setDropDownViewResource(R.layout.spinner_drop_down_view_white)
            spinner.adapter = adapter
            spinner.setSelection(selection)
            spinner.onItemSelectedListener = listener
        }
    }

    // The fetch runs on a plain thread. The finally block always posts message 101 with the
    // result, or with null when the fetch threw, so the handler hides the loading state in both
    // cases.
    fun loadAlarm() {
        showLoadingAndPlayer()
        if (readAlarmId()) {
            val thread = Thread {
                try {
                    alarm = mainApp!!.fetchAlarm(alarmId)
                } catch (e: Exception) {
                    alarm = null
                } finally {
                    val msg = Message()
                    msg.what = 101
                    msg.obj = alarm
                    handler.sendMessage(msg)
                }
            }
            thread.start()
        } else {
            // alarmId not found - finish activity
            requireActivity().finish()
        }
    }

    // Without a drawer layout the toolbar gets a title made only of spaces.
    private fun initCancelButton() {
        if (!hasDrawerLayout()) {
            setToolbarTitle("    ")
        }
    }

    // Recomputes the video height for the new orientation, then posts updateDisplaySize so the
    // container's size is read after the next layout pass.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustVideoHeight(newConfig)
        getVideoContainer()!!.post { updateDisplaySize() }
    }

    // Only a change in height counts. If the view grows from 800 to 900 pixels tall, the sheet is
    // resized; a move that keeps the same height is ignored.
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (bottom - top != oldBottom - oldTop && isEmergencyAlarm()) {
            updateSheetLayout()
        }
    }

    // Large screens keep the sheet's own sizing. Elsewhere the sheet's minimum height becomes the
    // distance from the state container down to the bottom of the fragment view. In landscape it
    // fills the parent's height, in portrait it wraps its content, and the params are assigned
    // back so the change is applied.
    private fun updateSheetLayout() {
        if (ScreenUtils.isLargeScreen(context)) {
            return
        }
        
        val containerVisibleBottom = computeSheetOffset()
        emergencySheet?.let { sheet ->
            sheet.minimumHeight = containerVisibleBottom
        }

        val layoutParams = emergencySheet?.layoutParams
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams?.apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        } else {
            layoutParams?.apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        
        emergencySheet?.layoutParams = layoutParams
    }

    // Example: a fragment top at screen y 200, a height of 1000 and the state container at y 700
    // give 200 + 1000 - 700 = 500. The result is 0 when there is no view.
    private fun computeSheetOffset(): Int {
        var containerVisibleBottom = 0
        val currentView = view
        if (currentView != null) {
            val coordinates = IntArray(2)
            currentView.getLocationOnScreen(coordinates)
            val containerY = coordinates[1]

            val stateContainer = currentView.findViewById<View>(R.id.layoutState)
            stateContainer.getLocationOnScreen(coordinates)
            val chromeY = coordinates[1]

            containerVisibleBottom = containerY + currentView.height - chromeY
        }
        return containerVisibleBottom
    }

    // Preselects the entry whose value and name both match the alarm. On a selection, applySetting
    // contacts the server only when the chosen entry differs from the alarm's current one.
    private fun setupPrioritySpinner() {
        val priorityNames = getSettingNames(priorities)
        setupSpinner(R.id.alarm_spinnerPriority,
                priorityNames,
                findSettingIndex(priorities, alarm!!.priorityName, alarm!!.priority),
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                        applySetting(priorities!![position], alarm!!.priorityName, alarm!!.priority, "Priority")
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                })
    }

    // Same as the priority spinner, but a state change also reloads the alarm list.
    private fun setupStateSpinner() {
        val stateNames = getSettingNames(states)
        setupSpinner(R.id.alarm_spinnerState,
                stateNames,
                findSettingIndex(states, alarm!!.stateName, alarm!!.state),
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                        applySetting(states!![position], alarm!!.stateName, alarm!!.state, "State")
                        resetAlarmsFragment()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                })
    }

    // Returns true without a server call when the alarm already has the chosen value and name.
    // Otherwise it sends the setting's id under propName and, on success, copies the value and
    // name into the cached alarm for Priority or State only. A failed update shows an error dialog
    // and returns false.
    private fun applySetting(setting: AlarmFilterItem, name: String, value: Int, propName: String): Boolean {
        if (value != setting.value || name != setting.name) {
            val videoProps: MutableMap<String, String> = HashMap()
            videoProps[propName] = setting.id.toString()
            if (!mainApp!!.updateVideoProperties(alarm!!.alarmId, videoProps)) {
                showUpdateError()
                return false
            }
            if (propName == "Priority") {
                alarm!!.priority = setting.value
                alarm!!.priorityName = setting.name
            } else if (propName == "State") {
                alarm!!.state = setting.value
                alarm!!.stateName = setting.name
            }
            return true
        }
        return true
    }

    // A null list gives an empty array and so an empty spinner.
    private fun getSettingNames(settings: List<AlarmFilterItem>?): Array<String?> {
        if (settings != null) {
            val settingNames = arrayOfNulls<String>(settings.size)
            for (i in settings.indices) {
                settingNames[i] = settings[i].name
            }
            return settingNames
        }
        return arrayOf()
    }

    // Falls back to index 0 when the list is null or no entry matches on both value and name. For
    // example, an entry with value 2 but a different name does not match, so the result is still
    // 0.
    private fun findSettingIndex(settings: List<AlarmFilterItem>?, name: String?, value: Int): Int {
        var idx = 0
        if (settings != null) {
            for (i in settings.indices) {
                val setting = settings[i]
                if (setting.value == value && setting.name == name) {
                    idx = i
                    break
                }
            }
        }
        return idx
    }

    // Returns the first state with the given value, or null while the states are not loaded.
    private fun findStateById(stateValue: Int): AlarmFilterItem? {
        val states = states ?: return null
        for (i in states.indices) {
            if (states[i].value == stateValue) {
                return states[i]
            }
        }
        return null
    }

    // Request code 1 is the one openAssignTo uses. The picked name is removed from the intent once
    // read, and nothing is sent when it equals the current assignee. The localized no-one label is
    // sent as an empty AssignedTo, while the label itself is stored in the alarm and in the
    // spinner slot.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val assignTo = data!!.getStringExtra("Username")
                data.removeExtra("Username")
                if (assignTo != null && assignTo != alarm!!.assignedTo) {
                    val videoProps: MutableMap<String, String> = HashMap()
                    if (assignTo == resources.getString(R.string.assign_to_no_one)) {
                        videoProps["AssignedTo"] = ""
                    } else {
                        videoProps["AssignedTo"] = assignTo
                    }
                    if (!mainApp!!.updateVideoProperties(alarm!!.alarmId, videoProps)) {
                        showUpdateError()
                    } else {
                        alarm!!.assignedTo = assignTo
                        assignNames[0] = assignTo
                        assignAdapter!!.notifyDataSetChanged()
                        resetAlarmsFragment()
                    }
                }
            }
        }
    }

    // Posts to the UI thread because applySetting, which calls this, also runs on IO in
    // closeAlarm.
    private fun showUpdateError() {
        activity?.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.alarms_updateErrorTitle))
                    .setMessage(getString(R.string.alarms_updateErrorMsg))
                    .setNegativeButton(R.string.dlgOKBtn, null)
            createHolder().showBuilderInContext(builder, activity).setCancelable(true)
        }
    }

    // Reads the id that newInstance stored; args!! throws when the fragment was created without
    // arguments.
    private fun readAlarmId(): Boolean {
        val args = arguments
        alarmId = args!!.getString(ALARM_ID)
        return true
    }

    // On a background thread, reports the video container's size for the current player's video id
    // to mainApp; a missing container is reported as 0 by 0.
    fun updateDisplaySize() {
        val thread = Thread {
            val pid = getPlayer()?.videoId
            mainApp.setImageSize(pid, getVideoContainer()?.width ?: 0, getVideoContainer()?.height ?: 0)
        }
        thread.start()
    }


    // Request parameters for a transcoded frame: the container's width and height as strings, the
    // alarm timestamp under Time, and the downsampling flag as Yes or No.
    fun buildUpdateParams(): HashMap<String, String> {
        val videoProps = HashMap<String, String>()
        videoProps["DestWidth"] = getVideoContainer()?.width.toString()
        videoProps["DestHeight"] = getVideoContainer()?.height.toString()
        videoProps["Time"] = alarm!!.timestamp.toString()
        videoProps["UserInitiatedDownsampling"] = if (mainApp!!.isUserInitiatedDownsampling()) "Yes" else "No"
        return videoProps
    }

    // Used instead of video: a centered alarm icon on the primary-colour background.
    private fun showAlarmIcon() {
        val image = getPreviewImage()
        if (image != null) {
            image.visibility = View.VISIBLE
            image.scaleType = ImageView.ScaleType.CENTER
            image.setImageResource(R.drawable.alarm_output_icons)
            image.setBackgroundResource(R.color.colorPrimary)
        }
    }

    // Play and pause are hidden, so only the fullscreen button stays, and onViewCreated wires it
    // to openPlayback.
    protected override fun onLoadContent() {
        hidePlayButton()
        hidePauseButton()
        showFullscreenButton()
    }

    // Acts only when a player exists and is not playing. It marks the player stopped, then on a
    // worker thread sends message 3 to the message handler, refreshes the pull flag and requests a
    // transcoded frame built from buildUpdateParams.
    override fun refreshData() {
        val player = getPlayer()
        if (player != null && !isPlaying()) {
            player.setStopped(true)
            val thread = Thread {
                val preview = getPreviewImage()
                if (preview != null) {
                    messageHandler().sendEmptyMessage(3)
                    player.refreshPullFlag()
                    player.playTranscoded(buildUpdateParams())
                }
            }
            thread.start()
        }
    }

    // Always reports the item as handled.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
        }
        return true
    }

    // Switches to the UI thread before touching the preview image.
    override fun onDataChanged() {
        if (activity != null) {
            activity!!.runOnUiThread { if (getPreviewImage() != null) getPreviewImage()!!.visibility = View.VISIBLE }
        }
    }

    // Handler() with no looper binds to the thread that constructs the fragment. It hides the
    // loading container for message 101 even when obj is null after a failed fetch.
    private val handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 101) {
                hideLoadingContainer()

                if (msg.obj != null) {
                    handleMessageSetupAlarm(msg.obj as AlarmsFragment.Alarm)
                }
            }
        }
    }

    // Notifies the listener first and fills fields only while a view exists. It then shows the
    // icon or starts the player at the alarm time, posting refreshData so the container is laid
    // out before its size is read. The sheet is updated last because isEmergencyAlarm reads the
    // cached alarm.
    private fun handleMessageSetupAlarm(alarm: AlarmsFragment.Alarm) {
        listener?.onCameraIdChanged(alarm.cameraId)

        if (hasView()) {
            populateFieldValues()
        }

        // An all-zero camera id means the alarm has no camera to play
        if (alarm.cameraId == "00000000-0000-0000-0000-000000000000") {
            showAlarmIcon()
        } else {
            startPlayer(alarm.cameraId, alarm.time)

            getVideoContainer()?.post {
                refreshData()
            }
        }

        updateEmergencySheet(alarm, emergencySheet)
    }

    // Order matters here: states and priorities are loaded before their spinners are built, and
    // the assign slot is written before updateAssignAdapter. An empty assignee shows the no-one
    // label. When alarmOptions is null or empty, lists loaded earlier are kept.
    private fun populateFieldValues() {
        setViewText(R.id.alarm_name, alarm!!.name)
        setViewText(R.id.alarm_msg, alarm!!.message)
        setViewText(R.id.alarm_date, alarm!!.date)
        setViewText(R.id.alarm_time, alarm!!.time)
        setViewText(R.id.alarm_description, alarm!!.description)
        setViewText(R.id.alarm_source, alarm!!.source)
        if (view != null) {
            setToolbarTitle(alarm!!.name)
        }

        assignNames[0] = if (alarm!!.assignedTo == "") {
            getString(R.string.assign_to_no_one)
        } else {
            alarm!!.assignedTo
        }

        val alarmOptions = mainApp!!.alarmOptions
        if (alarmOptions != null && alarmOptions.isNotEmpty()) {
            states = alarmOptions["States"]
            priorities = alarmOptions["Priorities"]
        }

        if (states != null && states!!.isNotEmpty()) {
            setupStateSpinner()
        }

        if (priorities != null && priorities!!.isNotEmpty()) {
            setupPrioritySpinner()
        }

        updateAssignAdapter()

        populateRelatedCameras()
    }

    // Builds a new adapter over assignNames each time; assignSpinner!! relies on onViewCreated
    // having found the spinner.
    private fun updateAssignAdapter() {
        assignAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.spinner_text_view_white,
            assignNames
        )
        assignAdapter!!.setDropDownViewResource(R.layout.spinner_drop_down_view_white)
        assignSpinner!!.adapter = assignAdapter
    }

    // Makes sure the alarm's own camera is in the related list. If no entry's id string equals
    // cameraId, an entry named after alarm.source is inserted at index 0, and UUID.fromString
    // throws when cameraId is not a UUID. For example, an alarm with two other cameras but not its
    // own ends up with three, so the button shows 3.
    private fun populateRelatedCameras() {
        val alarm = this.alarm!!

        val openRelatedCamerasButton = playbackButton!!

        var alarmCameraFound = false
        for (camera in alarm.relatedCameras) {
            if (camera.id.toString() == alarm.cameraId) {
                alarmCameraFound = true
                break
            }
        }

        if (!alarmCameraFound) {
            alarm.relatedCameras.add(
                0,
                RelatedCamera("", alarm.source, "", UUID.fromString(alarm.cameraId))
            )
        }

        if (alarm.relatedCameras != null && alarm.relatedCameras.size > 1) {
            openRelatedCamerasButton.visibility = View.VISIBLE
            openRelatedCamerasButton.text =
                getString(R.string.btn_see_cameras_alarm_details, alarm.relatedCameras.size)
        } else {
            openRelatedCamerasButton.visibility = View.GONE
        }
        openRelatedCamerasButton.setOnClickListener { openMultiCamera() }

        // Looked up in the activity, not the fragment view, so this only runs when the host layout
        // has txtCameraName; the first related camera supplies the name.
        val cameraNameView = requireActivity().findViewById<TextView>(R.id.txtCameraName)
        if (cameraNameView != null) {
            if (alarm.relatedCameras.isNotEmpty() && alarm.cameraId != "00000000-0000-0000-0000-000000000000") {
                cameraName = alarm.relatedCameras[0].name
                cameraNameView.visibility = View.VISIBLE
                cameraNameView.text = cameraName
            } else {
                cameraNameView.visibility = View.GONE
            }
        }
    }

    // Stops screen tracking and detaches from ConnectionManager; onResume attaches again.
    public override fun onPause() {
        super.onPause()
        screenTracker.stopTracking()
        ConnectionManager.removeListener(messageHandler())
    }

    // Removes the layout listener added in onViewCreated, so the old view stops calling back.
    override fun onDestroyView() {
        if (view != null) {
            view!!.removeOnLayoutChangeListener(this)
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        fragmentView = null
    }

    // A frame matches when its timestamp is less than 3000 away from the alarm's on either side;
    // an alarm at 10000 accepts 7001 through 12999.
    protected override fun matchesCommand(vCmd: VideoFrame): Boolean {
        return alarm != null && abs(vCmd.timestamp - alarm!!.timestamp) < 3000
    }

    // Tracking, the connectivity check and listener registration run on a worker thread. If
    // tracking starts while mainApp reports no connection, the network is marked available.
    public override fun onResume() {
        super.onResume()
        val thread = Thread {
            screenTracker.startTracking(activity)
            if (screenTracker.isTracking()) {
                if (!mainApp?.isConnected()!!) {
                    ConnectivityStateReceiver.markNetworkAvailable()
                }
            }
            ConnectionManager.addListener(messageHandler())
        }
        thread.start()
    }

    // Each start reloads the alarm, so returning from the assign or playback screens shows fresh
    // data.
    public override fun onStart() {
        super.onStart()
        loadAlarm()
    }

    // Runs only when there is a drawer layout and the host is a MainSpinnerActivity. It reloads
    // the first AlarmsFragment in the same fragment manager from 0.
    private fun resetAlarmsFragment() {
        val navigationContainer = requireActivity().findViewById<View>(R.id.drawer_layout)
        if (navigationContainer != null && activity is MainSpinnerActivity) {
            for (i in fragmentManager!!.fragments.indices) {
                if (fragmentManager!!.fragments[i] is AlarmsFragment) {
                    (fragmentManager!!.fragments[i] as AlarmsFragment).loadAlarms(0)
                    break
                }
            }
        }
    }

    // Does nothing without an alarm id. The camera name is added only if populateRelatedCameras
    // set it, and the static useLiveStart flag is cleared before the activity starts.
    private fun openPlayback() {
        if (alarmId != null && !alarmId!!.isEmpty()) {
            // Open the related camera in single playback
            val i = Intent(activity, PlaybackActivity::class.java)
            // Start from the alarm time and focus on this camera
            PlaybackActivity.useLiveStart = false
            i.putExtra("CameraId", alarm!!.cameraId)
            if (this::cameraName.isInitialized) i.putExtra("CameraName", cameraName)
            i.putExtra("CameraUpdateTime", alarm!!.timestamp)
            startActivityForResult(i, 115)
        }
    }

    // Passes the whole related-camera list, including any entry added by populateRelatedCameras,
    // wrapped in a Bundle, along with the alarm timestamp and message.
    private fun openMultiCamera() {
        // Open all the related cameras together in multi camera
        val i = Intent(activity, MultiCameraActivity::class.java)
        i.putExtra("MultiCameraFragmentType", MultiCameraActivity.ViewType.MultiCameraFragment_Events_or_Alarms)
        i.putExtra("MultiCameraTitle", alarm!!.message)
        i.putExtra("CameraName", alarm!!.source)
        val b = Bundle()
        b.putSerializable("RelatedCameras", alarm!!.relatedCameras)
        i.putExtra("RelatedCameras", b)
        i.putExtra("CameraStartTime", alarm!!.timestamp)
        i.putExtra("CameraShowLivePiP", true)
        startActivity(i)
    }

    // The background thread only checks connectivity; the picker starts at once, and its result
    // comes back in onActivityResult under code 1.
    private fun openAssignTo() {
        if (alarm != null) {
            val assignToThread = Thread {
                if (screenTracker.isTracking()) {
                    if (!mainApp?.isConnected()!!) {
                        ConnectivityStateReceiver.markNetworkAvailable()
                    }
                }
            }
            assignToThread.start()

            val assignToIntent = Intent(activity, AssignToActivity::class.java)
            val assignToBundle = Bundle()
            assignToBundle.putString("AlarmSourceId", alarm!!.sourceId)
            assignToIntent.putExtras(assignToBundle)
            startActivityForResult(assignToIntent, 1)
        }
    }

    // Collapses the sheet and logs the click on the main thread, then acknowledges and fetches the
    // alarm again on IO. The new fetch replaces the cached alarm even when acknowledging failed.
    // Fields are filled again only if an alarm came back and a view remains, and results show only
    // while an activity is attached.
    private fun acknowledgeAlarm() {
        lifecycleScope.launch {
            emergencySheet?.collapseSheet()
            mainApp?.analyticsTracker?.logEmergencyAlertButtonClicked("Acknowledge")
            val isSuccess = withContext(Dispatchers.IO) {
                val success = mainApp.acknowledgeAlarm(alarmId)
                alarm = mainApp.fetchAlarm(alarmId)
                success
            }
            val activity = activity
            if (activity != null) {
                if (alarm != null && view != null) populateFieldValues()
                resetAlarmsFragment()

                val message = if (isSuccess) {
                    getString(com.siemens.siveillancevms.R.string.emergency_alarm_notification_acknowledge)
                } else {
                    getString(com.siemens.siveillancevms.R.string.emergency_alarm_notification_update_failed)
                }
                showSnackbar(activity, message)
            }
        }
    }


    // Shows nothing when showWithCloseButton returns null.
    private fun showSnackbar(activity: FragmentActivity, message: String) {
        val snackbar = showWithCloseButton(activity, message)
        snackbar?.show()
    }

    // Returns before any UI change when no state has the value 11 or the alarm is missing.
    // applySetting runs on IO and, on success, the state spinner moves to that state on the main
    // thread. If the alarm already has that value and name, success is reported without a server
    // call.
    private fun closeAlarm() {
        val closeState: AlarmFilterItem = findStateById(11) ?: return
        val alarmStateText = alarm?.stateName ?: return
        val alarmState = alarm?.state ?: return

        lifecycleScope.launch {
            emergencySheet?.collapseSheet()
            mainApp?.analyticsTracker?.logEmergencyAlertButtonClicked("Close")
            val updateSuccess = withContext(Dispatchers.IO) {
                applySetting(closeState, alarmStateText, alarmState, "State")
            }
            val activity = activity
            if (activity != null) {
                if (updateSuccess) selectState(closeState)
                resetAlarmsFragment()

                val message = if (updateSuccess) {
                    getString(com.siemens.siveillancevms.R.string.emergency_alarm_notification_close)
                } else {
                    getString(com.siemens.siveillancevms.R.string.emergency_alarm_notification_update_failed)
                }
                showSnackbar(activity, message)
            }
        }
    }

    // Finds the item by equality in states; an item not in the list leaves the spinner as it is.
    private fun selectState(state: AlarmFilterItem) {
        val view = view ?: return
        val stateSpinner = view.findViewById<Spinner>(R.id.alarm_spinnerState) ?: return

        val statesIndex = states?.indexOf(state)
        if (statesIndex != null && statesIndex >= 0) {
            stateSpinner.setSelection(statesIndex)
        }
    }

    // Button handlers are attached and showSheet is posted only when the sheet goes from hidden to
    // visible, so repeated calls do not expand it again. On first creation the alarm is still null
    // here, so the call made after loading is the one that shows the sheet.
    private fun updateEmergencySheet(alarm: AlarmsFragment.Alarm?, sheetLayout: EmergencyAlarmsSheetLayout?) {
        if (alarm == null || sheetLayout == null) {
            return
        }
        if (isEmergencyAlarm()) {
            if (sheetLayout.visibility != View.VISIBLE) {
                sheetLayout.visibility = View.VISIBLE
                sheetLayout.setPrimaryButtonOnClickListener { acknowledgeAlarm() }
                sheetLayout.setSecondaryButtonOnClickListener { closeAlarm() }
                sheetLayout.post {
                    showSheet()
                }
            }
        } else {
            sheetLayout.visibility = View.GONE
        }
    }

    // True only when priorityLevel is 99 and state is 1; after closeAlarm changes the cached
    // state, the check turns false.
    private fun isEmergencyAlarm(): Boolean {
        val alarm = this.alarm
        return alarm != null && alarm.priorityLevel == 99 && alarm.state == 1
    }

    // Skips a sheet that is already expanded. The sheet is sized before it expands, so it opens at
    // the computed height, and the open is logged once per expansion.
    private fun showSheet() {
        if (emergencySheet == null || emergencySheet!!.isSheetExpanded()) {
            return
        }

        updateSheetLayout()
        emergencySheet!!.expandSheet()
        mainApp?.analyticsTracker?.logEmergencyAlertOpened()
    }

    // Cleared in onDestroy.
    private var fragmentView: ViewHolder? = null

    // Enables onOptionsItemSelected callbacks.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.alarm_details_fragment, container, false)
    }

    // The assign spinner is made non-clickable, and its touch listener consumes every event, so
    // lifting the finger opens the picker instead of a drop-down. The layout listener added here
    // is removed in onDestroyView.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playbackButton = view.findViewById(R.id.playbackButton)
        val fullscreenButton = getFullscreenButton()
        fullscreenButton?.setOnClickListener { openPlayback() }

        initCancelButton()
        initVideoView()

        val sp = view.findViewById<Spinner>(R.id.assign_to_spinner)
        assignSpinner = sp
        if (sp != null) {
            sp.isClickable = false
        }
        assignSpinner?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                openAssignTo()
            }
            true
        }

        initVideoControls()

        view.addOnLayoutChangeListener(this)

        emergencySheet = view.findViewById(R.id.standard_bottom_sheet)
        updateEmergencySheet(alarm, emergencySheet)
    }

    companion object {
        private const val ALARM_ID = "ALARM_ID"

        /**
         * The listener is stored on the instance, and only the alarm id goes into the arguments
         * bundle.
         */
        @JvmStatic
        fun newInstance(alarmId: String, listener: AlarmListener?): AlarmDetailFragment {
            val fragment = AlarmDetailFragment()
            val args = Bundle()
            fragment.listener = listener
            args.putString(ALARM_ID, alarmId)
            fragment.arguments = args
            return fragment
        }
    }

    interface ViewHolder
}
