package com.garrorel.app.components.offices

import android.view.View
import android.widget.TextView

import com.garrorel.app.CoralApp
import com.garrorel.app.R

import java.util.Calendar

/**
 * Builds a status text from worktimes. Keys are day numbers 1 to 7, given as a range like "1-5" or
 * as digits like "67". Values are time ranges like "9:00-13:00".
 */
class WorkTime(
    worktimes: Map<String, List<String>>,
    timeLimit: Int,
    viewToChange: View
) {
    /**
     * Set once in init to the formatted open or closed text.
     */
    var worktime: String = ""

    private var willOpenOnNextWeek: Boolean = false

    init {
        val today = Calendar.getInstance()
        val days = mutableListOf<Int>()
        var timeStringBegin = ""
        var timeStringEnd = ""
        val times = LinkedHashMap<Int, List<String>>()

        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so todayIndex is 0 for Sunday up to
        // 6 for Saturday.
        val todayIndex = today.get(Calendar.DAY_OF_WEEK) - 1
        var dayIndex = 0

        worktimes.forEach { (date, time) ->
            val array: Array<String>

            when {
                date.contains('-') -> {
                    array = date.split("-").toTypedArray()
                    // A part that is not a number makes toInt throw NumberFormatException.
                    val begin = array[0].toInt()
                    val end = array[1].toInt()

                    // A range written backwards, such as "5-1", adds no days.
                    if (begin <= end) {
                        for (i in begin..end) {
                            times[i] = time
                            days += i
                        }
                    }
                }

                !date.contains('-') -> {
                    // Characters other than '1' to '7' are skipped, so "6,7" gives days 6 and 7.
                    date.forEach { day ->
                        if (day in '1'..'7') {
                            times[day.toString().toInt()] = time
                            days += day.toString().toInt()
                        }
                    }
                }
            }
        }

        //Check whether there is a work time for today
        if (days.contains(todayIndex)) {
            willOpenOnNextWeek = false
            dayIndex = days.indexOf(todayIndex)
            // Opening comes from the first interval and closing from the last, so ["9:00-13:00",
            // "14:00-18:00"] gives 9:00 and 18:00.
            timeStringBegin = times[todayIndex]!!.first().split("-")[0].trim()
            timeStringEnd = times[todayIndex]!!.last().split("-")[1].trim()
        } else {
            //Check whether there is a work day later in this week
            if (todayIndex <= days.last()) {
                willOpenOnNextWeek = false
                for (i in (todayIndex + 1)..7) {
                    if (times.containsKey(i)) {
                        timeStringBegin = times[i]!!.first().split("-")[0].trim()
                        timeStringEnd = times[i]!!.last().split("-")[1].trim()

                        break;
                    }
                }
            }
            //Now open on the next week
            else {
                willOpenOnNextWeek = true
                timeStringBegin =
                    times[days.first()]!!.first().split("-")[0].trim()
                timeStringEnd = times[days.first()]!!.first().split("-")[1].trim()
            }
        }

        val resources = CoralApp.instance.resources

        // Only the hour is read, with "." or ":" as separator, so "18:30" gives 18.
        val hour = timeStringBegin.split(".", ":")[0].trim().toInt()
        val hourEnd = timeStringEnd.split(".", ":")[0].trim().toInt()

        // Only the hour is set, so minutes and seconds stay those of the current time.
        val calendarEnd = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hourEnd)
        }

        val calendarBegin = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
        }

        /**
         * Cases: opens next week, closed after today's end,
         * not yet opened today, open now
         */
        when {
            willOpenOnNextWeek -> {
                val day = when {
                    // A Sunday (0) followed by a first open day of Monday (1) shows as tomorrow.
                    days.first() - todayIndex == 1 -> resources.getString(R.string.tomorrow)
                    else -> when (days.first()) {
                        1 -> resources.getString(R.string.day_1)
                        2 -> resources.getString(R.string.day_2)
                        3 -> resources.getString(R.string.day_3)
                        4 -> resources.getString(R.string.day_4)
                        5 -> resources.getString(R.string.day_5)
                        6 -> resources.getString(R.string.day_6)
                        7 -> resources.getString(R.string.day_7)
                        else -> ""
                    }
                }

                worktime = resources.getString(R.string.sales_office_worktime_close,
                    day, timeStringBegin)
            }
            today.time.after(calendarEnd.time) -> {
                (viewToChange as TextView).setTextColor(resources.getColor(R.color.colorPrimaryRed))

                // Moves to the next listed day, wrapping to the first one after the last.
                dayIndex++

                val nextDay = if (dayIndex >= days.size) days.first() else days[dayIndex]

                val day = when {
                    nextDay - todayIndex == 1 -> resources.getString(R.string.tomorrow)
                    else -> when (nextDay) {
                        1 -> resources.getString(R.string.day_1)
                        2 -> resources.getString(R.string.day_2)
                        3 -> resources.getString(R.string.day_3)
                        4 -> resources.getString(R.string.day_4)
                        5 -> resources.getString(R.string.day_5)
                        6 -> resources.getString(R.string.day_6)
                        7 -> resources.getString(R.string.day_7)
                        else -> ""
                    }
                }

                worktime = resources.getString(R.string.sales_office_worktime_close,
                    day,
                    times[nextDay]!!.first().split("-")[0].trim()
                )
            }
            today.time.before(calendarBegin.time) -> {
                (viewToChange as TextView).setTextColor(resources.getColor(R.color.colorPrimaryRed))

                worktime = resources.getString(R.string.sales_office_worktime_close,
                    resources.getString(R.string.today).decapitalize(),
                    times[days[dayIndex]]!!.first().split("-")[0].trim()
                )
            }
            else -> {
                //Verify if the time is near to time limits
                if (calendarEnd.timeInMillis - today.timeInMillis < 60000 * timeLimit) {
                    (viewToChange as TextView).setTextColor(resources.getColor(R.color.colorPrimaryRed))
                }

                worktime = resources.getString(R.string.sales_office_worktime_open, timeStringEnd)
            }
        }
    }
}
