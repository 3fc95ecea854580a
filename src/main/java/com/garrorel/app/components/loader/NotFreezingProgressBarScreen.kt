/*
 * A full-width progress bar overlay that slides a bar in while work runs and finishes with a slide
 * and fade before closing. start places the bar one container width to the left and moves it
 * toward PROGRESS_END of that width. stop cancels that motion, slides the bar to 0 while dimming
 * mainBlocker, and closes the screen when the dimming ends. isActive is true from the moment the
 * bar starts moving until stop is called.
 */
package com.garrorel.app.components.loader

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import com.garrorel.app.R
import com.garrorel.app.extentions.visible

class NotFreezingProgressBarScreen : BaseProgressBarScreen() {
    private fun getWidth(): Float {
        return requireView().findViewById<FrameLayout>(R.id.mainBlocker).measuredWidth.toFloat()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.screen_not_freezing_progress_bar, container, false)

    fun start(duration: Long) {
        // A zero or negative duration falls back to MAIN_TIME.
        val animationDuration = if(duration <= 0) MAIN_TIME else duration

        safe {
            // The work is posted so it runs after pending layout, when mainBlocker's measured
            // width is available to getWidth.
            requireView().findViewById<View>(R.id.mainProgressBar).post {
                if (requireView().findViewById<View>(R.id.mainProgressBar) != null) {
                    isActive = true
                    requireView().findViewById<View>(R.id.mainProgressBar).clearAnimation()
                    // With a 1000 px blocker, the bar starts at -1000 and travels to -1000 ×
                    // PROGRESS_END.
                    requireView().findViewById<View>(R.id.mainProgressBar).translationX = -getWidth()
                    requireView().findViewById<View>(R.id.mainProgressBar)
                        .visible()
                    requireView().findViewById<View>(R.id.mainProgressBar)
                        .animate()
                        .translationX(-getWidth() * PROGRESS_END)
                        .setDuration(animationDuration)
                        .start()
                }
            }
        }
    }

    fun stop() {
        // A screen that is not added has no view, so stop does nothing and isActive is left as it
        // was.
        if ((!isAdded)) {
            return
        }

        // The running slide from start is cancelled so it does not fight the hide animator below.
        requireView().findViewById<View>(R.id.mainProgressBar).clearAnimation()
        requireView().findViewById<View>(R.id.mainProgressBar)
            .animate().cancel()
        val animation1 =
            ObjectAnimator.ofFloat(
                requireView().findViewById<View>(R.id.mainProgressBar),
                "translationX",
                0f
            )
        animation1.interpolator = AccelerateInterpolator()
        val animation2 = ObjectAnimator.ofFloat(
            requireView().findViewById<FrameLayout>(R.id.mainBlocker),
            "alpha",
            1f,
            0.3f
        )

        // The screen closes only when the dim finishes. A cancelled dim leaves it open.
        animation2.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}

                override fun onAnimationEnd(p0: Animator) {
                    closeSelf()
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}

            }
        )

        // Both animators share DURATION_HIDE_ANIMATION, and the slide accelerates toward 0.
        AnimatorSet().apply {
            playTogether(animation1, animation2)
            duration = DURATION_HIDE_ANIMATION
            start()
        }

        // Cleared immediately, before the hide animation has finished.
        isActive = false
    }
}
