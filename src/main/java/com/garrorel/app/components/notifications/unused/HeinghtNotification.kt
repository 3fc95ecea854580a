/*
 * Notification with title, optional icon, description and colour; isNew sets the base new flag.
 */
package com.garrorel.app.components.notifications.unused

import android.graphics.drawable.Drawable

import java.util.Date

class HeinghtNotification(
    date: Date,
    val title : String,
    val icon  : Drawable?,
    val description: String,
    val color : Int,
    isNew: Boolean = true)
    : Notification(date, isNew)
