/*
 * Reports user and server activity to Firebase Analytics, and writes a matching line to Logger for
 * each event whether or not tracking is on. updateTrackingState reads the stored analytics choice
 * and the app's state. It then sets statusText, which prefixes later log lines, and the
 * logFirebaseAnalytics flag that each sending method checks before it builds a Bundle and calls
 * logEvent. Until updateTrackingState runs, the flag stays false and statusText stays empty, so
 * events only reach Logger. Many events attach app.analyticsId as "ServerId", and getTimer keeps
 * one ElapsedTimer per key for callers that measure durations.
 */
package app.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import app.model.CameraModels
import logging.Logger
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ServerInfo

/**
 * Uses the application as its source of preferences, feature checks, the connection session and
 * the analytics id.
 */
class AnalyticsTracker(vApp: MainApplication) {
    private val app: MainApplication = vApp
    /**
     * Set only by updateTrackingState; each method that calls logEvent returns before sending
     * while this is false.
     */
    private var logFirebaseAnalytics: Boolean = false
    /**
     * Fetched once at construction; every event and the collection switch go through this one
     * instance.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(vApp)
    /**
     * Prefix of the Logger lines this class writes, showing the tracking outcome; it is joined
     * with no separator, e.g. "Tracking...Servers loaded: 3".
     */
    private var statusText = ""

    fun updateTrackingState() {
        // The preference file and key are read by name; a missing key yields -2, which like any
        // value other than 1 leaves tracking off.
        val sharedPreferences: SharedPreferences = app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
        val state: Int = sharedPreferences.getInt("AnalyticsMode", -2)
        // Tracking needs both the stored mode 1 and isPushFeatureEnabled; the two checks below can
        // then only turn it off, never on.
        var enabled = state == 1 && app.isPushFeatureEnabled;
        if (enabled) {
            // The emulator check comes first, so on an emulator the status reads "Blocked in
            // debug/sim." even when hasServerFeature() is also true.
            if (app.isEmulator) {
                // Debugging/development/simulator mode.
                statusText = "Blocked in debug/sim."
                enabled = false
            }
            else if (app.hasServerFeature()) {
                statusText = "Disabled on server."
                enabled = false;
            } else {
                statusText = "Tracking..."
            }
        } else {
            statusText = "NOT Tracking..."
        }
        // The outcome is logged on every call, so repeated calls record each change of state.
        Logger.log("Firebase Analytics", statusText)
        // The flag gates this class's own logEvent calls, while setAnalyticsCollectionEnabled
        // switches collection inside the Firebase SDK; both take the same value.
        this.logFirebaseAnalytics = enabled
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    fun logAppConfigServerAdded() {
        Logger.log("Firebase Analytics", statusText + "App config server added");
        // Logger has already recorded the event with the status prefix, so the local log stays
        // complete even when nothing is sent to Firebase.
        if (!logFirebaseAnalytics) return;
        // Events without parameters pass a null Bundle to logEvent.
        firebaseAnalytics.logEvent("AppConfigServerAdded", null);
    }

    fun logServersLoaded(serversFound: Int) {
        Logger.log("Firebase Analytics", statusText + "Servers loaded: " + serversFound);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putInt("Count", serversFound)
        firebaseAnalytics.logEvent("ServersLoaded", bundle);
    }

    fun logBiometricsEnabled(openedFromScreen: String) {
        Logger.log("Firebase Analytics", statusText + "Biometrics enable from screen: " + openedFromScreen);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("Screen", openedFromScreen)
        firebaseAnalytics.logEvent("BiometricsEnabled", bundle);
    }

    fun logBiometricsDisabled() {
        Logger.log("Firebase Analytics", statusText + "Biometrics disable from settings");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("BiometricsDisabled", null);
    }

    fun logBiometricsSkipped() {
        Logger.log("Firebase Analytics", statusText + "Biometrics - skip for now clicked");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("BiometricsSkipped", null);
    }

    fun logContinueLoginButtonClicked() {
        Logger.log("Firebase Analytics", statusText + "Continue login button clicked");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("ContinueLoginButtonClicked", null);
    }

    fun logSaveAndLoginLaterButtonClicked() {
        Logger.log("Firebase Analytics", statusText + "Save and login later button clicked");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("SaveAndLoginLaterButtonClicked", null);
    }

    fun logScreenButtonClicked(screenName: String) {
        Logger.log("Firebase Analytics", statusText + "Button clicked on screen: " + screenName);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("Screen", screenName)
        // analyticsId is put as it is; if it is null, the ServerId key is still added with a null
        // value.
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("ScreenButtonClicked", bundle)
    }

    fun logChangePasswordButtonClicked(screenName: String) {
        Logger.log("Firebase Analytics", statusText + "Change Password button clicked on screen: " + screenName);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("Screen", screenName)
        firebaseAnalytics.logEvent("ChangePasswordButtonClicked", bundle);
    }

    fun logChangePasswordReturnedFromBrowser() {
        Logger.log("Firebase Analytics", statusText + "Change Password flow - returned from browser");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("ChangePasswordReturnedFromBrowser", null);
    }

    fun logExternalLoginButtonClicked(providerDisplayName: String) {
        Logger.log("Firebase Analytics", statusText + "External login button clicked. Provider: " + providerDisplayName);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("ExternalLoginProvider", providerDisplayName)
        firebaseAnalytics.logEvent("ExternalLoginButtonClick", bundle);
    }

    fun logNonExternalLoginButtonClicked() {
        Logger.log("Firebase Analytics", statusText + "Non external login button clicked");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("NonExternalLoginButtonClick", null);
    }

    fun logEmergencyAlertButtonClicked(button: String) {
        Logger.log("Firebase Analytics", statusText + "Emergency alert button clicked " + button);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("EmergencyAlertButton", button)
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("EmergencyAlertButtonClicked", bundle);
    }

    fun logEmergencyAlertOpened() {
        Logger.log("Firebase Analytics", statusText + "Emergency alert opened");
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("EmergencyAlertOpened", bundle);
    }

    fun logAppFeatures() {
        var statusTextApp = statusText + "BiometricsFeatureEnrolled " + app.isBiometricsEnrolled;
        // The PictureInPicture setting is only reported when the feature is supported
        statusTextApp += if (app.hasPictureInPictureFeature())
            " PictureInPictureSetting " + app.isPictureInPictureAllowed
        else
            " PictureInPictureSetting is not supported by the device or OS version";

        Logger.log("Firebase Analytics", statusTextApp);

        if (!logFirebaseAnalytics) return;
        // Booleans go out as "Yes"/"No" strings, the same values logServerFeatures sends for its
        // flags.
        val biometricsFeatureEnrolled: String = if (app.isBiometricsEnrolled) "Yes" else "No"

        val bundle = Bundle()
        // The log text always mentions Picture-in-Picture, but the Bundle leaves out
        // PictureInPictureSetting when hasPictureInPictureFeature() is false.
        if (app.hasPictureInPictureFeature())
            bundle.putString("PictureInPictureSetting", if (app.isPictureInPictureAllowed) "Yes" else "No");
        bundle.putString("BiometricsFeatureEnrolled", biometricsFeatureEnrolled);
        firebaseAnalytics.logEvent("AppFeatures", bundle);
    }

    fun logScreenOpened(screenName: String, openedFromScreen: String? = null) {
        // A missing openedFromScreen shows as "null" in the log line but is left out of the
        // Bundle.
        Logger.log("Firebase Analytics", statusText + "Opened screen: " + screenName + " from screen: " + openedFromScreen);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("Screen", screenName)
        if (openedFromScreen != null)
            bundle.putString("OpenedFromScreen", openedFromScreen)
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("ScreenViews", bundle);
    }

    fun logScreenClosed(screenName: String, totalSecondsUsed: Int) {
        Logger.log("Firebase Analytics", statusText + "Closed screen: " + screenName + "Time spent (in seconds): " + totalSecondsUsed);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("Screen", screenName)
        bundle.putString("ServerId", app.analyticsId)
        bundle.putInt("ScreenTotalSecondsUsed", totalSecondsUsed)
        firebaseAnalytics.logEvent("ScreenClosed", bundle);
    }

    /**
     * Timers are created on first request and never removed, so later getTimer calls with the same
     * key return the same instance with its accumulated time.
     */
    private val timers = HashMap<String, ElapsedTimer>()
    fun getTimer(key: String): ElapsedTimer {
        var timer: ElapsedTimer? = timers[key]
        if (timer == null) {
            timer = ElapsedTimer()
            timers[key] = timer
        }
        return timer
    }

    fun logServerFeatures(session: MainApplication.ConnectionSession?) {
        // A null session produces neither a log line nor an event.
        if (session == null) return;
        val firebaseStatus = statusText
        Logger.log("Firebase Analytics", firebaseStatus + "Server features: " + session.userProperties);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("ServerId", app.analyticsId)
        var audioOutProperty = "No"
        var audioInProperty = "No"
        var bookmarksProperty = "No"
        var directStreamingProperty = "No"
        // Keys in this chain are renamed for the event, and keys not listed are ignored. The four
        // merged flags start at "No" and are only overwritten with "Yes", so iteration order does
        // not matter: SupportsOutgoingAudio="No" with SupportsOutgoingPTTAudio="Yes" gives
        // AudioOut="Yes".
        for ((key, value) in session.userProperties) {
            if (key == "ServerDescription") bundle.putString(
                "Description",
                value
            )
            else if (key == "SupportsAlarms") bundle.putString("Alarms", value)
            else if (key == "Exports") bundle.putString("Exports", value)
            else if (key == "Investigations") bundle.putString("Investigations", value)
            else if (key == "OutputsAndEvents") bundle.putString("Outputs", value)
            else if (key == "SupportsAccessControl") bundle.putString("AccessControl", value)
            else if (key == "VideoPush") bundle.putString("VideoPush", value)
            else if (key == "VideoPushLocation") bundle.putString("VideoPushLocation", value)
            else if (key == "VideoPushAudio") bundle.putString("VideoPushAudio", value)
            else if (
                (key == "SupportsOutgoingPTTAudio" && value == "Yes") || (key == "SupportsOutgoingAudio" && value == "Yes")
            ) {
                // value equals "Yes" in this branch, so the flag becomes "Yes".
                audioOutProperty = value!!
            } else if (key == "SupportsIncomingAudio" && value == "Yes") {
                audioInProperty = value!!
            } else if (key == "SupportsBookmarks" && value == "Yes") {
                bookmarksProperty = value!!
            } else if (
                (key == "DirectStreamingPlayback" && value == "Yes") || (key == "DirectStreamingLive" && value == "Yes")
            ) {
                directStreamingProperty = value!!
            } else if (key == "SupportsShare") bundle.putString("SupportsShare", value)
            else if (key == "SupportsSmartMap") bundle.putString("SupportsSmartMap", value)
            else if (key == "Authority") bundle.putString("AuthorityIDP", value)
        }
        // These four keys are always in the event, while the renamed keys above appear only when
        // the session reports them.
        bundle.putString("AudioOut", audioOutProperty)
        bundle.putString("AudioIn", audioInProperty)
        bundle.putString("SupportsBookmarks", bookmarksProperty)
        bundle.putString("DirectStreaming", directStreamingProperty)
        firebaseAnalytics.logEvent("ServerFeatures", bundle)
    }

    fun logServerConnected(session: MainApplication.ConnectionSession?) {
        if (session == null) return;
        // The connection type depends on isSecureConnection alone.
        val connectionType = if (session.isSecureConnection) "HTTPS" else "HTTP"
        var userType = "unknown"
        var rememberMe = "unknown"
        // Without server settings, UserType and RememberMeEnabled are sent as "unknown".
        val serverSettings: ServerInfo? = session.getServerSettings()
        if (serverSettings != null) {
            userType = serverSettings.userType
            rememberMe = if (serverSettings.rememberMeEnabled()) "Yes" else "No"
        }
        Logger.log("Firebase Analytics", statusText + "Server connected: " + connectionType + ". User type: " + userType + ". Remember me enabled: " + rememberMe);
        if (!logFirebaseAnalytics) return;
        // Other events attach ServerId even when it is null, but this one is skipped entirely when
        // analyticsId is null.
        if (app.analyticsId != null) {
            val analyticsBundle = Bundle()
            analyticsBundle.putString("Connection", connectionType)
            analyticsBundle.putString("ServerId", app.analyticsId)
            analyticsBundle.putString("UserType", userType)
            analyticsBundle.putString("RememberMeEnabled", rememberMe)
            firebaseAnalytics.logEvent("ServerConnected", analyticsBundle)
        }
    }

    fun logSmartMapLocation(locationAvailabilityState: String) {
        Logger.log("Firebase Analytics", statusText + "Smart map location availability when opened: " + locationAvailabilityState);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("IsAvailable", locationAvailabilityState)
        firebaseAnalytics.logEvent("SmartMapLocation", bundle)
    }

    /**
     * Counts every page of every entry as one view and takes the largest camera count on any
     * single page as MaxCamerasPerView. The total number of cameras comes from the current
     * session, not from the map.
     */
    fun logViewConfiguration(allCamerasAndViews: HashMap<String, ArrayList<CameraModels.CameraGroup?>>) {
        // Total number of all views from all pages and subpages
        var totalViews = 0
        var maxCamerasPerView = 0
        // Total number of cameras of the current connection session
        var totalCameras = 0

        for (viewName in allCamerasAndViews.keys) {
            val pages: ArrayList<CameraModels.CameraGroup?> = allCamerasAndViews[viewName]!!
            var totalCamerasInView = 0
            for (currentPage in pages) {
                totalViews++ // each page or subpage is a view
                val cameraItems: ArrayList<CameraModels.CameraItem>? = currentPage?.getCameras()
                if (cameraItems != null)
                    totalCamerasInView = cameraItems.size
                else
                    totalCamerasInView = 0
                // The "all cameras" view only counts when it is the only view
                if (if (!viewName.equals("ALLCAMERAS_ID", ignoreCase = true))
                        totalCamerasInView > maxCamerasPerView
                    else (allCamerasAndViews.keys.size == 1))
                    // Example: "Lobby" with pages of 4 and 9 cameras plus "ALLCAMERAS_ID" with 20
                    // gives TotalViews 3 and MaxCamerasPerView 9; with "ALLCAMERAS_ID" as the only
                    // key, its page sets the maximum without comparison.
                    maxCamerasPerView = totalCamerasInView
            }
        }
        Logger.log("Firebase Analytics", statusText + "Total views:" + totalViews);

        // Without a session or a camera list, TotalCameras stays 0.
        val session = app.getConnectionSession()
        val allCameras = session?.getAllCameras()
        if (allCameras != null)
            totalCameras = allCameras.size
        Logger.log("Firebase Analytics", statusText + "Total cameras:" + totalCameras);

        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putInt("TotalViews", totalViews)
        bundle.putInt("TotalCameras", totalCameras)
        bundle.putInt("MaxCamerasPerView", maxCamerasPerView)
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("ViewConfiguration", bundle)
    }

    fun logShareLinkCreated(shareLinkType: String) {
        Logger.log("Firebase Analytics", statusText + "Share link created. Link type: " + shareLinkType);
        if (!logFirebaseAnalytics) return;
        val shareLinkCreated = Bundle()
        shareLinkCreated.putString("ShareLinkType", shareLinkType)
        firebaseAnalytics.logEvent("ShareLinkCreated", shareLinkCreated)
    }

    /**
     * Sends the same ShareLinkType parameter as logShareLinkCreated under a different event name.
     */
    fun logShareLinkUsed(shareLinkType: String) {
        Logger.log("Firebase Analytics", statusText + "Share link used. Link type: " + shareLinkType);
        if (!logFirebaseAnalytics) return;
        val shareLinkCreated = Bundle()
        shareLinkCreated.putString("ShareLinkType", shareLinkType)
        firebaseAnalytics.logEvent("ShareLinkUsed", shareLinkCreated)
    }

    /**
     * Durations are numbered from 1: durations 4 and 7 give TimeOnScreen1=4 and TimeOnScreen2=7;
     * with none passed, the Bundle is sent empty.
     */
    fun logMelnoMexClosed(vararg durations: Int) {
        Logger.log("Firebase Analytics", statusText + "Feature promo closed. Screen durations: " + durations);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        for (i in durations.indices) {
            bundle.putInt("TimeOnScreen" + (i + 1), durations[i])
        }
        firebaseAnalytics.logEvent("MelnoMexClosed", bundle)
    }

    /**
     * ScreenIndex goes alongside the same numbered TimeOnScreen keys that logMelnoMexClosed
     * builds.
     */
    fun logMelnoMexSkipped(screenIndex: Int, vararg durations: Int) {
        Logger.log("Firebase Analytics", statusText + "Feature promo skipped. Screen durations: " + durations + " Screen index: " + screenIndex);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putInt("ScreenIndex", screenIndex)
        for (i in durations.indices) {
            bundle.putInt("TimeOnScreen" + (i + 1), durations[i])
        }
        firebaseAnalytics.logEvent("MelnoMexSkipped", bundle)
    }

    fun logNavigationCurrentTab(name: String, timeSpent: Int) {
        Logger.log("Firebase Analytics", statusText + "Navigation tab used Tab name: " + name + " Time Spent (in seconds): " + timeSpent);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("TabName", name)
        bundle.putInt("TimeSpent", timeSpent)
        firebaseAnalytics.logEvent("NavigationCurrentTab", bundle)
    }

    fun logPipDurationStayedOn(duration: String) {
        Logger.log("Firebase Analytics", statusText + "Total duration external pip stayed on: " + duration);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("Duration", duration)
        firebaseAnalytics.logEvent("DurationPipStayedOn", bundle)
    }

    fun logBookmarkButtonClicked(screenName: String) {
        Logger.log("Firebase Analytics", statusText + "Bookmark button clicked on screen: " + screenName);
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("Screen", screenName)
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("BookmarkButtonClicked", bundle)
    }

    fun logBookmarkButtonInPipClicked() {
        Logger.log("Firebase Analytics", statusText + "Bookmark button clicked from PiP mode");
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        // The screen name is fixed here, while logBookmarkButtonClicked takes it from the caller.
        bundle.putString("Screen", "Picture in picture")
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("BookmarkButtonInPipClicked", bundle)
    }

    fun logBookmarkEdited(screenName: String?) {
        Logger.log("Firebase Analytics", statusText + "Bookmark edited from screen: " + screenName);
        if (!logFirebaseAnalytics) return;
        // The log line is written even for a null or empty screen name, but such calls send no
        // event.
        if (screenName == null || screenName.isEmpty()) return;
        val bundle = Bundle()
        bundle.putString("Screen", screenName)
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("BookmarkEdit", bundle)
    }

    fun logBookmarkListTabOpened() {
        Logger.log("Firebase Analytics", statusText + "Bookmark list tab is opened");
        if (!logFirebaseAnalytics) return;
        val bundle = Bundle()
        bundle.putString("ServerId", app.analyticsId)
        firebaseAnalytics.logEvent("BookmarkListTab", bundle)
    }

    /** The server list came to the front. */
    fun reportServerListShown() = logScreenOpened("ServerList")

    fun reportServerListLink() {
        Logger.log("Firebase Analytics", statusText + "Server list opened from link");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("ServerListLinkOpened", null)
    }

    /** Removes the app's notifications still shown, once the list they point to is on screen. */
    fun clearNotifications() {
        // cancelAll removes every notification this app has posted, not only those tied to the
        // server list.
        NotificationManagerCompat.from(app).cancelAll()
    }

    fun logSmartMapCameraClicked() {
        Logger.log("Firebase Analytics", statusText + "Smart map camera clicked");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("SmartMapCameraClicked", null)
    }

    fun logSmartMapGridIconClicked() {
        Logger.log("Firebase Analytics", statusText + "Smart map grid icon clicked");
        if (!logFirebaseAnalytics) return;
        firebaseAnalytics.logEvent("SmartMapGridIconClicked", null)
    }
}
