/*
 * Base notification: a date plus a new flag, which is true unless given.
 */
package com.garrorel.app.components.notifications.unused

import java.util.Date

open class Notification(val date: Date, val new: Boolean = true)
