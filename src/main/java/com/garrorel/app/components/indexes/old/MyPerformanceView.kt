/*
 * Callbacks a performance screen implements to receive goal lists, show monthly line data and open
 * a date picker.
 */
package com.garrorel.app.components.indexes.old

import com.garrorel.app.components.indexes.GoalsListItem

import java.util.Calendar

interface MyPerformanceView {
    fun onHorizontalGoalsListDataReceived(list: List<GoalsListItem>)
    fun showLinesDataByMonth(it: GoalsListItem, currentSelectedDate: Calendar)
    fun showDateTimePicker(currentSelectedDate: Calendar)
}
