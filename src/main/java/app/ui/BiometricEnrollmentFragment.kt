/*
 * Shows a splash-style screen that offers biometric enrollment and records whether the user
 * accepted or skipped it. Tapping enroll either authenticates right away or, when nothing is
 * enrolled yet, sends the user to the OS security settings. The enrollmentPending flag carries
 * that detour across the trip, and onResume starts authentication once the user comes back. A
 * successful authentication and a skip both mark biometrics as shown, store the choice on the
 * application, log an analytics event and report position 60 to the listener. The authenticator is
 * built in onCreateView, so every authenticate call relies on that having run first.
 */
package app.ui

import android.content.DialogInterface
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
import app.navigation.FragmentNavigator
import app.navigation.ScreenUtils
import alarmfilter.ViewIds
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

class BiometricEnrollmentFragment : BaseSplashFragment(), View.OnClickListener, BiometricCallback {

    private lateinit var biometrics : BiometricAuthenticator

    //if the OS settings screen is accessed, authenticate when the user comes back
    private var enrollmentPending = false

    /**
     * The choice rests on BiometricAuthenticator's two enrollment checks; when neither "none
     * enrolled" nor "enrolled" holds, only an error toast is shown and no state changes.
     */
    private fun onEnrollClicked() {
        activity?.let { ctx ->
            if (BiometricAuthenticator.isNoneEnrolled(ctx)) {
                showEnrollDialog()
            } else if (BiometricAuthenticator.isEnrolled(ctx)) {
                biometrics.authenticate()
            } else {
                Toast.makeText(ctx, R.string.biometrics_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showEnrollDialog() {
        BiometricAuthenticator.showSettingsPrompt(requireActivity(),
            DialogInterface.OnClickListener { di, i -> onEnrollDialogConfirmed(di, i) }, null)
    }

    /**
     * The flag has to be set before the settings screen opens, because onResume on return is the
     * only place that reads it.
     */
    private fun onEnrollDialogConfirmed(di: DialogInterface?, i: Int) {
        di?.dismiss()
        enrollmentPending = true
        FragmentNavigator.openSecuritySettings(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // This is built here and not at declaration because the builder takes the fragment itself;
        // onResume and onEnrollClicked touch this lateinit, so reaching them before onCreateView
        // would throw.
        biometrics = BiometricAuthenticator.Builder()
            .setFragment(this)
            .setCallback(this)
            .build()

        return inflater.inflate(R.layout.biometric_enrollment_screen, container, false)
    }

    /**
     * dismissNow removes the screen synchronously before the listener hears 60, the same value the
     * skip path sends.
     */
    override fun onAuthSucceeded(result: BiometricPrompt.AuthenticationResult) {
        application?.markBiometricsShown()
        application?.setBiometricsEnrollment(true)
        application?.analyticsTracker?.logBiometricsEnabled("BiometricsEnrollmentFragment")
        dismissNow()
        listener.onPositionSelected(60)
    }

    /**
     * Errors change nothing, so the screen stays open and enroll or skip can be tapped again.
     */
    override fun onAuthError(errorCode: Int, errorMessage: String) {
    }

    override fun onResume() {
        super.onResume()
        if (enrollmentPending) {
            // The flag is cleared before authenticating so that later resumes, for example after
            // the prompt closes, don't trigger it again.
            enrollmentPending = false
            biometrics.authenticate()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        dialog?.window?.attributes?.windowAnimations = R.style.FadeExitAnimation

        // application is assigned here, after onCreateView, and the auth and skip handlers read it
        // through safe calls.
        application = activity?.application as MainApplication

        val welcomeImage = requireView().findViewById<ImageView>(ViewIds.welcomeImage)
        val welcomeLogo = requireView().findViewById<ImageView>(ViewIds.welcomeLogo)
        setupSplashImage(welcomeImage, welcomeLogo)

        requireView().findViewById<Button>(ViewIds.btnEnroll).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnSkip).setOnClickListener(this)

        //logo holder is only set up on larger screens
        activity?.let { ctx ->
            if (ScreenUtils.isLargeScreen(ctx)) {
                // The holder is handed to onViewReady only on large screens and only when the
                // lookup finds it.
                val root = requireView().findViewById<RelativeLayout>(ViewIds.welcomeLogoHolder)
                root?.let {
                    onViewReady(root)
                }
            }
        }
        // This global flag is set every time the view is created, whether or not the user later
        // enrolls.
        MainApplication.pushRegistered = true
    }

    /**
     * The clicked view is matched against the buttons found again by id; here the skip path stores
     * false and notifies the listener before calling dismiss.
     */
    override fun onClick(v: View) {

        if (v == view?.findViewById<Button>(ViewIds.btnEnroll)) {
            onEnrollClicked()
        } else if (v == view?.findViewById<Button>(ViewIds.btnSkip)) {
            application?.markBiometricsShown()
            application?.setBiometricsEnrollment(false)
            application?.getAnalyticsTracker()?.logBiometricsSkipped()
            listener.onPositionSelected(60)
            dismiss()
        }
    }

    /**
     * The splash image is set up again so that it follows the new configuration, for example after
     * rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {

        super.onConfigurationChanged(newConfig)

        val welcomeImage = requireView().findViewById<ImageView>(ViewIds.welcomeImage)
        val welcomeLogo = requireView().findViewById<ImageView>(ViewIds.welcomeLogo)
        setupSplashImage(welcomeImage, welcomeLogo)
    }

    companion object {
        /**
         * The listener is attached only here, and both the success and skip paths call it, so the
         * screen should be created through this factory.
         */
        fun newInstance(eventListener: BaseSplashFragment.OnPositionSelectedListener): BiometricEnrollmentFragment {
            val fragment = BiometricEnrollmentFragment()
            fragment.listener = eventListener
            return fragment
        }
    }
}
