/*
 * Notification with a group label, shown uppercased as a group row.
 */
package com.garrorel.app.components.notifications.unused

import java.util.Date

class GroupNotification(date: Date, val group: String) : Notification(date)
