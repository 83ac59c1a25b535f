/*
 * Shows the pages from FeaturePageBuilder in a ViewPager2, with dot tabs and skip/next buttons, on
 * top of the splash image setup. Every page change goes through onPageChanged, which is called
 * directly for page 0 and then by the registered callback. It switches the per-page analytics
 * timers, the button state and the deferred tab-layout check. currentPage and tabsAdjusted carry
 * state between these calls. Skipping or closing runs finishOnboarding, which calls the listener,
 * logs timings while the view still exists, then dismisses.
 */
package app.melnomex

import app.navigation.ScreenUtils
import app.ui.BaseSplashFragment
import app.ui.ViewUtils
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

class MelnoMexFragment : BaseSplashFragment() {
    /**
     * Set once the dots have been moved above the buttons, so the move is applied at most once.
     */
    private var tabsAdjusted = false
    /**
     * -1 means no page has been shown yet, so updateTimers has no previous timer to stop.
     */
    private var currentPage = -1
    private lateinit var pages: List<FeaturePage>
    private var tabLayoutMediator: TabLayoutMediator? = null

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            onPageChanged(position)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.feature_promo_screen_layout, container, false)
    }

    override fun onDestroyView() {
        // Unregisters the callback and detaches the mediator before the view goes away. Any
        // exception here is swallowed so super.onDestroyView still runs.
        try {
            requireView().findViewById<ViewPager2>(R.id.pager).unregisterOnPageChangeCallback(pageChangeCallback)
            tabLayoutMediator?.detach()
        } catch (e: Exception) {}
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val app = requireActivity().application as MainApplication
        pages = FeaturePageBuilder(app).buildPages()

        if (pages.isEmpty()) {
            finishOnboarding()
            return
        }

        // Setup splash image and logo
        val splashImage = view.findViewById<ImageView>(R.id.welcome_image)
        val splashLogo  = view.findViewById<ImageView>(R.id.welcome_logo)
        setupSplashImage(splashImage, splashLogo)

        // Adjust the logo holder on large screens
        val activity = activity
        if (activity != null && ScreenUtils.isLargeScreen(activity)) {
            val twoPaneView = view.findViewById<RelativeLayout>(R.id.welcome_logo_holder)
            twoPaneView?.let { onViewReady(it) }
        }

        // Setup ViewPager
        val viewPager = view.findViewById<ViewPager2>(R.id.pager)
        viewPager.adapter = PromoPagerAdapter(pages)
        // Called directly for the first page. This sets the buttons and starts timer 0 (previous
        // page -1), whether or not the callback is registered below.
        onPageChanged(0)

        // Setup TabLayout only when there are multiple pages
        if (pages.size > 1) {
            tabLayoutMediator = TabLayoutMediator(
                view.findViewById<TabLayout>(R.id.tabLayoutDots),
                view.findViewById<ViewPager2>(R.id.pager)
            ) { tab, position -> onTabConfigured(tab, position) }.also {
                it.attach()
            }
            viewPager.registerOnPageChangeCallback(pageChangeCallback)
        }

        view.findViewById<MaterialButton>(R.id.skipBtn).setOnClickListener { view -> onSkipClicked(view) }
        view.findViewById<MaterialButton>(R.id.nextBtn).setOnClickListener { view -> onNextClicked(view) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val splashImage = requireView().findViewById<ImageView>(R.id.welcome_image)
        val splashLogo  = requireView().findViewById<ImageView>(R.id.welcome_logo)
        // The existing views are passed to setupSplashImage again so the splash adapts to the new
        // configuration.
        setupSplashImage(splashImage, splashLogo)
    }

    //region --- TabLayout Responsiveness ---
    private fun scheduleTabLayoutAdjust() {
        if (!tabsAdjusted) {
            // Posted so the check runs after the current layout pass, when the buttons' and tabs'
            // left/right edges are measured.
            requireView().post { adjustTabLayout() }
        }
    }

    private fun adjustTabLayout() {
        val view = requireView()
        val skipButton = view.findViewById<MaterialButton>(R.id.skipBtn)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayoutDots)
        val nextButton = view.findViewById<MaterialButton>(R.id.nextBtn)

        // If the skip button's right edge passes the dots' left edge, or the dots pass the next
        // button's left edge, the dots are anchored above the next button with 24dp bottom
        // padding.
        if (skipButton.right > tabLayout.left || tabLayout.right > nextButton.left) {
            val constraintSet = ConstraintSet()
            val container = view.findViewById<ConstraintLayout>(R.id.constraintLayoutMainFragmentContainer)
            constraintSet.clone(container)
            constraintSet.connect(R.id.tabLayoutDots, ConstraintSet.BOTTOM, R.id.nextBtn, ConstraintSet.TOP, 0)

            constraintSet.applyTo(container)

            tabLayout.setPadding(0,0,0, ViewUtils.dpToPxInt(24))
            tabsAdjusted = true
        }

        // The dots are made visible after the check whether or not they were moved.
        if (tabLayout.visibility != View.VISIBLE) tabLayout.visibility = View.VISIBLE
    }
    //endregion

    //region --- Navigation / Flow ---
    companion object {
        /**
         * The listener set here is what finishOnboarding calls.
         */
        fun create(eventListener: BaseSplashFragment.OnPositionSelectedListener): MelnoMexFragment =
            MelnoMexFragment().apply { this.listener = eventListener }
    }

    /**
     * Reads the count from the pager adapter, or 0 when no adapter is set.
     */
    private fun pageCount(): Int =
        requireView()
            .findViewById<ViewPager2>(R.id.pager)
            .adapter
            ?.itemCount
            ?: 0

    /**
     * With 2 pages, only position 1 is the last page.
     */
    private fun isLastPage(position: Int): Boolean =
        pageCount() - 1 == position

    private fun finishOnboarding() {
        // Both savePromoSeen and dismiss run after the listener, and savePromoSeen needs the
        // view to still exist.
        listener.onPositionSelected(30)
        savePromoSeen()
        dismiss()
    }

    private fun goToNextPage() {
        val vp = requireView().findViewById<ViewPager2>(R.id.pager)
        val next = vp.currentItem + 1
        // On the last page this finishes instead of advancing. Otherwise setting currentItem makes
        // the callback run onPageChanged for the new page.
        if (isLastPage(vp.currentItem)) finishOnboarding()
        else vp.currentItem = next
    }
    //endregion

    private fun onTabConfigured(tab: TabLayout.Tab, position: Int) {
        // No custom icon or badge
    }

    private fun onPageChanged(position: Int) {
        // Must run before currentPage is overwritten, since it stops the previous page's timer.
        updateTimers(currentPage, position)
        currentPage = position
        val skipButton = requireView().findViewById<MaterialButton>(R.id.skipBtn)
        if (isLastPage(position)) {
            skipButton.visibility = View.GONE
            updateNextButton(true)
        } else {
            skipButton.visibility = View.VISIBLE
            updateNextButton(false)
        }
        scheduleTabLayoutAdjust()
    }

    //region --- Button Listeners ---
    private fun onSkipClicked(view: View) {
        finishOnboarding()
    }

    private fun onNextClicked(view: View) {
        goToNextPage()
    }
    //endregion

    //region --- UI Helpers ---
    private fun updateNextButton(isLastPage: Boolean) {
        val view = requireView()
        if (isLastPage) {
            // With a single page, the next button's constraints are rewritten and its end margin
            // removed before its text changes.
            if (pages.size == 1) {
                val constraintSet = ConstraintSet()
                val container = view.findViewById<ConstraintLayout>(R.id.constraintLayoutMainFragmentContainer)
                constraintSet.clone(container)
                val button = view.findViewById<MaterialButton>(R.id.nextBtn)
                constraintSet.connect(button.id, ConstraintSet.START, button.id, ConstraintSet.END, 0)
                constraintSet.applyTo(container)

                button.layoutParams = (button.layoutParams as ConstraintLayout.LayoutParams).apply {
                    marginEnd = 0 }
            }
            view.findViewById<MaterialButton>(R.id.nextBtn).text =
                getString(R.string.feature_promo_close_btn_text)
        } else {
            view.findViewById<MaterialButton>(R.id.nextBtn).text =
                getString(R.string.feature_promo_next_btn_text)
        }
    }
    //endregion

    //region --- Analytics / Timers ---
    private fun getISAPromoPageTimesArray(): IntArray {
        val pagesLength = pageCount()
        val promoTimes = IntArray(pagesLength)

        for (i in 0 until pageCount()) {
            // Each entry is the elapsed seconds of that page's timer, or 0 when the tracker or
            // timer is absent. With 2 pages this gives [t0, t1].
            promoTimes[i] = (application?.analyticsTracker?.getTimer("FEATURE_PROMO_$i")?.elapsedSeconds() ?: 0)
        }
        return promoTimes
    }

    private fun savePromoSeen() {
        val promoTimes = getISAPromoPageTimesArray()
        val currentPage = requireView().findViewById<ViewPager2>(R.id.pager).currentItem
        val analytics = application?.analyticsTracker
        // On the last page a close is logged with all page times. Otherwise a skip is logged with
        // the page index it happened on.
        if (isLastPage(currentPage)) analytics?.logMelnoMexClosed(*promoTimes)
        else analytics?.logMelnoMexSkipped(currentPage, *promoTimes)
    }

    private fun updateTimers(previousPage: Int, newPage: Int) {
        // Timers are keyed by page index, so FEATURE_PROMO_1 is stopped and FEATURE_PROMO_2
        // started when moving from page 1 to page 2.
        if (previousPage >= 0)
            application?.analyticsTracker?.getTimer("FEATURE_PROMO_$previousPage")?.stop()
        application?.analyticsTracker?.getTimer("FEATURE_PROMO_$newPage")?.start()
    }
    //endregion
}
