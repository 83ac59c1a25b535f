package com.velvoza.mobile.ux.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import alarmfilter.ViewIds
import app.dialog.SettingsOptionDialog
import app.manager.BiometricAuthenticator
import app.manager.BiometricCallback
import app.manager.showWithCloseButton
import app.navigation.FragmentNavigator
import app.settings.SettingsListProvider
import app.settings.item.OptionState
import app.settings.item.Setting
import app.settings.item.ToggleSetting
import app.ui.adapters.SettingsAdapter
import settings.viewmodel.SettingsHost
import settings.viewmodel.SettingsOutputs
import settings.viewmodel.SettingsViewModel
import settings.viewmodel.ViewModelFactory
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ux.BaseActivity
import com.siemens.siveillancevms.R

class SettingsActivity : BaseActivity(), BiometricCallback {
    /**
     * Settings adapter
     */
    private var settingsAdapter: SettingsAdapter? = null

    /**
     * Shared settings preferences
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Stores if we come back from the device security settings
     */
    private var openedSecuritySettings = false

    /**
     * Biometric authenticator
     */
    private lateinit var biometrics: BiometricAuthenticator

    /**
     * Flag indicating that we pressed the biometrics toggle button
     */
    private var biometricsRequested = false

    /**
     * Source from which we came here
     */
    private var source: String = ""

    /**
     * Built on first access; the factory reads sharedPreferences, so that lateinit must already be
     * assigned or the first read throws. Only the "Main" and "VideoPush" sources assign it.
     */
    private val host: SettingsHost by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory {
                val application = application as MainApplication
                SettingsViewModel(application, SettingsListProvider(sharedPreferences, application))
            },
        ).get(SettingsViewModel::class.java)
    }

    // Location permission request
    private val locationPermissionLauncher : ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            onLocationPermissionResult(permissions)
        }

    private fun observeOutputs(outputs: SettingsOutputs) {
        outputs.data.observe(this) { updateItems(it) }

        // Biometrics toggle request
        outputs.biometricsRequested.observe(this) {
            // Stays true through the trip to the security settings, so the authentication started
            // in onResume afterwards still flips the enrollment. Both auth callbacks reset it.
            biometricsRequested = true

            if (BiometricAuthenticator.isNoneEnrolled(this)) {
                showBiometricSettingsPrompt()
            } else if (BiometricAuthenticator.isEnrolled(this)) {
                biometrics = BiometricAuthenticator
                    .Builder()
                    .setActivity(this)
                    .setCallback(this)
                    .build()
                biometrics.authenticate()
            } else {
                Toast.makeText(this, R.string.biometrics_error, Toast.LENGTH_SHORT).show()
            }
        }

        // Show option dialog
        outputs.dialogSelection.observe(this) {
            showOptionDialog(it)
        }

        // Open help
        outputs.helpRequested.observe(this) {
            vApp.openHelp()
        }

        // Show about screen
        outputs.versionRequested.observe(this) {
            showAboutScreen()
        }
    }

    /**
     * False when no item has the key "VideoPushLocation" or that item is not a ToggleSetting.
     */
    private fun hasLocationToggle(itemList: ArrayList<Setting>) =
        (itemList.find { setting -> setting.key == "VideoPushLocation" } as? ToggleSetting)?.toggled ?: false


    private fun onLocationPermissionResult(permissions: @JvmSuppressWildcards Map<String, @JvmSuppressWildcards Boolean>) {
        // Only the fine location result counts, so granting coarse location alone is handled as a
        // denial.
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            // Location permission allowed, VideoPush location is operational
        } else {
            // Permission denied, tell to user that this feature won't work next time he/she is trying to enable it.
            host.actions.setItemEnabled(R.string.videopush_settings_location, false)
            val text = getString(R.string.videopush_location_permission_needed, getString(R.string.app_name_full))
            showWithCloseButton(this, text)
        }
    }

    //region About screen
    private fun showAboutScreen() {
        Intent(this, AboutActivity::class.java)
            .apply {
                // With FLAG_ACTIVITY_SINGLE_TOP, an about screen already on top of the task is
                // reused instead of stacked.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("SettingsTitle", getString(R.string.lbl_about_client))
                startActivity(this)
            }
    }
    //endregion

    //region Option dialog
    // Display option dialog
    private fun showOptionDialog(option: OptionState) {
        // Create option dialog
        val dialog = SettingsOptionDialog(this)
        // Called when an option is selected
        val callback = object : SettingsOptionDialog.OptionSelectedCallback {
            override fun onOptionSelected(value: String) {
                // Update selected value result
                host.actions.updateItemValue(option.title, value)
            }
        }
        dialog.setupPage(option, callback).show()
    }
    //endregion

    //region Location permission request
    private fun requestLocationPermissionIfNeeded() {
        // Check location permission
        val state = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (state == PackageManager.PERMISSION_GRANTED) {
            // Location permission is already set, no need to do anything here
        } else {
            // Request the location permissions
            locationPermissionLauncher
                .launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ))
        }
    }
    //endregion

    private fun updateItems(items: ArrayList<Setting>) {
        // Request location permission (if needed and if some videoPush services use it)
        if (hasLocationToggle(items)) {
            requestLocationPermissionIfNeeded()
        }
        // The adapter is created once; later updates replace its items and refresh the existing
        // list.
        val adapter = settingsAdapter
        if (adapter == null) {
            // Instantiate settings adapter and initialize it
            settingsAdapter = SettingsAdapter(this, -1, items, host.actions)
            findViewById<ListView>(ViewIds.settingsList).setAdapter(settingsAdapter)
        } else {
            // Refresh settings adapter
            adapter.items = items
            adapter.notifyDataSetChanged()
        }
    }

    /*
        How it works:
    If we come from the main menu, we need to initialise the corresponding preferences and load all
    information. If we do not come from the main menu (like when from video push options), we need
    to retrieve the preferences and load settings as well. In both cases, we display a standard back
    button to allow the user to return to the previous screen.
     */
    private fun configureFromSource() {
        // Check source of calling SettingsActivity
        source = intent.getStringExtra(Setting::class.java.simpleName) ?: ""

        if (source == "Main") {
            // Come from main menu
            // Update toolbar title
            supportActionBar?.setTitle(getString(R.string.tab_settings))
            // Load preferences
            sharedPreferences = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE)

            // Load settings data
            host.actions.loadCameraSettings()
        } else if (source == "VideoPush") {
            // Come from Video Push Services list fragment

            // Update toolbar title
            supportActionBar?.setTitle(getString(R.string.video_push_setting_tab_title))
            // Load preferences
            sharedPreferences = vApp.getSharedPreferences("VideoPushPref_", MODE_PRIVATE)
            host.actions.loadSettings()
        }
        // Display back button from action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // Display a security settings opening dialog
    private fun showBiometricSettingsPrompt() {
        // Choosing the settings option sets openedSecuritySettings, which onResume checks to start
        // authentication on return. Declining sets the biometrics item to false.
        BiometricAuthenticator.showSettingsPrompt(this, { di, _ ->
            di?.dismiss()
            // Remember we are leaving this screen for the device security settings. We come back
            // to this screen when user getting back on the app with 'openedSecurity=true'
            openedSecuritySettings = true

            FragmentNavigator.openSecuritySettings(this)
        }, { _, _ ->
            // No biometrics enrolled, this may change from the security settings, so make it
            // enabled again (but off for now)
            host.actions.setItemEnabled(R.string.biometrics_settings_title, false)
        })
    }

    /**
     * Only a toggle press changes the stored enrollment; other authentications through this
     * callback just clear the flag.
     */
    override fun onAuthSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // In case the authentication was requested by pressing the biometrics toggle button
        // (settings) we need to retrieve the current enrollment status and revers it.
        if (biometricsRequested) {
            if (vApp.isBiometricsEnrolled) {
                vApp.setBiometricsEnrollment(false)
                host.actions.setItemEnabled(R.string.biometrics_settings_title, false)
                vApp.analyticsTracker.logBiometricsDisabled()
            } else {
                vApp.setBiometricsEnrollment(true)
                host.actions.setItemEnabled(R.string.biometrics_settings_title, true)
                vApp.analyticsTracker.logBiometricsEnabled("SettingsActivity")
            }
        }
        // Reset flag
        biometricsRequested = false
    }

    /**
     * The stored enrollment is left unchanged, and the toggle is set back to match it.
     */
    override fun onAuthError(errorCode: Int, errorMessage: String) {
        // In case the authentication was requested by pressing the biometrics toggle button
        // (settings) we update the state of the corresponding toggle.
        if (biometricsRequested) {
            // When dismissing the biometrics prompt, we need to ensure we got the correct state for
            // the biometrics toggle button as it may be dismissed after we come back from the
            // security settings.
            if (vApp.isBiometricsEnrolled) {
                host.actions.setItemEnabled(R.string.biometrics_settings_title, true)
            } else {
                host.actions.setItemEnabled(R.string.biometrics_settings_title, false)
            }
        }
        // Reset flag
        biometricsRequested = false
    }

    /**
     * Order matters: the layout must exist before updateItems looks up the list view, and
     * configureFromSource must assign sharedPreferences before the first read of host, which
     * builds the view model from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        configureFromSource()

        findViewById<ListView>(ViewIds.settingsList).divider = null

        observeOutputs(host.outputs)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Every item is reported as handled; only the home button has an effect, closing this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

    override fun onPause() {
        super.onPause()

        // Only the "Main" source passes its preferences to vApp on each pause; the video push
        // preferences are not passed here.
        if (source == "Main") {
            // Update preferences if needed (double check!)
            vApp.loadPreferences(sharedPreferences)
        }
    }

    override fun onResume() {
        super.onResume()

        vApp?.analyticsTracker?.updateTrackingState()
        settingsAdapter?.notifyDataSetChanged()

        // The session check only runs while connected, and the call inside only when
        // checkSessionAlive returns false; all of it happens on this thread rather than the main
        // thread.
        Thread {
            if (connectionWatcher.isServerConnected) {
                if (!(application as MainApplication).checkSessionAlive()) {
                    ConnectivityStateReceiver.markDisconnectedIfConnected()
                }
            }
        }.start()

        // Check if we come back from the device security settings. If so, biometrics data should
        // reflect the updated state.
        if (openedSecuritySettings) {
            // Cleared before authenticating so a later resume does not prompt again.
            openedSecuritySettings = false
            // And we authenticate the user to confirm the biometrics enrollment
            biometrics = BiometricAuthenticator
                .Builder()
                .setActivity(this)
                .setCallback(this)
                .build()
            biometrics.authenticate()
        } else {
            // In case we did not come from the security settings, we update the biometrics status.
            // Biometrics enrollment state should be reflected by the enrollment state.
            host.actions.setItemEnabled(R.string.biometrics_settings_title, vApp.isBiometricsEnrolled)
        }
    }

    companion object {
        @JvmStatic
        fun isLocationEnabled(context: Activity): Boolean {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // True when either the GPS or the network provider is enabled; false only when both
            // are off.
            return gps || network
        }
    }
}
