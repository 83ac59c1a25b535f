/*
 * Runs a startup sequence: each proceed call takes the first unmet condition in a fixed order and
 * either shows a splash-style fragment or asks ScreenListener for a numbered step. Every fragment
 * gets this object as its listener, so its onPositionSelected callback records an effect and calls
 * proceed again. The flags initialized, serverChecked and extraStepDone make their steps happen
 * once per instance. Other steps depend on MainApplication state and the shared static
 * pushRegistered.
 */
package com.velvoza.mobile.ux

import app.melnomex.MelnoMexFragment
import app.manager.BiometricAuthenticator
import app.ui.BaseSplashFragment
import app.ui.BiometricEnrollmentFragment
import app.ui.ConsentFragment
import app.ui.SplashScreenFragment
import app.ui.WelcomeFragment
import com.velvoza.mobile.MainApplication

class StartupFlow(
    private val showExtras: Boolean,
    private val app: MainApplication,
    private val screenListener: ScreenListener
) : BaseSplashFragment.OnPositionSelectedListener {

    private var initialized = false
    private var serverChecked = false
    private var extraStepDone = false

    private fun showStep(step: Int) {
        // Steps outside 0 to 4 return without showing anything.
        val fragment: BaseSplashFragment = when (step) {
            0 -> SplashScreenFragment.createWithListener(this)
            1 -> ConsentFragment.create(this)
            2 -> MelnoMexFragment.create(this)
            3 -> BiometricEnrollmentFragment.newInstance(this)
            4 -> WelcomeFragment.newInstance(this)
            else -> return
        }
        screenListener.showFragment(fragment)
    }

    override fun onPositionSelected(position: Int) {
        when (position) {
            // Positions 10 and 20 are forwarded as steps. Position 30 marks MelnoMex as shown, so
            // step 2 stops matching on the following proceed.
            10, 20 -> screenListener.onStepRequested(position)

            30 -> app.markMelnoMexShown()
        }
        proceed()
    }

    fun proceed() {
        when {
            !initialized -> {
                initialized = true
                showStep(0)
            }

            // pushRegistered is static, so this branch fires at most once across all instances
            // until it is reset.
            !MainApplication.pushRegistered && app.isBiometricsEnrolled -> {
                MainApplication.pushRegistered = true
                screenListener.onStepRequested(5)
            }

            !serverChecked && app.isPushFeatureEnabled
                    && (app.analyticsMode == -1 || app.analyticsMode == -2) -> {
                serverChecked = true
                showStep(1)
            }

            // This branch has no local flag, so step 2 keeps reappearing until markMelnoMexShown
            // is called.
            !app.isMelnoMexShown -> showStep(2)

            BiometricAuthenticator.isAvailable(app) && !app.isBiometricsShown -> {
                MainApplication.pushRegistered = true
                showStep(3)
            }

            !extraStepDone && showExtras -> {
                extraStepDone = true
                showStep(4)
            }

            else -> screenListener.onStepRequested(60)
        }
    }

    companion object

    interface ScreenListener {
        fun showFragment(fragment: BaseSplashFragment)
        fun onStepRequested(step: Int)
    }
}
