/*
 * Holds one notification's name, message, avatar and action drawables and color, handing date and
 * type to StructureNotification.
 */
package com.garrorel.app.components.notifications.unused

import android.graphics.drawable.Drawable
import java.util.Date

class StructureItem(date: Date, val name: String, val message: String, val avatar: Drawable, val actionIcon: Drawable, val color: Int, val type: Type) : StructureNotification(date, type)
