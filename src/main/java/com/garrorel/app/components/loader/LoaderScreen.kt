/*
 * A loading screen that pulses five views in sequence and repeats until told to stop, then fades
 * out and closes. onResume starts the loop 500 ms later, blink schedules each view's fade up and
 * back down on one main-thread handler, and the fifth view's finished fade calls blink again.
 * blinkGeneration is stamped on each run so callbacks from an older run or a destroyed view do
 * nothing. The first stop waits 2000 ms before fading out, and a stop after fading has begun
 * closes the screen at once.
 */
package com.garrorel.app.components.loader

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garrorel.app.CoralApp
import com.garrorel.app.MainActivityLiveData
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.statusBarColorUpdate
import com.garrorel.app.extentions.visible
import kotlin.system.exitProcess

class LoaderScreen : BaseScreen() {
    /**
     * Set only by stopping and cleared by animation; while true the loop is not restarted and stop
     * closes immediately.
     */
    private var isStopping = false
    /**
     * Raised on every start and on view destruction; a callback runs its work only if the value it
     * captured still matches. For example, a first resume captures 1 and a later resume captures
     * 2, so the older run's pending restart is dropped.
     */
    private var blinkGeneration = 0
    /**
     * Bound to the main looper so every delayed callback may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.screen_loader, container, false)

    private fun animation() {
        statusBarColorUpdate(requireActivity(), R.color.logoBlueFillColor)
        isStopping = false
        val generation = ++blinkGeneration
        try {
            // bFirst is true here so each view's first fade starts from alpha 0 rather than 0.2.
            sleep({ if (generation == blinkGeneration) blink(true) }, 500)
        } catch (ex: Exception) {
            exitProcess(0)
        }
    }

    override fun onResume() {
        super.onResume()

        animation()
    }

    override fun onDestroyView() {
        // View fade end actions are not handler messages and so are not removed below. Bumping the
        // counter stops them restarting blink on a destroyed view.
        blinkGeneration++
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun stepAnimation(
        view: View,
        bFirst: Boolean,
        mAlfa: Float,
        step: Long,
        time1: Long,
        time2: Long,
        block: () -> Unit = {}
    ) {
        // At time1 the view fades up from 0 (first cycle) or 0.2 to mAlfa, and at time2 it fades
        // back to 0.2 and then runs block. Each fade lasts step ms.
        sleep({ blinkView(view, if(bFirst) 0F else 0.2F, mAlfa, step) }, time1)
        sleep({ blinkView(view, 1F, 0.2F, step, block) }, time2)
    }

    // Fades the views in and out one after another; the last one restarts the cycle
    private fun blink(
        bFirst: Boolean
    ) {
        val generation = blinkGeneration
        // Offsets are counted from this call. view1 rises at 150 ms and falls at 300 ms, and view5
        // rises at 1350 ms and falls at 1500 ms. The next cycle begins when that last fade ends,
        // around 1650 ms.
        val steps: ArrayList<Long> = arrayListOf(
            150 * 1,
            150 * 2,
            150 * 3,
            150 * 4,
            150 * 5,
            150 * 6,
            150 * 7,
            150 * 8,
            150 * 9,
            150 * 10,
        )
        // A view missing from the layout is skipped. If view5 is missing, nothing calls blink
        // again and the cycle runs only once.
        if (requireView().findViewById<View?>(R.id.view1) != null) {
            val view: View = requireView().findViewById(R.id.view1)
            stepAnimation(view, bFirst, 1f, 150, steps[0], steps[1])
        }

        if (requireView().findViewById<View?>(R.id.view2) != null) {
            val view: View = requireView().findViewById(R.id.view2)
            stepAnimation(view, bFirst, 1f, 150, steps[2], steps[3])
        }

        if (requireView().findViewById<View?>(R.id.view3) != null) {
            val view: View = requireView().findViewById(R.id.view3)
            stepAnimation(view, bFirst, 1f, 150, steps[4], steps[5])
        }

        if (requireView().findViewById<View?>(R.id.view4) != null) {
            val view: View = requireView().findViewById(R.id.view4)
            stepAnimation(view, bFirst, 1f, 150, steps[6], steps[7])
        }

        if (requireView().findViewById<View?>(R.id.view5) != null) {
            val view: View = requireView().findViewById(R.id.view5)
            stepAnimation(view, bFirst, 1f, 150, steps[8], steps[9]) {
                // Uses the generation captured when this cycle began, not when the fade ends.
                if (!isStopping && generation == blinkGeneration) {
                    blink(false)
                }
            }
        }
    }

    private fun sleep(func: () -> Unit, time: Long) {
        handler.postDelayed({ func() }, time)
    }

    private fun blinkView(
        view: View,
        fAlfa: Float,
        tAlfa: Float,
        dur: Long,
        block: () -> Unit = {}
    ) {
        // The start alpha is set before showing the view, so it never appears at a leftover alpha.
        view.alpha = fAlfa
        view.visible()
        view.animate().alpha(tAlfa).setDuration(dur).withEndAction { block() }
    }

    fun stop() {
        if (!isStopping) {
            sleep({
                stopping()
            }, 2000)
        } else {
            closeSelf()
        }
    }

    private fun stopping() {
        if (!isStopping) {
            isStopping = true
            handler.removeMessages(0)
            // The title bar colour is chosen by whether the stored access token is empty.
            if (CoralApp.instance.storage.accessToken.isEmpty()) {
                MainActivityLiveData.changeTitleBarColor.postValue(R.color.colorPrimaryGreen2)
            } else {
                MainActivityLiveData.changeTitleBarColor.postValue(R.color.leadInfoStateBg)
            }
            // The background is cleared first, then the whole layout fades to 0 over 300 ms and
            // the screen closes when the fade ends.
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayout).background =
                ColorDrawable(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorTransparent
                    )
                )
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayout)
                .animate()
                .alpha(0.0f)
                .setDuration(300)
                .withEndAction {
                    closeSelf()
                }
        }
    }
}
