/*
 * Runs cached view animations that show or hide groups of views, plus a circular reveal for a
 * single view. Each push or slide method loads its animation resource on first use and keeps it in
 * a field. It then passes it to runAnimation with a flag saying whether the views are coming in or
 * going out. runAnimation attaches an AnimationEndCallback and starts the shared animation on each
 * view; the callback later clears the animations and, for outgoing runs, sets the views GONE.
 * circularReveal uses an Animator instead and hides the target through HideViewListener.
 */
package app.manager

import android.animation.Animator
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import com.siemens.siveillancevms.R
import kotlin.math.hypot

class AnimationHelper(private val appContext: Context) {

    /**
     * Each animation field stays null until its method first runs, then the same Animation
     * instance is reused for every later call, so its listener is replaced each time runAnimation
     * is called with it.
     */
    private var slideOutLeftAnim: Animation? = null
    private var slideInLeftAnim: Animation? = null
    private var slideOutRightAnim: Animation? = null
    private var slideInRightAnim: Animation? = null
    private var pushDownInAnim: Animation? = null
    private var pushDownOutAnim: Animation? = null
    private var pushUpInAnim: Animation? = null
    private var pushUpOutAnim: Animation? = null

    fun pushUpIn(views: List<View?>, listener: AnimationEndListener?) {
        if (pushUpInAnim == null)
            pushUpInAnim = AnimationUtils.loadAnimation(this.appContext, R.anim.autohide_push_up_in)
        pushUpInAnim?.let{ runAnimation(it,views, listener, true) }
    }

    fun pushUpOut(views: List<View?>, listener: AnimationEndListener?) {
        if (pushUpOutAnim == null)
            pushUpOutAnim = AnimationUtils.loadAnimation(this.appContext, R.anim.autohide_push_up_out)
        pushUpOutAnim?.let{ runAnimation(it,views, listener, false) }
    }

    fun pushDownIn(views: List<View?>, listener: AnimationEndListener?) {
        if (pushDownInAnim == null)
            pushDownInAnim = AnimationUtils.loadAnimation(this.appContext, R.anim.autohide_push_down_in)
        pushDownInAnim?.let{ runAnimation(it,views, listener, true) }
    }

    fun pushDownOut(views: List<View?>, listener: AnimationEndListener?) {
        if (pushDownOutAnim == null)
            pushDownOutAnim = AnimationUtils.loadAnimation(this.appContext, R.anim.autohide_push_down_out)
        pushDownOutAnim?.let{ runAnimation(it,views, listener, false) }
    }

    fun slideOutLeft(views: List<View?>, listener: AnimationEndListener?) {
        if (slideOutLeftAnim == null)
            slideOutLeftAnim = AnimationUtils.loadAnimation(this.appContext, R.anim.slide_out_left)
        slideOutLeftAnim?.let{ runAnimation(it,views, listener, false) }
    }

    fun slideInLeft(views: List<View?>, listener: AnimationEndListener?) {
        if (slideInLeftAnim == null)
            slideInLeftAnim = AnimationUtils.loadAnimation(this.appContext, R.anim.slide_in_left)
        slideInLeftAnim?.let{ runAnimation(it,views, listener, true) }
    }

    fun slideOutRight(views: List<View?>, listener: AnimationEndListener?) {
        if (slideOutRightAnim == null)
            slideOutRightAnim = AnimationUtils.loadAnimation(this.appContext, R.anim.slide_out_right)
        slideOutRightAnim?.let{ runAnimation(it,views, listener, false) }
    }

    fun slideInRight(views: List<View?>, listener: AnimationEndListener?) {
        if (slideInRightAnim == null)
            slideInRightAnim = AnimationUtils.loadAnimation(this.appContext, R.anim.slide_in_right)
        slideInRightAnim?.let{ runAnimation(it,views, listener, true) }
    }


    /**
     * Incoming views are made VISIBLE before starting so the animation is drawn; outgoing runs
     * skip views that are not VISIBLE, so hidden views are not animated again. If no view starts,
     * no end callback fires and the listener's onFinished is not called.
     */
    private fun runAnimation(anim: Animation, views: List<View?>, listener: AnimationEndListener?, in_ani: Boolean) {
        anim.setAnimationListener(AnimationEndCallback(listener, in_ani, views))
        if (in_ani) {
            for (v in views) {
                if (v != null) {
                    v.visibility = View.VISIBLE
                    v.startAnimation(anim)
                }
            }
        } else {
            for (v in views) {
                if (v != null && v.visibility == View.VISIBLE) {
                    v.startAnimation(anim)
                }
            }
        }
    }

    /**
     * Holds the listener, direction and view list of one run so the end of the shared animation
     * can finish that run.
     */
    private class AnimationEndCallback(
        private val listener: AnimationEndListener?,
        private val in_ani: Boolean,
        private val views: List<View?>
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) = Unit
        /**
         * The listener is told first, then fillAfter is switched off and each view's animation
         * cleared so the view drops the animated transformation; for outgoing runs every non-null
         * view in the list is set GONE, including ones skipped at start because they were not
         * visible.
         */
        override fun onAnimationEnd(animation: Animation) {
            listener?.onFinished()
            animation.fillAfter = false
            if (in_ani) {
                for (v in views) {
                    v?.clearAnimation()
                }
            } else {
                for (v in views) {
                    if (v != null) {
                        v.clearAnimation()
                        v.visibility = View.GONE
                    }
                }
            }
        }

        override fun onAnimationRepeat(animation: Animation) = Unit
    }

    interface AnimationEndListener {
        fun onFinished()
    }

    companion object {

        /**
         * The reveal is centred on the middle of the trigger in its parent's coordinates and
         * reaches a radius equal to that point's distance from the origin; for example left 100,
         * width 40, top 30 and height 20 give centre (120, 40) and radius about 126.5. Showing
         * grows the circle from 0 with a decelerating curve, hiding shrinks it to 0 with an
         * accelerating one, both over 400 ms, and the trigger is disabled while the target is
         * shown.
         */
        @JvmStatic
        fun circularReveal(visible: Boolean, triggerView: View?, targetView: View?) {
            if (triggerView == null || targetView == null) {
                return
            }
            triggerView.isEnabled = !visible
            val startX = triggerView.left + triggerView.width / 2
            val startY = triggerView.top + triggerView.height / 2
            val radius = hypot(startX.toDouble(), startY.toDouble()).toFloat()
            val animator: Animator = ViewAnimationUtils.createCircularReveal(targetView,
                startX,
                startY,
                if (visible) 0f else radius,
                if (visible) radius else 0f)
            animator.interpolator = if (visible) DecelerateInterpolator() else AccelerateInterpolator()
            animator.duration = 400
            if (!visible) {
                animator.addListener(HideViewListener(targetView))
            }
            // The target is made visible in both directions because the animator clips it while
            // running; when hiding, HideViewListener sets it INVISIBLE once the shrink ends or is
            // cancelled.
            targetView.visibility = View.VISIBLE
            animator.start()
        }

        class HideViewListener(private val view: View) : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
                view.visibility = View.INVISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animator) {
                // Nothing to do here.
            }

            override fun onAnimationStart(animation: Animator) {
                // Nothing to do here.
            }

        }
    }
}
