/*
 * Calendar helpers that set a calendar's time in place and return it, map its month to the Month
 * enum, and format it in the locale held in the app storage.
 */
package com.garrorel.app.extentions

import com.garrorel.app.CoralApp
import com.garrorel.app.models.enums.Month
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Calendar.from(date: Date): Calendar {
    time = date
    return this
}

fun Calendar.getMonthEnum() = Month.fromNumber(get(Calendar.MONTH))!!

fun Calendar.format(format: String) = SimpleDateFormat(
    format,
    Locale(CoralApp.instance.storage.localeId)
).format(time)!!
