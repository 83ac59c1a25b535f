/*
 * Wraps BiometricPrompt so an activity or a fragment can show a biometric or device-credential
 * prompt and receive the result through a BiometricCallback. Builder collects the host and
 * callback, build runs the constructor, and init creates the prompt with a forwarding callback,
 * storing it in the companion's currentPrompt. authenticate builds the prompt text from string
 * resources and shows whatever prompt is stored there, so the instance built most recently decides
 * which prompt is used. The companion also checks enrollment status, shows a go-to-settings dialog
 * and places the lock screen fragment.
 */
package app.manager

import app.ui.BiometricLockFragment
import app.ui.ViewUtils
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.siemens.siveillancevms.R

/**
 * BiometricAuthenticator is a quasi-wrapper class for the BiometricPrompt API.
 * This class allows using the BiometricPrompt API with Activity or Fragment
 *
 * BiometricAuthenticator.Builder()
 *      .setFragment(this)
 *      .setCallback(this)
 *      .build()
 *      .authenticate()
 *
 * BiometricAuthenticator.Builder()
 *      .setActivity(this)
 *      .setCallback(this)
 *      .build()
 *      .authenticate()
 *
 * @param activity FragmentActivity? - host activity
 * @param fragment Fragment? - host fragment
 * @param callback BiometricCallback? - callback to receive auth result
 *
 */
class BiometricAuthenticator private constructor (
    val activity: FragmentActivity?,
    val fragment: Fragment?,
    val callback: BiometricCallback?,
) {

    init {
        val authCallback = object : BiometricPrompt.AuthenticationCallback() {
            // Every error reaches the callback; a toast is also shown unless the user cancelled,
            // using the activity or else the fragment's activity as context.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                callback?.onAuthError(errorCode, errString.toString())

                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                    val context = activity ?: fragment?.requireActivity()
                    Toast.makeText(context, R.string.biometrics_error, Toast.LENGTH_SHORT).show()
                }
            }

            // A biometric that is read but not recognised lands here while the prompt stays open,
            // so it is only logged and the callback is not told.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Log.w(
                    javaClass.simpleName,
                    "Authentication failed for an unknown reason"
                )
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                callback?.onAuthSucceeded(result)
            }
        }
        // The activity takes precedence when both hosts are set, and callbacks run on the main
        // thread through the main executor; with neither host the stored prompt becomes null.
        currentPrompt = if (activity != null) {
            BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                authCallback
            )
        } else if (fragment != null) {
            BiometricPrompt(
                fragment,
                ContextCompat.getMainExecutor(fragment.requireActivity()),
                authCallback
            )
        } else null
    }

    /**
     * Confirmation is turned off so passive biometrics can succeed without an extra tap. The
     * allowed set includes DEVICE_CREDENTIAL, which lets the user fall back to a PIN, pattern or
     * password. No negative button is set, as the library does not allow one together with device
     * credentials.
     */
    private fun buildPromptInfo(
        title: String,
        description: String,
    ): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .apply {
                setTitle(title)
                setDescription(description)
                setConfirmationRequired(false)
                setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                            or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                            or BiometricManager.Authenticators.BIOMETRIC_WEAK
                )
            }.build()
    }

    /**
     * Shows the biometric prompt.
     */
    fun authenticate() {
        // The strings come from the activity, or from the fragment's activity when no activity was
        // given.
        val promptInfo = if (activity != null) {
            val title = activity.getString(R.string.biometrics_prompt_title)
            val description = activity.getString(R.string.biometrics_prompt_description)
            buildPromptInfo(title, description)
        } else {
            val title = fragment!!.requireActivity().getString(R.string.biometrics_prompt_title)
            val description = fragment.requireActivity().getString(R.string.biometrics_prompt_description)
            buildPromptInfo(title, description)
        }

        currentPrompt?.authenticate(promptInfo)
    }

    companion object BiometricUtils {

        private const val LOCK_SCREEN_SEGUE = "LockedScreen"

        /**
         * Shared by all instances: each construction overwrites it, and authenticate uses it as
         * found.
         */
        private var currentPrompt: BiometricPrompt? = null

        /**
         * Uses the same authenticator mask as the prompt so these status checks match what
         * authenticate will allow.
         */
        private fun getAuthStatus(context: Context): Int {
            return BiometricManager.from(context).canAuthenticate (
                BiometricManager.Authenticators.BIOMETRIC_STRONG
                        or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        or BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
        }

        /**
         * True for every status other than missing hardware, including when nothing is enrolled or
         * the hardware is unavailable, so isEnrolled is the check that authentication can run now.
         */
        fun isAvailable(context: Context): Boolean
            = getAuthStatus(context) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE

        fun isEnrolled(context: Context): Boolean
            = getAuthStatus(context) == BiometricManager.BIOMETRIC_SUCCESS

        fun isNoneEnrolled(context: Context): Boolean
            = getAuthStatus(context) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED

        /**
         * Builds a dialog whose positive button runs settingOnClickListener and whose negative
         * button runs notNowOnClickListener, which may be null. It then marks the result
         * non-cancelable so the user has to pick one of the two.
         */
        fun showSettingsPrompt(
            context: Context,
            settingOnClickListener: DialogInterface.OnClickListener,
            notNowOnClickListener: DialogInterface.OnClickListener?,
        ) {
            createHolder().showBuilderInContext(
                ViewUtils
                    .createDialogBuilder(context, -1)
                    .setTitle(context.getString(R.string.biometrics_go_to_settings_title))
                    .setMessage(R.string.biometrics_go_to_settings_message)
                    .setPositiveButton(R.string.dlgSetBtn, settingOnClickListener)
                    .setNegativeButton(R.string.dlgCancelBtn, notNowOnClickListener), context
            )
                .setCancelable(false)
        }

        /**
         * One lock fragment is kept under a fixed tag. On API 29 an existing one is left alone and
         * nothing is added. Elsewhere it goes through remove and commitNow before a fresh instance is added
         * under the same tag.
         */
        fun showLockedScreen(fragmentManager: FragmentManager) {
            val lockScreenFragment =
                fragmentManager.findFragmentByTag(LOCK_SCREEN_SEGUE)

            val fragmentTransaction = fragmentManager.beginTransaction()

            if (lockScreenFragment != null) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    return
                }
                // commitNow removes the old fragment synchronously so the tag is free before the
                // new instance is added.
                fragmentManager.beginTransaction()
                    .remove(lockScreenFragment)
                    .commitNow()
            }
            fragmentTransaction.add(
                BiometricLockFragment.create(),
                LOCK_SCREEN_SEGUE
            )
            // Allowing state loss lets the lock screen be added even after the host's state has
            // been saved.
            fragmentTransaction.commitNowAllowingStateLoss()
        }
    }

    /**
     * Builder Class to create instances of BiometricAuthenticator.
     */
    class Builder {
        /**
         * All three stay null until set, and build passes them through unchecked.
         */
        private var activity: FragmentActivity? = null
        private var fragment: Fragment? = null
        private var callback: BiometricCallback? = null

        /**
         * Build BiometricAuthenticator with specified parameter, can be Activity or Fragment
         */
        fun build(): BiometricAuthenticator {
            return BiometricAuthenticator(activity, fragment, callback)
        }
        /**
         * Set the host activity for BiometricAuthenticator
         */
        fun setActivity(activity: FragmentActivity): Builder
                = apply { this.activity = activity }
        /**
         * Set the host fragment for BiometricAuthenticator
         */
        fun setFragment(fragment: Fragment): Builder
                = apply { this.fragment = fragment }
        /**
         * Set the BiometricCallback for BiometricAuthenticator
         */
        fun setCallback(callback: BiometricCallback): Builder
                = apply { this.callback = callback }
    }
}
