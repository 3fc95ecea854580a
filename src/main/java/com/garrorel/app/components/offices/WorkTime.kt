/*
 * Builds an office's open or closed status line once, at construction, and may turn the given view
 * red. Each key of worktimes is turned into day numbers 1 to 7, and each day keeps its list of
 * time ranges. The code then picks today's ranges, or else the next day that has ranges, and reads
 * the begin and end times into Calendar values set on today's date. One of four cases then fills
 * worktime from a string resource, so callers read worktime after construction.
 */
package com.garrorel.app.components.offices

import android.view.View
import android.widget.TextView

import com.garrorel.app.CoralApp
import com.garrorel.app.R

import java.util.Calendar

/**
 * worktimes maps day keys to lists of "HH:MM-HH:MM" ranges, and timeLimit is a count of minutes.
 * viewToChange must be a TextView whenever a red color is applied, or the cast throws.
 */
class WorkTime(
    worktimes: Map<String, List<String>>,
    timeLimit: Int,
    viewToChange: View
) {
    /**
     * Every branch of the final when assigns this once.
     */
    var worktime: String = ""

    private var willOpenOnNextWeek: Boolean = false

    init {
        val today = Calendar.getInstance()
        // days follows the order of worktimes' entries and can repeat a day if keys overlap, while
        // times keeps the last list written for each day. So days.first() and days.last() are the
        // lowest and highest day only when the keys come in ascending order.
        val days = mutableListOf<Int>()
        var timeStringBegin = ""
        var timeStringEnd = ""
        val times = LinkedHashMap<Int, List<String>>()

        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so todayIndex is 1 for Monday up to
        // 7 for Sunday.
        val todayIndex = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        var dayIndex = 0
        var openDay = 0

        worktimes.forEach { (date, time) ->
            val array: Array<String>

            when {
                // A key like "1-5" gives days 1 to 5 the same ranges. A reversed key like "5-1"
                // adds nothing, and a part that is not a number makes toInt throw.
                date.contains('-') -> {
                    array = date.split("-").toTypedArray()
                    val begin = array[0].toInt()
                    val end = array[1].toInt()

                    if (begin <= end) {
                        for (i in begin..end) {
                            times[i] = time
                            days += i
                        }
                    }
                }

                !date.contains('-') -> {
                    // Other keys are read one character at a time, so "67" means Saturday and
                    // Sunday, and characters outside 1 to 7 are dropped.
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
            // Opening is the start of the first range and closing is the end of the last one, so
            // ["9:00-13:00", "14:00-18:00"] gives 9:00 and 18:00.
            timeStringBegin = times[todayIndex]!!.first().split("-")[0].trim()
            timeStringEnd = times[todayIndex]!!.last().split("-")[1].trim()
        } else {
            //Check whether there is a work day later in this week
            if (todayIndex <= days.last()) {
                willOpenOnNextWeek = false
                // Scans the following days in order and stops at the first one with ranges. If
                // none is found, openDay stays 0.
                for (i in (todayIndex + 1)..7) {
                    if (times.containsKey(i)) {
                        openDay = i
                        timeStringBegin = times[i]!!.first().split("-")[0].trim()
                        timeStringEnd = times[i]!!.last().split("-")[1].trim()

                        break;
                    }
                }
            }
            //Now open on the next week
            else {
                // Today is past the last listed day, so the first listed day is taken as next
                // week's opening day.
                willOpenOnNextWeek = true
                openDay = days.first()
                timeStringBegin =
                    times[days.first()]!!.first().split("-")[0].trim()
                timeStringEnd = times[days.first()]!!.first().split("-")[1].trim()
            }
        }

        val resources = CoralApp.instance.resources

        // Hours and minutes are read with "." or ":" as separator, so "18:30" gives 18 and 30.
        val hour = timeStringBegin.split(".", ":")[0].trim().toInt()
        // A missing or unreadable minute part becomes 0, so "9" reads as 9:00, but the hour must
        // parse or toInt throws.
        val minuteBegin = timeStringBegin.split(".", ":").getOrNull(1)?.trim()?.toIntOrNull() ?: 0
        val hourEnd = timeStringEnd.split(".", ":")[0].trim().toInt()
        val minuteEnd = timeStringEnd.split(".", ":").getOrNull(1)?.trim()?.toIntOrNull() ?: 0

        // Both the end and the start get their hour and minute.
        val calendarEnd = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hourEnd)
            set(Calendar.MINUTE, minuteEnd)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val calendarBegin = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minuteBegin)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        /**
         * Cases: opens next week, closed after today's end,
         * not yet opened today, open now
         */
        when {
            // Here today has no ranges, so the text names the coming open day and its opening
            // time, and the view color is left as it is.
            willOpenOnNextWeek || openDay != 0 -> {
                // With todayIndex 3 and openDay 4, (4 - 3 + 7) % 7 is 1, so "tomorrow" is shown
                // instead of a day name.
                val day = when {
                    // A Sunday (7) followed by a first open day of Monday (1) shows as tomorrow.
                    (openDay - todayIndex + 7) % 7 == 1 -> resources.getString(R.string.tomorrow)
                    else -> when (openDay) {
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
            // After today's closing, dayIndex moves to the next entry of days and wraps to the
            // first entry after the last one. The text then shows that day's first opening time.
            today.time.after(calendarEnd.time) -> {
                (viewToChange as TextView).setTextColor(resources.getColor(R.color.colorPrimaryRed))

                dayIndex++

                val nextDay = if (dayIndex >= days.size) days.first() else days[dayIndex]

                val day = when {
                    (nextDay - todayIndex + 7) % 7 == 1 -> resources.getString(R.string.tomorrow)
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
            // Before today's opening, the text shows today's first start time with the word for
            // today in lower case.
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

                // Open now, so the text shows today's closing time. With timeLimit 30, the view
                // turned red above once closing was less than 1800000 ms away.
                worktime = resources.getString(R.string.sales_office_worktime_open, timeStringEnd)
            }
        }
    }
}
