package com.garrorel.app.models.enums

import com.garrorel.app.CoralApp
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale

/**
 * number is zero-based like Calendar.MONTH, so JANUARY is 0.
 */
enum class Month(val number: Int) {
    JANUARY(0),
    FEBRUARY(1),
    MARCH(2),
    APRIL(3),
    MAY(4),
    JUNE(5),
    JULY(6),
    AUGUST(7),
    SEPTEMBER(8),
    OCTOBER(9),
    NOVEMBER(10),
    DECEMBER(11);

    companion object {
        /**
         * Numbers outside 0..11 give null.
         */
        fun fromNumber(number: Int): Month? = values().firstOrNull { it.number == number }
    }

    /**
     * Full stand-alone name in the stored locale, capitalised, e.g. "March".
     */
    override fun toString(): String = format("LLLL")

    /**
     * Short stand-alone name in the stored locale, capitalised, e.g. "Mar".
     */
    fun toStringShort(): String = format("LLL")

    private fun format(pattern: String): String {
        val locale = Locale(CoralApp.instance.storage.localeId)
        return SimpleDateFormat(pattern, locale)
            .format(GregorianCalendar(2000, number, 1).time)
            .replaceFirstChar { it.titlecase(locale) }
    }
}
