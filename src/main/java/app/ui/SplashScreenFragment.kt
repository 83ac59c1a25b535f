/*
 * Shows a splash dialog for two seconds, then reports position 40 to the listener and dismisses
 * itself. The timeout is posted from onViewCreated. If it fires while the fragment is not resumed,
 * startPending records it, and the next onResume posts the handoff to the view's queue. A set
 * finishPending instead makes onResume hand off directly. New instances come from the factory,
 * which assigns the listener.
 */
package app.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import alarmfilter.ViewIds
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

class SplashScreenFragment : BaseSplashFragment() {

    private var startPending = false
    private var finishPending = false
    private val splashDelayMs = 2000L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.splash_screen, container, false)
    }

    override fun onResume() {
        super.onResume()
        application?.setCurrentActivity(activity)

        // The flag is cleared first so a later resume does not repeat the handoff.
        if (startPending) {
            startPending = false
            // Posting runs the handoff after the current resume work finishes rather than inside
            // onResume.
            view?.post {
                listener.onPositionSelected(40)
                dismiss()
            }
            return
        }

        if (finishPending) {
            finishPending = false
            listener.onPositionSelected(40)
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dlg = dialog
        if (dlg != null) {
            // Applies FadeExitAnimation to the dialog window so dismissal fades out; skipped when
            // there is no dialog.
            dlg.window?.attributes?.windowAnimations = R.style.FadeExitAnimation
        }

        application = activity?.application as MainApplication

        val splashImage = view.findViewById<View>(ViewIds.welcomeImage) as ImageView
        val splashLogo = view.findViewById<View>(ViewIds.welcomeLogo) as ImageView
        setupSplashImage(splashImage, splashLogo)

        view.postDelayed(
            { onSplashTimeout() },
            splashDelayMs
        )

        val logoHolder = view.findViewById<View>(ViewIds.welcomeLogoHolder) as RelativeLayout
        onViewReady(logoHolder)
    }

    /**
     * Rebinds the splash images after a configuration change such as rotation, without recreating
     * the view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val splashImage = requireView().findViewById<View>(ViewIds.welcomeImage) as ImageView
        val splashLogo = requireView().findViewById<View>(ViewIds.welcomeLogo) as ImageView
        setupSplashImage(splashImage, splashLogo)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onSplashTimeout() {
        // Defer until the fragment is resumed again.
        if (!isResumed) {
            startPending = true
            return
        }

        listener.onPositionSelected(40)
        dismiss()
    }

    companion object Factory {
        fun createWithListener(eventListener: BaseSplashFragment.OnPositionSelectedListener): SplashScreenFragment {
            val newFragment = SplashScreenFragment()
            newFragment.listener = eventListener
            return newFragment
        }
    }
}
