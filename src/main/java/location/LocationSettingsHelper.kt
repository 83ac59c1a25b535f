/*
 * Drives the location permission and location settings flows for a FragmentActivity found from the
 * given context. Both activity-result launchers are registered while the helper is being
 * constructed, so it has to be built before that activity starts; if no activity is found, the
 * launchers stay null and the launch calls do nothing. checkLocationSettings asks the Play
 * services settings client about a high-accuracy request and reports through resultListener:
 * settings satisfied, a resolution dialog launched (its close later arrives as
 * onResolutionResult), or unresolved. Permission results are passed unchanged to
 * permissionListener.
 */
package location

import android.Manifest
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.manager.findFragmentActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.Priority

class LocationSettingsHelper(val context: Context?) {

    companion object {
        private const val UPDATE_INTERVAL_MS = 5000L
    }

    /**
     * Together with priority, this feeds the LocationRequest built in checkLocationSettings;
     * nothing shown changes either value.
     */
    private var updateIntervalMs = UPDATE_INTERVAL_MS

    private var priority: Int = Priority.PRIORITY_HIGH_ACCURACY

    /**
     * Built on first access, and null when the context yields no FragmentActivity.
     */
    val locationProvider: LocationProviderChecker? by lazy {
        findFragmentActivity(context)?.let { LocationProviderChecker(it) }
    }

    private val settingsLauncher: ActivityResultLauncher<IntentSenderRequest>? =
        findFragmentActivity(context)?.registerForActivityResult(
            contract = ActivityResultContracts.StartIntentSenderForResult(),
            callback = ::onActivityResult
        )

    /**
     * The result code is not inspected, so the listener learns only that the dialog closed, not
     * whether the user accepted.
     */
    private fun onActivityResult(activityResult: ActivityResult) {
        resultListener?.onResolutionResult()
    }

    /**
     * Must be set before checkLocationSettings runs; callbacks that arrive while it is null are
     * dropped.
     */
    var resultListener: LocationResultListener? = null


    interface LocationResultListener {
        fun onSettingsSatisfied(result: LocationSettingsResponse)
        fun onResolutionResult()
        fun onSettingsUnresolved()
    }

    interface PermissionResultListener {
        fun onPermissionsResult(permissions: Map<String, Boolean>)
    }

    private val permissionLauncher: ActivityResultLauncher<Array<String>>? =
        findFragmentActivity(context)?.registerForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
            callback = ::onPermissionResult
        )

    /**
     * Keys are permission names, and each value is true when that permission was granted.
     */
    private fun onPermissionResult(permissions: Map<String, Boolean>) {
        permissionListener?.onPermissionsResult(permissions)
    }

    var permissionListener: PermissionResultListener? = null

    fun isGpsEnabled(): Boolean {
        // The == true comparison turns a missing provider (null) into false.
        return locationProvider?.isAnyProviderEnabled() == true
    }

    fun hasCoarseLocationPermission(): Boolean {
        return context?.let {
            ContextCompat.checkSelfPermission(
                it,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } ?: false
    }

    fun hasFineLocationPermission(): Boolean {
        return context?.let {
            ContextCompat.checkSelfPermission(
                it,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } ?: false
    }

    /**
     * Requests fine and coarse location together, so the user sees a single prompt. The outcome
     * arrives asynchronously at permissionListener.
     */
    fun requestLocationPermissions() {
        permissionLauncher?.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    /**
     * Does nothing when context is null. Listener callbacks run later, when the settings task
     * completes.
     */
    fun checkLocationSettings() {
        context?.let {
            val locationRequest = LocationRequest.Builder(priority, updateIntervalMs).build()

            val requestBuilder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

            val settingsClient = LocationServices.getSettingsClient(it)
            val settingsTask =
                settingsClient.checkLocationSettings(requestBuilder.build())

            settingsTask.addOnCompleteListener { res ->
                // Stays true unless the settings are satisfied or a resolution was launched
                var showDialog = true
                try {
                    // Rethrows the task's failure as ApiException when it is one, which sends it
                    // to the catch below.
                    val result = res.getResult(ApiException::class.java)
                    resultListener?.onSettingsSatisfied(result)
                    showDialog = false
                } catch (exception: ApiException) {
                    // Any other status code skips this branch and ends in onSettingsUnresolved.
                    if (exception.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // If the cast or the intent send fails, showDialog stays true, so
                            // onSettingsUnresolved is reported instead.
                            val resolvableApiException = exception as ResolvableApiException
                            val intentRequest =
                                IntentSenderRequest.Builder(resolvableApiException.resolution)
                                    .build()
                            settingsLauncher?.launch(intentRequest)
                            showDialog = false
                        } catch (e: IntentSender.SendIntentException) {
                            //Ignore the error.
                        } catch (e: ClassCastException) {
                            //Ignore the error.
                        }
                    }
                }
                if (showDialog) {
                    resultListener?.onSettingsUnresolved()
                }
            }
        }
    }
}
