/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase, a Google analytics
 * service). The served SDK needs the project's Firebase configuration (google-services), which is
 * not ours, so it cannot start; this plain stand-in lets the app's code run and sends nothing.
 */
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
