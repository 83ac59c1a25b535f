/*
 * Builds the ordered rows of two settings screens and writes single values into the shared
 * preferences. Each getter returns a new list on every call. The list is filled from localized
 * strings and resource arrays taken from the application. Flags are read at call time, so which
 * rows appear can change between calls. Rows that store a value get the same SharedPreferences
 * object and a key of their own, so each row reads and writes its own entry. The three save
 * methods write one key each, independently of any list.
 */
package app.settings

import android.content.SharedPreferences
import app.manager.BiometricAuthenticator
import app.settings.item.BasicItem
import app.settings.item.InfoItem
import app.settings.item.OptionListItem
import app.settings.item.PageOptionItem
import app.settings.item.Setting
import app.settings.item.StaticItem
import app.settings.item.TextItem
import app.settings.item.ToggleItem
import app.settings.item.VideoItem
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

/**
 * The only state is the preferences object and the application, both passed in. Nothing is cached,
 * so each list reflects the resources and flags as they are when it is built.
 */
class SettingsListProvider(private val preferences: SharedPreferences, private val app: MainApplication) : SettingsRepository {

  /**
   * Each save opens a new editor and calls apply(). apply() updates the in-memory preferences at
   * once and writes to disk in the background, with no result or error returned to the caller. A
   * key must keep one type: storing an Int here under a key later read as a String or Boolean
   * makes that typed read throw ClassCastException.
   */
  override fun saveInt(key: String, value: Int) {
    preferences.edit().putInt(key, value).apply()
  }

  /**
   * Same pattern as saveInt, with the same rule that a key keeps one stored type.
   */
  override fun saveString(key: String, value: String) {
    preferences.edit().putString(key, value).apply()
  }

  /**
   * Same pattern as saveInt. Boolean toggle keys such as "KeepAlive" would be written with this
   * method if saved through the repository.
   */
  override fun saveBoolean(key: String, value: Boolean) {
    preferences.edit().putBoolean(key, value).apply()
  }

  /**
   * The order of the add calls is the display order: general header and toggles, video header and
   * rows, controls header and rows, help and about, then debug rows on an emulator. Titles use the
   * current locale. Content descriptions come from getStringLocaleEN, so they stay the same in
   * every language. The section headers add a "Title_" prefix to theirs.
   */
  override fun getGeneralSettingList(): ArrayList<Setting> {

      // apply runs every add on the new list and then returns that list. Callers get their own
      // copy each time and can change it without affecting later calls.
      return ArrayList<Setting>().apply {
          // General settings
          add(BasicItem(
              title = app.getString(R.string.general_setting_title),
              contentDescription = "Title_" + app.getStringLocaleEN(R.string.general_setting_title))
          )
          // The key string is the stored preference name. Renaming it makes existing users fall
          // back to defaultToggled. itemId and contentDescription only identify the row.
          add(BasicItem.StoredToggleItem(
              title = app.getString(R.string.keepalive_pref_title),
              description = app.getString(R.string.keepalive_pref_summary),
              contentDescription = app.getStringLocaleEN(R.string.keepalive_pref_title),
              itemId = R.string.keepalive_pref_title,
              sharedPreferences = preferences,
              key = "KeepAlive",
              defaultToggled = false
          ))

          // The boolean resource decides whether this row exists. When it is false, the row is
          // left out, but any value already stored under "HideDemoServer" is kept, because this
          // code never removes keys.
          if (app.resources.getBoolean(R.bool.oem_enable_demo_server)) {
              add(BasicItem.StoredToggleItem(
                  title = app.getString(R.string.hide_demoserver_title),
                  description = app.getString(R.string.hide_demoserver_summary),
                  contentDescription = app.getStringLocaleEN(R.string.hide_demoserver_title),
                  itemId = R.string.hide_demoserver_title,
                  sharedPreferences = preferences,
                  key = "HideDemoServer",
                  defaultToggled = false
              ))
          }

          // Unlike the other toggles, this one passes no defaultToggled, so the item's own default
          // applies. It also passes defaultIntValue (stored as an int), which the other items here do not
          // set.
          if (app.isPushFeatureEnabled) {
              // The description substitutes app.privacyPolicyHtmlLink into the resource string's
              // placeholder. The push row below substitutes the localized privacy policy label
              // instead.
              add(BasicItem.StoredToggleItem(
                  title = app.getString(R.string.provide_usage_data),
                  description = app.getString(R.string.usage_data_description, app.privacyPolicyHtmlLink),
                  contentDescription = app.getStringLocaleEN(R.string.provide_usage_data),
                itemId = R.string.provide_usage_data,
                sharedPreferences = preferences,
                key = "AnalyticsMode",
                defaultIntValue = -2
              ))
          }
          // The description is formatted with the localized privacy policy label. defaultToggled
          // true means notifications count as on until the user turns them off.
          if (!app.isPushDisabledForApp) {
              // This check is independent of isPushFeatureEnabled above. Depending on the two
              // flags, both, either or neither of the usage data and push rows can appear.
              add(BasicItem.StoredToggleItem(
                  title = app.getString(R.string.push_notifications_title),
                  description = app.getString(R.string.push_notifications_description, app.getString(R.string.privacy_policy)),
                  contentDescription = app.getStringLocaleEN(R.string.push_notifications_title),
                  itemId = R.string.push_notifications_title,
                  sharedPreferences = preferences,
                  key = "PushNotifications",
                  defaultToggled = true
              ))
          }

          // Availability is checked against the application context each time the list is built.
          // If the result differs between calls, the next list gains or loses the row.
          if (BiometricAuthenticator.isAvailable(app.applicationContext)) {
              // This row sits in the general section but uses VideoItem.Toggle. VideoItem types
              // take englishTitle, keyResId and defaultValue, where the BasicItem types take
              // contentDescription, itemId and defaultToggled.
              add(VideoItem.Toggle(
                  title = app.getString(R.string.biometrics_settings_title),
                  description = app.getString(R.string.biometrics_settings_description),
                  englishTitle = app.getStringLocaleEN(R.string.biometrics_settings_title),
                  keyResId = R.string.biometrics_settings_title,
                  preferences = preferences,
                  key = "BiometricsEnrollment",
                  defaultValue = false))
          }

          // Video settings
          addAll(arrayOf<Setting>(
              VideoItem(
                  title = app.getString(R.string.video_quality_setting_title),
                  englishTitle = "Title_" + app.getStringLocaleEN(R.string.video_quality_setting_title)
              ),
              VideoItem.OptionList(
                  title = app.getString(R.string.fps_pref_title),
                  description = app.getString(R.string.fps_pref_summary),
                  keyResId = R.string.fps_pref_title,
                  page = app.getString(R.string.fps_pref_title),
                  optionsList = ArrayList(app.resources.getStringArray(R.array.FPSSettings).asList()),
                  preferences = preferences,
                  key = "FPS",
                  defaultValue = "10 frames",
                  englishTitle = app.getStringLocaleEN(R.string.fps_pref_title)
              ),
              VideoItem.Toggle(
                  title = app.getString(R.string.bandwidth_pref_title),
                  description = app.getString(R.string.bandwidth_pref_summary),
                  englishTitle = app.getStringLocaleEN(R.string.bandwidth_pref_title),
                  keyResId = R.string.bandwidth_pref_title,
                  preferences = preferences,
                  key = "BandwidthOptimization",
                  defaultValue = true
              ),
              VideoItem.Toggle(
                  title = app.getString(R.string.downsampling_pref_title),
                  description = app.getString(R.string.downsampling_pref_summary),
                  englishTitle = app.getStringLocaleEN(R.string.downsampling_pref_title),
                  keyResId = R.string.downsampling_pref_title,
                  preferences = preferences,
                  key = "UserInitiatedDownsampling",
                  defaultValue = false
              ),
              VideoItem.Toggle(
                  title = app.getString(R.string.direct_streaming_settings_title),
                  description = app.getString(R.string.direct_streaming_settings_description),
                  englishTitle = app.getStringLocaleEN(R.string.direct_streaming_settings_title),
                  keyResId = 1,
                  preferences = preferences,
                  key = "DirectStreaming",
                  defaultValue = true
              ),
              VideoItem.Toggle(
                  title = app.getString(R.string.grid_keyframes_only_pref_title),
                  description = app.getString(R.string.grid_keyframes_only_pref_summary),
                  englishTitle = app.getStringLocaleEN(R.string.grid_keyframes_only_pref_title),
                  keyResId = R.string.grid_keyframes_only_pref_title,
                  preferences = preferences,
                  key = "GridKeyFramesOnly",
                  defaultValue = true
              ),
              VideoItem.Toggle(
                  title = app.getString(R.string.video_diagnostic_pref_title),
                  description = app.getString(R.string.video_diagnostic_pref_summary),
                  defaultValue = app.isDefaultOverlayEnabled,
                  englishTitle = app.getStringLocaleEN(R.string.video_diagnostic_pref_title),
                  keyResId = R.string.video_diagnostic_pref_title,
                  preferences = preferences,
                  key = "VideoDiagnosticsOverlay")
          ))

          // Header for the controls section. Like the other headers, its contentDescription gets the
          // "Title_" prefix.
          add(
              StaticItem(
                  title = app.getString(R.string.controls_setting_title),
                  contentDescription = "Title_" + app.getStringLocaleEN(R.string.controls_setting_title)))

          // The row is bound to "Playback_AutoHide" with false passed as its default. Named
          // arguments are used, so the parameter order of StaticItem.PreferenceToggle does not
          // matter here.
          add(
              StaticItem.PreferenceToggle(
                  sharedPreferences = preferences,
                  title = app.getString(R.string.autohide_video_controls_setting_title),
                  description = app.getString(R.string.autohide_video_controls_setting_summary),
                  contentDescription = app.getStringLocaleEN(R.string.autohide_video_controls_setting_title),
                  itemId = R.string.autohide_video_controls_setting_title,
                  key = "Playback_AutoHide",
                  defaultToggled = false))

          // The option page uses the row title as its page title. Its choices come from the
          // PTZSettings string array, and "PTZ Control" is passed as the default for
          // "PTZControlMode". If that text is changed, the array should be checked so the default
          // still matches one of its entries.
          add(
              StaticItem.PageOptionItemWithDefault(
                  title = app.getString(R.string.default_ptz_setting_title),
                  description = app.getString(R.string.default_ptz_setting_summary),
                  contentDescription = app.getStringLocaleEN(R.string.default_ptz_setting_title),
                  itemId = R.string.default_ptz_setting_title,
                  sharedPreferences = preferences,
                  key = "PTZControlMode",
                  page = app.getString(R.string.default_ptz_setting_title),
                  defaultValue = "PTZ Control",
                  optionsList = ArrayList(app.resources.getStringArray(R.array.PTZSettings).asList())))


          // Help and about
          add(InfoItem(
              title = app.getString(R.string.help_about_title),
              contentDescription = "Title_" + app.getStringLocaleEN(R.string.help_about_title)))

          // Neither help-and-about row is given a preferences object. Their keys ("HELP",
          // "VERSION") only name the rows; this code does not store anything under them.
          add(InfoItem.EditableItem(
              key = "HELP",
              title = app.getString(R.string.menu_milestone),
              description =  "",
              itemId = R.string.menu_milestone,
              contentDescription = app.getStringLocaleEN(R.string.menu_milestone)))
          // The description is built in two steps: the app_version string is read first, then
          // inserted into the label_version_text format.
          add(InfoItem.EditableItem(
              key = "VERSION",
              title = app.getString(R.string.client_version),
              description = app.getString(R.string.label_version_text, app.getString(R.string.app_version)),
              itemId = R.string.client_version,
              contentDescription = app.getStringLocaleEN(R.string.client_version)))

          // Debugging
          if (app.isEmulator) {
              // Debug rows are added only when app.isEmulator is true. Their header and zoom level
              // texts are plain English literals, not resources. The zoom level row is the only
              // one here that stores a value, under "TimelineZoomLevel", with "10 minutes" as its
              // default. The three build info rows pass TextItem arguments by position: false,
              // title, value text, -1, an empty string, then the English label. Reordering
              // TextItem's constructor parameters would silently shift these values, while the
              // named calls would still compile correctly.
              addAll(arrayOf<Setting>(
              TextItem(
                  title =  "Debug",
                  contentDescription = "Title_DEBUG"),

              TextItem.PageOptionWithKey(
                  key = "TimelineZoomLevel",
                  title = "Timeline zoom level",
                  description = "Zoom level of timeline",
                  itemId = -1,
                  page = "Choose zoom level of timeline",
                  defaultValue = "10 minutes",
                  sharedPreferences = preferences,
                  optionsList = ArrayList(app.resources.getStringArray(R.array.timeline_zoomlevel).asList()),
                  contentDescription = "TimelineZoomLevel"),

              TextItem(
                  false,
                  app.getString(R.string.label_build_number_text),
                  app.getString(R.string.build_number),
                  -1,
                  "",
                  app.getStringLocaleEN(R.string.label_build_number_text)),

              TextItem(
                  false,
                  app.getString(R.string.label_global_build),
                  app.getString(R.string.global_number),
                  -1,
                  "",
                  app.getStringLocaleEN(R.string.label_global_build)),

              TextItem(
                  false,
                  app.getString(R.string.label_branch_text),
                  app.getString(R.string.branch_name),
                  -1,
                  "",
                  app.getStringLocaleEN(R.string.label_branch_text))
              ))
          }
      }
  }

  /**
   * Builds the video push screen, which has three rows, each bound to its own key.
   * "CameraResolution" uses a separate option page with "auto" passed as its default.
   * "JPEGQuality" is an inline option list with no default passed. "VideoPushLocation" is a toggle
   * with false passed as its default. getResources() is the same accessor that the general list
   * reaches through the resources property.
   */
  override fun getVideoPushSettings() : ArrayList<Setting> {
      return ArrayList<Setting> ().apply {
          // The array mixes three item types. Adding it to an ArrayList<Setting> compiles because
          // each of them is accepted as a Setting. The rows appear in the order listed.
          addAll(arrayOf(
                  PageOptionItem(
                          title = app.getString(R.string.videopush_settings_resolution),
                          description =  app.getString(R.string.videopush_settings_resolution_summary),
                          contentDescription = app.getStringLocaleEN(R.string.videopush_settings_resolution),
                          itemId = R.string.videopush_settings_resolution,
                          page =  app.getString(R.string.videopush_settings_resolution),
                          sharedPreferences = preferences,
                          key = "CameraResolution",
                          optionsList = ArrayList(app.getResources().getStringArray(R.array.VideoPushQualitySettingsHD).asList()),
                          defaultValue = "auto"
                  ),

                  OptionListItem(
                          title = app.getString(R.string.videopush_settings_quality),
                          description =  app.getString(R.string.videopush_settings_quality_summary),
                          contentDescription = app.getStringLocaleEN(R.string.videopush_settings_quality),
                          itemId = R.string.videopush_settings_quality,
                          options = ArrayList(app.getResources().getStringArray(R.array.VideoPushQualitySettings).asList()),
                          sharedPreferences = preferences,
                          key = "JPEGQuality"
                  ),

                  ToggleItem(
                          title = app.getString(R.string.videopush_settings_location),
                          description =  app.getString(R.string.videopush_settings_location_summary),
                          contentDescription =  app.getStringLocaleEN(R.string.videopush_settings_location),
                          itemId = R.string.videopush_settings_location,
                          defaultToggled = false,
                          sharedPreferences = preferences,
                          key = "VideoPushLocation"
                  )
        ))
      }
  }
}
