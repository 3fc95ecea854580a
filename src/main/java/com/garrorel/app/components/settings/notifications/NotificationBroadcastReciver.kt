/*
 * Declares a broadcast receiver whose onReceive ignores whatever context and intent it gets.
 */
package com.garrorel.app.components.settings.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationBroadcastReciver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
