/*
 * Contract for a screen that takes full or incremental list loads with paging flags and a
 * calendar, and that shows date-range choices.
 */
package com.garrorel.app.components.notifications.unused

import java.util.Calendar

interface NotificationsView {

    fun setData(data: List<Notification>, needsPaging: Boolean, hasPagingListener: Boolean, calendar : Calendar)
    fun updateData(data: List<Notification>, needsPaging: Boolean, hasPagingListener: Boolean, calendar : Calendar)

    fun showDateRangePicker()

    fun showDatesInInterval(data: List<Notification>)
}
