/*
 * Wires the form's action button to a RegFormActionClickListener and hides the registration
 * progress bar; the screen's view must already exist, since requireView is used.
 */
package com.garrorel.app.components.reg

import android.widget.Button
import android.widget.ProgressBar
import com.garrorel.app.R
import com.garrorel.app.extentions.gone

internal class RegFormActionRunnable(val screen: RegFormScreen) : Runnable {
    override fun run() {
        screen.requireView().findViewById<Button>(R.id.btnAction).setOnClickListener(RegFormActionClickListener(this))
        val progress = screen.requireView().findViewById<ProgressBar>(R.id.progressRegistration)
        progress.gone()
    }
}
