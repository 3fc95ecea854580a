/*
 * Date-only notification; NotificStructureRecyclerAdapter renders it as a formatted date row.
 */
package com.garrorel.app.components.notifications.unused

import java.util.Date

class DateNotification(date: Date) : Notification(date)
