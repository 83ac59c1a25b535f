/*
 * Shows an analytics consent dialog over the splash art, with accept, decline and later buttons.
 * onViewCreated builds the consent text by inserting the application's privacy policy link into a
 * string resource and renders it as clickable HTML. Each button maps to an analytics mode of 1, -1
 * or 0. That mode is stored on the application and the tracker is refreshed. After any click the
 * listener given to create is notified and the dialog is dismissed.
 */
package app.ui

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.navigation.ScreenUtils
import alarmfilter.ViewIds
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

class ConsentFragment : BaseSplashFragment(), View.OnClickListener {

    @Override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.consent_screen, container, false)
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.attributes?.windowAnimations = R.style.FadeExitAnimation
        application = activity?.application as MainApplication
        val splashImage = requireView().findViewById<ImageView>(ViewIds.welcomeImage)
        val splashLogo = requireView().findViewById<ImageView>(ViewIds.welcomeLogo)
        setupSplashImage(splashImage, splashLogo)
        requireView().findViewById<Button>(ViewIds.consentAccept).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.consentDecline).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.consentLater).setOnClickListener(this)

        // The privacy policy link is put into the format string. The result is then parsed as
        // HTML, and LinkMovementMethod makes its links respond to taps.
        val consentText = getString(R.string.consent_screen_msg, application?.getPrivacyPolicyHtmlLink())

        requireView().findViewById<TextView>(ViewIds.consentText).let { textView ->
            textView.text = HtmlCompat.fromHtml(consentText, HtmlCompat.FROM_HTML_MODE_LEGACY)
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
        activity?.let {
            if (ScreenUtils.isLargeScreen(it)) {
                requireView().findViewById<RelativeLayout?>(ViewIds.welcomeLogoHolder)?.let { logoHolder ->
                    onViewReady(logoHolder)
                }
            }
        }
    }

    @Override
    override fun onClick(v: View) {
        // 1 = accepted, -1 = declined, 0 = decide later
        when (v) {
            requireView().findViewById<Button>(ViewIds.consentAccept) -> {
                applyConsentChoice(1)
            }
            requireView().findViewById<Button>(ViewIds.consentDecline) -> {
                applyConsentChoice(-1)
            }
            requireView().findViewById<Button>(ViewIds.consentLater) -> {
                applyConsentChoice(0)
            }
        }
        // This runs after every click, whichever branch matched, and always passes 50 to the
        // listener.
        listener.onPositionSelected(50)
        dismiss()
    }

    /**
     * The new mode is stored on the application first, and only then is the tracker asked to
     * update its tracking state.
     */
    private fun applyConsentChoice(accepted: Int){
        application?.setAnalyticsMode(accepted)
        application?.getAnalyticsTracker()?.updateTrackingState()
    }

    /**
     * Runs the splash setup again after a configuration change such as a rotation, using the views
     * already in the layout.
     */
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
        /**
         * Attaches the listener that onClick notifies before it dismisses the dialog.
         */
        fun create(eventListener: BaseSplashFragment.OnPositionSelectedListener): ConsentFragment {
            return ConsentFragment().also { it.listener = eventListener }
        }
    }
}
