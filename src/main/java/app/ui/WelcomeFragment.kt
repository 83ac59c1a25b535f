/*
 * Shows the welcome screen, which offers a demo server and adding a server, and reports the chosen
 * path to a listener. Its layout depends on orientation and screen size: the splash drawable
 * changes with orientation, and on screens that aren't large the text lines and logo margins
 * change too. updateLayout runs on creation and again on every configuration change. Boolean OEM
 * resources decide whether the demo button is hidden and whether the add-server button is enabled.
 * A click sends 10 or 20 to the listener and dismisses the screen.
 */
package app.ui

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.navigation.ScreenUtils
import alarmfilter.ViewIds
import com.siemens.siveillancevms.R

class WelcomeFragment : BaseSplashFragment(), View.OnClickListener {

    /**
     * The same button text is set in both orientations. Line limits and logo params are changed
     * only on screens that aren't large, so large screens keep the values from the inflated
     * layout.
     */
    private fun updateLayout(
        welcomeImage: ImageView,
        welcomeMsg: TextView,
        welcomeLogo: ImageView,
        oemBtn: Button
    ) {

        val isLandscape =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // In landscape the message is forced to one line and the logo gets 10dp side margins and a
        // fixed 400dp width. In portrait it gets two lines, a 12dp top and 2dp bottom margin, and
        // full parent width.
        if (isLandscape) {
            // landscape
            context?.let { ctx ->
                welcomeImage.setImageDrawable(ctx.getDrawable(R.drawable.splash_landscape))
                oemBtn.text = getString(R.string.viewDemo)
                if (!ScreenUtils.isLargeScreen(ctx)) {
                    welcomeMsg.maxLines = 1
                    welcomeMsg.setSingleLine(true)
                    setWelcomeText(welcomeMsg)

                    // The cast assumes the logo sits in a RelativeLayout; the changed params only
                    // take effect because they are assigned back to the view.
                    val params = welcomeLogo.layoutParams as RelativeLayout.LayoutParams
                    params.setMargins(
                        ViewUtils.dpToPxInt(10),
                        0,
                        ViewUtils.dpToPxInt(10),
                        0
                    )
                    params.width = ViewUtils.dpToPxInt(400)

                    welcomeLogo.layoutParams = params
                }
            }
        } else {
            //portrait
            context?.let { ctx ->
                welcomeImage.setImageDrawable(ctx.getDrawable(R.drawable.splashscreen))
                oemBtn.text = getString(R.string.viewDemo)
                if (!ScreenUtils.isLargeScreen(ctx)) {
                    welcomeMsg.maxLines = 2
                    welcomeMsg.setSingleLine(false)
                    setWelcomeText(welcomeMsg)

                    val params = welcomeLogo.layoutParams as RelativeLayout.LayoutParams
                    params.setMargins(
                        ViewUtils.dpToPxInt(10),
                        ViewUtils.dpToPxInt(12),
                        ViewUtils.dpToPxInt(10),
                        ViewUtils.dpToPxInt(2)
                    )
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    welcomeLogo.layoutParams = params
                }
            }
        }

        // Scaling runs last, after the orientation-specific drawable has been set.
        scaleImageToScreen(welcomeImage)
    }

    /**
     * The string must contain the app name; otherwise indexOf returns -1 and setSpan throws. Only
     * the first occurrence is bolded. For example, with "Acme" and "Welcome to Acme", the bold
     * span covers 11 to 15.
     */
    private fun setWelcomeText(view: TextView) {

        val appName = resources.getString(R.string.app_name_full)
        val welcomeText = resources.getString(R.string.welcome_welcome_msg, appName)

        val ss = SpannableString(welcomeText)
        val startIndexBold = ss.indexOf(appName)
        val endIndexBold = startIndexBold + appName.length
        ss.setSpan(
            StyleSpan(Typeface.BOLD), startIndexBold,
            endIndexBold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val tvTemp = SpannableStringBuilder()
        tvTemp.append(ss)

        view.text = tvTemp
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.welcome_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val welcomeMessage = requireView().findViewById<TextView>(ViewIds.welcomeScrWelcomeMsg)
        setWelcomeText(welcomeMessage)

        // When the demo flag is false the button is hidden but still passed to updateLayout, which
        // sets its text anyway.
        if (!resources.getBoolean(R.bool.oem_enable_demo_server)) {
            requireView().findViewById<Button>(ViewIds.btnOpenDemoServer).visibility = View.GONE
        } else {
            requireView().findViewById<Button>(ViewIds.btnOpenDemoServer)
                .setOnClickListener(this)
        }

        // The click listener is always attached. The enabled state is only ever set to true here,
        // so when the flag is false the button stays as it was inflated.
        requireView().findViewById<Button>(ViewIds.btnAddServer).setOnClickListener(this)
        if (resources.getBoolean(R.bool.oem_enable_add_server)) {
            requireView().findViewById<Button>(ViewIds.btnAddServer).isEnabled = true
        }

        val welcomeImage = requireView().findViewById<ImageView>(ViewIds.welcomeImage)
        val welcomeMsg = requireView().findViewById<TextView>(ViewIds.welcomeScrWelcomeMsg)
        val welcomeLogo = requireView().findViewById<ImageView>(ViewIds.welcomeLogo)
        val oemBtn = requireView().findViewById<Button>(ViewIds.btnOpenDemoServer)

        updateLayout(
            welcomeImage,
            welcomeMsg,
            welcomeLogo,
            oemBtn
        )

        // Unlike the biometric screen, onViewReady runs here on every screen size.
        onViewReady(requireView().findViewById<RelativeLayout>(ViewIds.welcomeLogoHolder))
    }

    /**
     * The demo button maps to 10 and add server to 20. dismiss runs after any click that reaches
     * this handler.
     */
    override fun onClick(v: View) {

        if (v == view?.findViewById<Button>(ViewIds.btnOpenDemoServer)) {
            listener.onPositionSelected(10)
        } else if (v == view?.findViewById<Button>(ViewIds.btnAddServer)) {
            listener.onPositionSelected(20)
        }
        dismiss()
    }

    /**
     * Views are looked up again and the whole layout is reapplied, so the drawable, line limits
     * and logo params follow the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {

        super.onConfigurationChanged(newConfig)
        val welcomeImage = requireView().findViewById<ImageView>(ViewIds.welcomeImage)
        val welcomeMsg = requireView().findViewById<TextView>(ViewIds.welcomeScrWelcomeMsg)
        val welcomeLogo = requireView().findViewById<ImageView>(ViewIds.welcomeLogo)
        val oemBtn = requireView().findViewById<Button>(ViewIds.btnOpenDemoServer)

        updateLayout(
            welcomeImage,
            welcomeMsg,
            welcomeLogo,
            oemBtn
        )
    }

    companion object {
        /**
         * The listener is attached only here, and onClick relies on it, so the screen should be
         * created through this factory.
         */
        fun newInstance(eventListener: BaseSplashFragment.OnPositionSelectedListener): WelcomeFragment {
            val fragment = WelcomeFragment()
            fragment.listener = eventListener
            return fragment
        }
    }
}
