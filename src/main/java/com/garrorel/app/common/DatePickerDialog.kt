/*
 * Shows a year, month and day wheel picker that never offers a date after today, with a title that
 * shows the picked date. Every wheel edits currentCalendar in place, and now, captured once, is
 * the upper bound. The lists cascade: setYearData fills the years and calls setMonthData, which
 * calls setDayData. Picking a year rebuilds the months and days, while picking a month rebuilds
 * only the days. After a year or month change, alignCalendar pulls the date back to today if it
 * went past it, and only then are the title and wheels refreshed.
 */
package com.garrorel.app.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.aigestudio.wheelpicker.WheelPicker
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.format
import com.garrorel.app.models.enums.Month
import java.util.Calendar
import java.util.GregorianCalendar

class DatePickerDialog : BaseScreen() {

    /**
     * Holds the date being picked, starting at the current moment; the wheel listeners change it
     * one field at a time.
     */
    val currentCalendar: Calendar = GregorianCalendar.getInstance()
    private val now: Calendar = GregorianCalendar.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_date_wheel, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        requireView().findViewById<WheelPicker>(R.id.wheelYear).setOnItemSelectedListener(object :
            WheelPicker.OnItemSelectedListener {
            override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                // A new year may leave the month past today's month, so the month list is rebuilt
                // after alignment, and that also rebuilds the days.
                if (data is Int) {
                    setKeepingDay(Calendar.YEAR, data)
                    alignCalendar()
                    updateTitle()
                    setMonthData()
                }
            }
        })
        requireView().findViewById<WheelPicker>(R.id.wheelMonth).setOnItemSelectedListener(object :
            WheelPicker.OnItemSelectedListener {
            override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                if (data is Month) {
                    // The Month's number goes straight into Calendar.MONTH, which counts January
                    // as zero.
                    setKeepingDay(Calendar.MONTH, data.number)
                    alignCalendar()
                    updateTitle()
                    setDayData()
                }
            }
        })
        requireView().findViewById<WheelPicker>(R.id.wheelDay).setOnItemSelectedListener(object :
            WheelPicker.OnItemSelectedListener {
            override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                if (data is Int) {
                    currentCalendar.set(Calendar.DAY_OF_MONTH, data)
                    updateTitle()
                }
            }
        })
        setYearData()
        updateTitle()
        requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener {
            finish()
        }
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            closeSelf()
        }
        requireView().findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
            closeSelf()
        }
    }

    // The day is kept, or clamped to the new month's last day, so the calendar does not roll over.
    private fun setKeepingDay(field: Int, value: Int) {
        val day = currentCalendar[Calendar.DAY_OF_MONTH]
        // Moving to day 1 first keeps the month or year change from rolling over; otherwise 31
        // January set to February would become early March.
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
        currentCalendar.set(field, value)
        // Example: day 31 with the month set to February 2021 gives min(31, 28) = 28.
        currentCalendar.set(Calendar.DAY_OF_MONTH, minOf(day, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
    }

    private fun alignCalendar() {
        val isCurrentYear = currentCalendar[Calendar.YEAR] == now[Calendar.YEAR]
        val isCurrentMonthOrLater =
            isCurrentYear && currentCalendar[Calendar.MONTH] >= now[Calendar.MONTH]
        // isCurrentMonthOrLater is taken before the month is clamped and stays true after it, so a
        // clamped month still gets its day checked.
        if (isCurrentYear && currentCalendar[Calendar.MONTH] > now[Calendar.MONTH]) {
            currentCalendar.set(Calendar.MONTH, now[Calendar.MONTH])
        }
        // Example: with today on 10 May 2024, a pick of 20 August 2024 becomes 20 May and then 10
        // May.
        if (isCurrentMonthOrLater && currentCalendar[Calendar.DAY_OF_MONTH] > now[Calendar.DAY_OF_MONTH]) {
            currentCalendar.set(Calendar.DAY_OF_MONTH, now[Calendar.DAY_OF_MONTH])
        }
    }

    private fun updateTitle() {
        safe {
            val date = currentCalendar.format("dd MMMM yyyy")
            // Each space-separated part gets a capital first letter, so a lowercase month name
            // from the formatter reads as a title.
            val titleString = date.split(" ").map { it.capitalize() }.joinToString(" ")
            requireView().findViewById<TextView>(R.id.tvTitle).text =
                titleString.trim().toString()
        }
    }

    private fun setYearData() {
        safe {
            val currentYear = now[Calendar.YEAR]
            // Years run in ascending order from 1918 up to the current year, and the selected
            // position is found by indexOf.
            val years = (1918..currentYear).toList()
            requireView().findViewById<WheelPicker>(R.id.wheelYear).setData(years)
            requireView().findViewById<WheelPicker>(R.id.wheelYear)
                .setSelectedItemPosition(years.indexOf(currentCalendar.get(Calendar.YEAR)), false)
        }
        setMonthData()
    }

    private fun setMonthData() {
        safe {
            val isCurrentYear = currentCalendar[Calendar.YEAR] == now[Calendar.YEAR]
            // In the current year the months stop at today's month; in any other year
            // getActualMaximum gives 11, which is December on a Gregorian calendar.
            val maxMonthNumber =
                if (isCurrentYear) now[Calendar.MONTH] else currentCalendar.getActualMaximum(Calendar.MONTH)
            requireView().findViewById<WheelPicker>(R.id.wheelMonth)
                .setData((0..maxMonthNumber).map { Month.fromNumber(it) })
            requireView().findViewById<WheelPicker>(R.id.wheelMonth)
                .setSelectedItemPosition(
                    if (currentCalendar.get(Calendar.MONTH) <= maxMonthNumber) currentCalendar.get(
                        Calendar.MONTH
                    ) else maxMonthNumber,
                    false
                )
        }
        setDayData()
    }

    private fun setDayData() {
        safe {
            val isCurrentMonthOrLater =
                currentCalendar[Calendar.YEAR] == now[Calendar.YEAR] && currentCalendar[Calendar.MONTH] >= now[Calendar.MONTH]
            // Days follow the same cap: in today's month and year the list ends at today's day,
            // and otherwise it ends at the month's length.
            val maxDayNumber = if (isCurrentMonthOrLater) now[Calendar.DAY_OF_MONTH] else
                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            requireView().findViewById<WheelPicker>(R.id.wheelDay)
                .setData((1..maxDayNumber).toList())
            requireView().findViewById<WheelPicker>(R.id.wheelDay)
                .setSelectedItemPosition(
                    (if (currentCalendar[Calendar.DAY_OF_MONTH] <= maxDayNumber) currentCalendar[Calendar.DAY_OF_MONTH] else maxDayNumber) - 1,
                    false
                )
        }
    }
}
