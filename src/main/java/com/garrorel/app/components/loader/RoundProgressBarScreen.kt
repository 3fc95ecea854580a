/*
 * Shows a round progress bar and hides it again. start must be called once the view exists,
 * because it uses view!!. stop hides the bar after half a second and then closes the screen.
 */
package com.garrorel.app.components.loader

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

class RoundProgressBarScreen : BaseProgressBarScreen() {

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.screen_round_progress_bar, container, false)

    fun start(){
        view!!.findViewById<ProgressBar>(R.id.progressView).visible()
        isActive = true
    }

    fun stop(){
        if(isAdded)
            // The 500 ms delay keeps the bar visible briefly. If the view is destroyed before the
            // callback runs, the callback returns early, so isActive stays true and closeSelf is
            // skipped.
            Handler(requireContext().mainLooper).postDelayed({
                val v = view ?: return@postDelayed
                v.findViewById<ProgressBar>(R.id.progressView).gone()
                isActive = false
                closeSelf()
            }, 500)
    }

}
