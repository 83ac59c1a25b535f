/*
 * Shows a locked screen in a dialog fragment and keeps it up until biometric authentication
 * succeeds. onCreateView builds the authenticator with this fragment as its callback.
 * onViewCreated then sets up the splash art and the unlock button, picks up the activity as a
 * second listener, switches the application to offline mode and starts the first prompt. A
 * successful result is passed to that listener, offline mode is cleared and the dialog closes. An
 * error does nothing, so the screen stays until the unlock button starts another attempt, and the
 * dialog's back handling needs a double press to close the app.
 */
package app.ui

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import app.manager.BiometricAuthenticator
import app.manager.BiometricCallback
import app.navigation.ScreenUtils
import alarmfilter.ViewIds
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

class BiometricLockFragment : BaseSplashFragment(), View.OnClickListener, BiometricCallback {

    /**
     * Time in milliseconds of the last back press. Starting at 0 makes the first press always show
     * the toast rather than close the app.
     */
    private var lastBackPressTime = 0L

    private lateinit var biometrics: BiometricAuthenticator

    /**
     * Set in onViewCreated only when the hosting activity implements BiometricCallback. Otherwise
     * it stays null and a successful result is not passed on.
     */
    private var biometricListener: BiometricCallback? = null

    @Override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The authenticator is built here because onViewCreated calls authenticate right after
        // this, and the lateinit field must be set by then.
        biometrics = BiometricAuthenticator.Builder()
            .setFragment(this)
            .setCallback(this)
            .build()

        return inflater.inflate(R.layout.locked_screen, container, false)
    }

    override fun onAuthSucceeded(result: BiometricPrompt.AuthenticationResult) {
        biometricListener?.onAuthSucceeded(result)
        // This undoes the offline flag that onViewCreated sets before the prompt starts, and it
        // runs after the activity has received the result.
        MainApplication.offlineMode = false
        dismiss()
    }

    override fun onAuthError(errorCode: Int, errorMessage: String) {
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.attributes?.windowAnimations = R.style.FadeExitAnimation
        application = activity?.application as MainApplication
        val splashImage = requireView().findViewById<ImageView>(ViewIds.welcomeImage)
        val splashLogo = requireView().findViewById<ImageView>(ViewIds.welcomeLogo)
        setupSplashImage(splashImage, splashLogo)

        requireView().findViewById<Button>(ViewIds.unlockButton).setOnClickListener(this)

        activity?.let {
            if (ScreenUtils.isLargeScreen(it)) {
                requireView().findViewById<RelativeLayout?>(ViewIds.welcomeLogoHolder)?.let { logoHolder ->
                    onViewReady(logoHolder)
                }
            }
        }
        if (activity is BiometricCallback) {
            biometricListener = activity as BiometricCallback
        }

        // The application stays in offline mode for as long as the lock screen is waiting for
        // authentication.
        MainApplication.offlineMode = true
        biometrics.authenticate()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog: Dialog =
            object : Dialog(requireActivity(), theme) {
                override fun onBackPressed() {
                    // a second back press within 2 seconds closes the app
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        getActivity()?.finishAffinity()
                    } else {
                        Toast.makeText(getActivity(), R.string.biometrics_locked_screen_back_tapped, Toast.LENGTH_SHORT).show()
                    }
                    // The time is updated on every press. For example, a press at 10000 shows the
                    // toast, a press at 11500 closes the app since 12000 > 11500, and a press at
                    // 12500 would instead show the toast again.
                    lastBackPressTime = System.currentTimeMillis()
                }
            }
        return dialog
    }

    @Override
    override fun onClick(v: View) {
        when (v) {
            // The clicked view is compared with the button found again in the layout. Only the
            // unlock button has this listener, so each click starts a new prompt.
            requireView().findViewById<Button>(ViewIds.unlockButton) -> {
                biometrics.authenticate()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val splashImage = requireView().findViewById<ImageView>(ViewIds.welcomeImage)
        val splashLogo = requireView().findViewById<ImageView>(ViewIds.welcomeLogo)
        setupSplashImage(splashImage, splashLogo)
    }

    @Override
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        fun create(): BiometricLockFragment {
            return BiometricLockFragment()
        }
    }
}
