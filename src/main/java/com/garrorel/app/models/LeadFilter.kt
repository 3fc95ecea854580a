/*
 * Holds lead search criteria: free text, tags and a date range. setIntervalType turns the chosen
 * interval into concrete dateFrom/dateTo values, measured back from the moment of the call, so the
 * range stays fixed until it is set again. The interval and dates can only change through
 * setIntervalType, clear or copy. copy clears first and then takes the other filter's values,
 * sharing its Tag and Date objects.
 */
package com.garrorel.app.models

import com.garrorel.app.models.data.Tag
import com.garrorel.app.models.enums.FilterDateInterval
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class LeadFilter {

    companion object {
        /**
         * Seven days in milliseconds (7 × 86 400 000). As an Int, twice this is 1 209 600 000,
         * which is still below Int.MAX_VALUE.
         */
        private const val WEEK_LENGTH = 604800000
    }

    var content: String = ""
    val tagList: MutableList<Tag> = mutableListOf()
    var intervalType: FilterDateInterval = FilterDateInterval.NONE
        private set
    var dateFrom: Date? = null
        private set
    var dateTo: Date? = null
        private set

    /**
     * intervalType is not checked, so ANY with both dates null still counts as empty.
     */
    val isEmpty: Boolean
        get() = content.isEmpty() && tagList.isEmpty() && dateFrom == null && dateTo == null

    fun setTagList(tagList: List<Tag>) {
        this.tagList.clear()
        this.tagList.addAll(tagList)
    }

    fun setIntervalType(type: FilterDateInterval, dateFrom: Date? = null, dateTo: Date? = null) {
        intervalType = type
        when (type) {
            FilterDateInterval.NONE -> {
                this.dateFrom = null
                this.dateTo = null
            }

            FilterDateInterval.WEEK -> {
                this.dateFrom = Date(Date().time - WEEK_LENGTH)
                this.dateTo = Date()
            }

            FilterDateInterval.TWO_WEEK -> {
                this.dateFrom = Date(Date().time - WEEK_LENGTH * 2)
                this.dateTo = Date()
            }

            FilterDateInterval.MONTH -> {
                val calendar = GregorianCalendar.getInstance()
                // Calendar month arithmetic keeps the day of month and clamps it when the month is
                // shorter, so 31 March goes to the last day of February.
                calendar.add(Calendar.MONTH, -1)
                this.dateFrom = calendar.time
                this.dateTo = Date()
            }

            FilterDateInterval.ANY -> {
                this.dateFrom = dateFrom
                this.dateTo = dateTo
            }
        }
    }

    fun clear() {
        content = ""
        tagList.clear()
        dateFrom = null
        dateTo = null
        intervalType = FilterDateInterval.NONE
    }

    fun copy(filter: LeadFilter) {
        clear()
        content = filter.content
        tagList.addAll(filter.tagList)
        dateFrom = filter.dateFrom
        dateTo = filter.dateTo
        intervalType = filter.intervalType
    }
}
