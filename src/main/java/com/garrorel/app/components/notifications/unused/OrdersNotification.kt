/*
 * Date-only notification holding a colour int parsed from a fixed hex string.
 */
package com.garrorel.app.components.notifications.unused

import android.graphics.Color

import java.util.Date

class OrdersNotification(date: Date) : Notification(date) {

    val color = Color.parseColor("#E8EAF6")

}
