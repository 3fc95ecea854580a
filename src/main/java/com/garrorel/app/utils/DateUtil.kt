/*
 * Date helpers that compute age in whole years, compare a LocalDate with today or yesterday on the
 * device clock, and format epoch milliseconds as day.month.year text.
 */
package com.garrorel.app.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.threeten.bp.LocalDate

object DateUtil {

    /**
     * Unpadded day plus full month name, e.g. "5 March" in an English locale.
     */
    const val DATE_MONTH_FORMAT = "d MMMM"

    fun getAge(date: Date): Int {
        val df = "dd/MM/yyyy"
        val simpleDateFormat = SimpleDateFormat(df)
        val strDate = simpleDateFormat.format(date)
        // Both dates go through the same pattern, so indexes 0, 1 and 2 are day, month and year.
        val birthD = strDate.split("/".toRegex()).toTypedArray()
        val birthDay = birthD[0].toInt()
        val birthMonth = birthD[1].toInt()
        val birthYear = birthD[2].toInt()
        val today = Calendar.getInstance()
        val strToday = simpleDateFormat.format(today.time)
        val todayD = strToday.split("/".toRegex()).toTypedArray()
        val todayDay = todayD[0].toInt()
        val todayMonth = todayD[1].toInt()
        val todayYear = todayD[2].toInt()
        // Starts one year short and adds it back once this year's birthday is reached; born
        // 15/06/2000 gives 23 on 14/06/2024 and 24 on 15/06/2024.
        var age = todayYear - birthYear - 1
        if (todayMonth > birthMonth) age++ else if (todayMonth == birthMonth && todayDay >= birthDay) age++
        return age
    }

    fun isYesterday(date: LocalDate): Boolean {
        val yesterday = LocalDate.now().minusDays(1)
        return date.isEqual(yesterday)
    }

    fun isToday(date: LocalDate): Boolean {
        return date.isEqual(LocalDate.now())
    }

    fun convertLongToTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("dd.MM.yyyy")
        return format.format(date)
    }
}
