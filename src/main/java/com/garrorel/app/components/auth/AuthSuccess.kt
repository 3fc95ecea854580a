package com.garrorel.app.components.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen

/**
 * Last step of password recovery: tells that the password was changed. Finishing it returns to the
 * login screen.
 */
class AuthSuccess : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_auth_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvEnter).setOnClickListener { finish() }
    }
}
