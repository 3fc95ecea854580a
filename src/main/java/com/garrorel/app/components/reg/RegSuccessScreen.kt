/*
 * Shows the registration result with the CC code spaced out character by character. The display
 * flag chooses between two modes. One uses the profile texts and a button that closes this screen;
 * the other keeps the layout's texts and a button that finishes. Both fields are read only in
 * onViewCreated, so they must be set before the view is created.
 */
package com.garrorel.app.components.reg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen

class RegSuccessScreen: BaseScreen() {
    var cc: String = ""
    var display: Boolean = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.screen_registration_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvCc = requireView().findViewById<TextView>(R.id.tvCc)
        // Puts a space between characters, e.g. "4821" becomes "4 8 2 1"; an empty cc gives an
        // empty line.
        tvCc.text = cc.toList().joinToString(" ")
        // true swaps both texts and makes the button call closeSelf; false keeps the layout texts
        // and the button calls finish.
        if(display) {
            requireView().findViewById<TextView>(R.id.tvRegSucc).text=resources.getString(R.string.reg_success_from_profile)
            requireView().findViewById<TextView>(R.id.tvEnter).text=resources.getString(R.string.success_btn_enter_return)
            requireView().findViewById<TextView>(R.id.tvEnter).setOnClickListener { closeSelf() }
        }else
            requireView().findViewById<TextView>(R.id.tvEnter).setOnClickListener { finish() }
    }
}
