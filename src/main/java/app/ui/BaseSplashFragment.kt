/*
 * Base for splash dialogs: a frameless, transparent dialog fragment that shows a portrait or
 * landscape splash drawable, tightens the welcome logo's layout on screens that are not large, and
 * then scales the image so it covers the whole physical display. onCreate caches the application.
 * setupSplashImage sets the drawable before calling scaleImageToScreen, which reads that
 * drawable's intrinsic size, so that order matters.
 */
package app.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import app.navigation.ScreenUtils
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R
import kotlin.math.max

open class BaseSplashFragment : DialogFragment() {
    var application: MainApplication? = null
    /**
     * Reading this before a caller assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var listener: OnPositionSelectedListener

    interface OnPositionSelectedListener {
        fun onPositionSelected(position: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the same fragment instance across configuration changes such as rotation, so
        // fields like application survive.
        setRetainInstance(true)
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Milestone_Theme_Transparent_StatusBar)

        application = activity?.application as MainApplication
    }

    protected open fun setupSplashImage(view: ImageView, welcomeLogo: ImageView) {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val context: Context? = this.context

        // Logo adjustments apply only on non-large screens: landscape fixes the logo at 400dp wide
        // with 10dp side margins, portrait stretches it to full width with 10/12/10/2dp margins.
        if (landscape) {
            if (context != null) {
                view.setImageDrawable(context.getDrawable(R.drawable.splash_landscape))
                if (!ScreenUtils.isLargeScreen(context)) {
                    // The cast requires the logo's parent to be a RelativeLayout; any other parent
                    // throws ClassCastException.
                    val layoutParams =  welcomeLogo.getLayoutParams() as RelativeLayout.LayoutParams
                    layoutParams.setMargins(ViewUtils.dpToPxInt(10), 0, ViewUtils.dpToPxInt(10), 0)
                    layoutParams.width = ViewUtils.dpToPxInt(400)
                    welcomeLogo.setLayoutParams(layoutParams)
                }
            }
        } else {
            if (context != null) {
                view.setImageDrawable(context.getDrawable(R.drawable.splashscreen))
                if (!ScreenUtils.isLargeScreen(context)) {
                    val layoutParams: RelativeLayout.LayoutParams =  welcomeLogo.getLayoutParams() as RelativeLayout.LayoutParams
                    layoutParams.setMargins(ViewUtils.dpToPxInt(10), ViewUtils.dpToPxInt(12), ViewUtils.dpToPxInt(10), ViewUtils.dpToPxInt(2))
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                    welcomeLogo.setLayoutParams(layoutParams)
                }
            }
        }

        // Runs even when context is null, scaling whatever drawable the view already holds.
        this.scaleImageToScreen(view)
    }

    /**
     * Cover-style scaling: the larger of the two ratios makes the image fill both dimensions. For
     * a 1080x1920 screen and a 540x1200 drawable, the ratios are 2.0 and 1.6, so the scale is 2.0
     * and the image becomes 1080x2400. Without a translation it stays anchored top-left and the
     * overflow is cut at the bottom. The matrix takes effect only when the ImageView's scale type
     * is MATRIX.
     */
    protected fun scaleImageToScreen(view: ImageView) {
        // Get the real screen dimensions
        val metrics = DisplayMetrics()
        val fragmentActivity = this.activity
        if (fragmentActivity != null) {
            val windowManager = fragmentActivity.getWindowManager()
            if (windowManager != null) {
                val isDefaultDisplay = windowManager.getDefaultDisplay()
                if (isDefaultDisplay != null) {
                    // Real metrics include system bar areas. If no activity or display is
                    // available, the metrics stay at zero and the computed scale is 0.
                    isDefaultDisplay.getRealMetrics(metrics)
                }
            }
        }

        val scaleWidth = metrics.widthPixels / view.getDrawable().intrinsicWidth.toFloat()
        val scaleHeight = metrics.heightPixels / view.getDrawable().intrinsicHeight.toFloat()
        val scale = max(scaleWidth, scaleHeight)

        val matrix = Matrix()
        matrix.setScale(scale, scale)
        view.setImageMatrix(matrix)
    }

    fun onViewReady(view: View) {
    }
}
