/*
 * Lets the user pick one date, or a start and end date, on three wheels for day, month and year,
 * with years from 1998 up to the current year. The wheel listeners keep positionDay,
 * positionMonth, positionYear and positionYearValue in step with the wheels. After each change
 * they resize the day wheel to the chosen month's length, trim dates past today when the current
 * year is involved, and rewrite the title. The OK button either reports a single date through
 * OnDateSetListener.onDateSet, or, when an end date was passed in, stores the start, moves the
 * wheels to the end date and waits for a second press that checks the order and calls
 * onDateRangeSet. Dates leave the dialog as day value, zero-based month position and year value.
 */
package com.garrorel.app.common

import android.animation.LayoutTransition
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.aigestudio.wheelpicker.WheelPicker
import com.aigestudio.wheelpicker.WheelPicker.OnItemSelectedListener
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.models.enums.Month
import java.util.Calendar

class DatePickerWheelDialog : DialogFragment() {
    /**
     * These are wheel indexes, not day or month numbers: positionDay 22 selects day 23 on the
     * 1..31 list. The listeners and the OK button read the wheels' data through these indexes.
     */
    private var positionDay = 22
    private var positionMonth = 0
    /**
     * positionYear indexes the year list that starts at 1998, so year Y sits at Y - 1998.
     * positionYearValue holds the year itself and stays 0 until the year wheel reports a
     * selection.
     */
    private var positionYear = 0
    private var positionYearValue = 0

    private var listener: OnDateSetListener? = null

    /**
     * The first OK press in range mode sets startDate, and while it is non-null the next press is
     * treated as the end date. The two initial triples come only from the second factory.
     */
    private var startDate: Triple<Int, Int, Int>? = null
    private var startDateInitial: Triple<Int, Int, Int>? = null
    private var endDateInitial: Triple<Int, Int, Int>? = null

    companion object {
        private const val CURRENT_MONTH_NUMBER = "CURRENT_MONTH_NUMBER"
        private const val CHOSEN_YEAR_NUMBER = "CHOSEN_MONTH_NUMBER"
        private const val CHOSEN_MONTH_NUMBER = "CHOSEN_MONTH_NUMBER"
        private const val IS_START_DATE = "IS_START_DATE"
        private const val FULL_CALENDAR = "FULL_CALENDAR"

        /**
         * Builds a single-date dialog. Only the FULL_CALENDAR flag reaches the arguments, so the
         * wheels open at their defaults: day position 22 and month position 11.
         */
        fun instance(
            fullCalendar: Boolean = false,
            currentMonthNumber: Int? = null,
            chosenMonthNumber: Int? = null,
            chosenYearNumber: Int? = null,
            listener: OnDateSetListener?
        ): DatePickerWheelDialog {
            return DatePickerWheelDialog().apply {
                this@apply.listener = listener
                val bundle = Bundle().apply {
                    putBoolean(FULL_CALENDAR, fullCalendar)
                }
                arguments = bundle
            }
        }

        /**
         * Pre-positions the wheels from a triple whose first two parts are used directly as day
         * and month wheel positions. The year becomes an index by subtracting 1998, the first year
         * on the wheel, so 2020 becomes 22. Passing endDateInitial switches the OK button into
         * two-step range mode.
         */
        fun instance(
            startDateInitial: Triple<Int, Int, Int>,
            endDateInitial: Triple<Int, Int, Int>? = null,
            listener: OnDateSetListener
        ): DatePickerWheelDialog {
            return DatePickerWheelDialog().apply {
                this@apply.listener = listener
                this@apply.startDateInitial = startDateInitial
                this@apply.endDateInitial = endDateInitial
                this@apply.positionDay = startDateInitial.first
                this@apply.positionMonth = startDateInitial.second
                this@apply.positionYear = startDateInitial.third - 1998

                val bundle = Bundle().apply { putBoolean(FULL_CALENDAR, true) }
                arguments = bundle
            }
        }
    }

    /**
     * Both callbacks have empty bodies, so an implementer overrides only the one its mode
     * triggers: onDateSet for a single date, onDateRangeSet after a confirmed range.
     */
    interface OnDateSetListener {
        fun onDateSet(selectedDay: Int, selectedMonth: Int, selectedYear: Int) {}
        fun onDateRangeSet(
            selectedDay: Int,
            selectedMonth: Int,
            selectedYear: Int,
            selectedDayEnd: Int,
            selectedMonthEnd: Int,
            selectedYearEnd: Int
        ) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_date_wheel, container, false)
    }

    /**
     * Runs once the dialog exists. It pins the window to the bottom, stretches it to the whole
     * screen and clears its background, so the full-size container below can take the outside taps
     * that dismiss.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val display = DisplayMetrics()
        val windowManager = activity!!.windowManager
        windowManager.defaultDisplay.getMetrics(display)
        dialog?.window!!.setGravity(Gravity.BOTTOM)
        dialog?.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Shared by the full-screen container and the Cancel text. dismissAllowingStateLoss still
     * closes the dialog if the click arrives after the fragment state has been saved.
     */
    private val dismissListener = View.OnClickListener {
        dismissAllowingStateLoss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ConstraintLayout>(R.id.container).layoutTransition =
            LayoutTransition()
        requireView().findViewById<ConstraintLayout>(R.id.container)
            .setOnClickListener(dismissListener)
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(dismissListener)
        requireView().findViewById<WheelPicker>(R.id.wheelDay).setData((1..31).toList())
        // Without a start date the day wheel opens at position 22, which is day 23.
        requireView().findViewById<WheelPicker>(R.id.wheelDay)
            .setSelectedItemPosition(startDateInitial?.first ?: 22, false)

        requireView().findViewById<WheelPicker>(R.id.wheelDay)
            .setOnItemSelectedListener(object : OnItemSelectedListener {
                // The title is rebuilt from the stored month and year indexes, so those must point
                // inside the current month and year data.
                override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                    positionDay = position
                    requireView().findViewById<TextView>(R.id.tvTitle)?.text =
                        "$data ${monthToGenitive(requireView().findViewById<WheelPicker>(R.id.wheelMonth).data[positionMonth] as String)} ${requireView().findViewById<WheelPicker>(
                            R.id.wheelYear
                        ).data[positionYear]}"
                }
            })
        requireView().findViewById<WheelPicker>(R.id.wheelMonth)
            .setData(requireView().findViewById<WheelPicker>(R.id.wheelMonth).data.reversed())
        requireView().findViewById<WheelPicker>(R.id.wheelMonth)
            .setOnItemSelectedListener(object : OnItemSelectedListener {
                override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                    positionMonth = position
                    when (position) {
                        // Months with 31 days. The day list is replaced and positionDay is capped
                        // at 30, the last index, so index 30 (day 31) is the highest allowed.
                        0, 2, 4, 6, 7, 9, 11 -> {
                            requireView().findViewById<WheelPicker>(R.id.wheelDay)
                                .setData((1..31).toList())
                            if (positionDay > 30) positionDay = 30
                            requireView().findViewById<WheelPicker>(R.id.wheelDay)
                                .setSelectedItemPosition(
                                    positionDay,
                                    false
                                )
                        }
                        1 -> {
                            checkFebruaryDaysCount()
                        }
                        // Months with 30 days. A stored index of 30 (day 31) drops to 29 (day 30),
                        // so the title lookup stays inside the 30-item list.
                        3, 5, 8, 10 -> {
                            requireView().findViewById<WheelPicker>(R.id.wheelDay)
                                .setData((1..30).toList())
                            if (positionDay > 29) positionDay = 29
                            requireView().findViewById<WheelPicker>(R.id.wheelDay)
                                .setSelectedItemPosition(
                                    positionDay,
                                    false
                                )
                        }
                    }
                    // Trims only once the year wheel has reported the current year. Because
                    // positionYearValue is 0 before any year selection, the opening state is never
                    // trimmed here.
                    if (positionYearValue == Calendar.getInstance()
                            .get(Calendar.YEAR) && positionMonth == Calendar.getInstance().get(
                            Calendar.MONTH
                        )
                    ) {
                        setLastAvailableDate()
                    }
                    // data is the selected month string, so the title uses it directly instead of
                    // indexing the month list.
                    requireView().findViewById<TextView>(R.id.tvTitle)?.text =
                        "${requireView().findViewById<WheelPicker>(R.id.wheelDay).data[positionDay]} ${monthToGenitive(
                            data as String
                        )} ${requireView().findViewById<WheelPicker>(
                            R.id.wheelYear
                        ).data[positionYear]}"
                }
            })
        requireView().findViewById<WheelPicker>(R.id.wheelYear)
            .setData((1998..Calendar.getInstance().get(Calendar.YEAR)).toList())
        requireView().findViewById<WheelPicker>(R.id.wheelYear).setSelectedItemPosition(positionYear, false)
        requireView().findViewById<WheelPicker>(R.id.wheelYear)
            .setOnItemSelectedListener(object : OnItemSelectedListener {
                override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                    // Stores both the index and the value. The index feeds the title lookups, and
                    // the value feeds the current-year check in the month listener.
                    positionYear = position
                    positionYearValue = data as Int
                    // February's length depends on the year, so switching years re-runs the leap
                    // check. For example, going from 2020 to 2021 with February chosen shrinks the
                    // list from 29 to 28 days.
                    if (positionMonth == 1) {
                        checkFebruaryDaysCount()
                    }
                    // Choosing the current year trims months and days past today. Any other year
                    // restores all twelve months if an earlier trim left fewer, and keeps the
                    // stored month position.
                    if (data == Calendar.getInstance().get(Calendar.YEAR)) {
                        setLastAvailableDate()
                    } else if (requireView().findViewById<WheelPicker>(R.id.wheelMonth).data.size < 12) {
                        requireView().findViewById<WheelPicker>(R.id.wheelMonth)
                            .setData((0..11).map { Month.fromNumber(it).toString() })
                        requireView().findViewById<WheelPicker>(R.id.wheelMonth)
                            .setSelectedItemPosition(positionMonth, false)
                    }
                    requireView().findViewById<TextView>(R.id.tvTitle)?.text =
                        "${requireView().findViewById<WheelPicker>(R.id.wheelDay).data[positionDay]} ${monthToGenitive(
                            requireView().findViewById<WheelPicker>(
                                R.id.wheelMonth
                            ).data[positionMonth] as String
                        )}, $data"
                }
            })

        // No factory puts CHOSEN_MONTH_NUMBER, so this falls back to the start date's month
        // position, or to 11.
        requireView().findViewById<WheelPicker>(R.id.wheelMonth)
            .setSelectedItemPosition(arguments!!.getInt(CHOSEN_MONTH_NUMBER, startDateInitial?.second ?: 11), false)
        // The opening title reads each wheel's own selected position, because the stored indexes
        // need not match the wheels before any listener has fired.
        requireView().findViewById<TextView>(R.id.tvTitle)?.text =
            "${requireView().findViewById<WheelPicker>(R.id.wheelDay).data[requireView().findViewById<WheelPicker>(
                R.id.wheelDay
            ).selectedItemPosition]} ${monthToGenitive(
                requireView().findViewById<WheelPicker>(
                    R.id.wheelMonth
                ).data[requireView().findViewById<WheelPicker>(R.id.wheelMonth).selectedItemPosition] as String
            )} ${requireView().findViewById<WheelPicker>(
                R.id.wheelYear
            ).data[requireView().findViewById<WheelPicker>(R.id.wheelYear).selectedItemPosition]}"
        requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener {
            // check end date is not before start date
            if (startDate != null) {
                // The triple holds day value, zero-based month position and year value, the same
                // shape as startDate, so the comparison lines up field by field.
                val endDate = Triple(
                    requireView().findViewById<WheelPicker>(R.id.wheelDay).data[positionDay] as Int,
                    requireView().findViewById<WheelPicker>(R.id.wheelMonth).currentItemPosition,
                    requireView().findViewById<WheelPicker>(R.id.wheelYear).data[requireView().findViewById<WheelPicker>(R.id.wheelYear).currentItemPosition] as Int
                )
                // Equal dates count as valid. A start after the end keeps the dialog open and
                // shows a message.
                when (compareWheelPickerDates(startDate!!, endDate)) {
                    true -> {
                        listener?.onDateRangeSet(startDate!!.first, startDate!!.second, startDate!!.third, endDate.first, endDate.second, endDate.third)
                        dismissAllowingStateLoss()
                    }
                    false ->
                        Toast
                            .makeText(
                                context,
                                getString(R.string.dialog_structure_filter_interval_date_comparison),
                                Toast.LENGTH_SHORT
                            )
                            .show()
                }
            } else {
                val updatedStartDate = Triple(
                    requireView().findViewById<WheelPicker>(R.id.wheelDay).data[positionDay] as Int,
                    requireView().findViewById<WheelPicker>(R.id.wheelMonth).currentItemPosition,
                    requireView().findViewById<WheelPicker>(R.id.wheelYear).data[requireView().findViewById<WheelPicker>(R.id.wheelYear).currentItemPosition] as Int
                )
                // Storing the start date turns the next OK press into the end-date check.
                startDate = updatedStartDate
                // In range mode the wheels jump to the passed end date, using its parts as
                // positions and year - 1998 as the year index, and the dialog stays open. The
                // stored indexes are set first because the title below reads them. Without an end
                // date the start is reported as a single date.
                if (endDateInitial != null) {
                    positionDay = endDateInitial!!.first
                    positionMonth = endDateInitial!!.second
                    positionYear = endDateInitial!!.third - 1998

                    requireView().findViewById<WheelPicker>(R.id.wheelDay).setSelectedItemPosition(positionDay, false)
                    requireView().findViewById<WheelPicker>(R.id.wheelMonth).setSelectedItemPosition(positionMonth, false)
                    requireView().findViewById<WheelPicker>(R.id.wheelYear).setSelectedItemPosition(positionYear, false)

                    requireView().findViewById<TextView>(R.id.tvTitle)?.text =
                        "${requireView().findViewById<WheelPicker>(R.id.wheelDay).data[positionDay]} ${monthToGenitive(
                            requireView().findViewById<WheelPicker>(R.id.wheelMonth).data[positionMonth] as String
                        )} ${requireView().findViewById<WheelPicker>(R.id.wheelYear).data[positionYear]}"
                    Toast.makeText(requireView().findViewById<TextView>(R.id.tvOk).context, getString(R.string.text_for_choose_end_date), Toast.LENGTH_SHORT).show()
                } else {
                    listener?.onDateSet(updatedStartDate.first, updatedStartDate.second, updatedStartDate.third)
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Compares year, then month, then day, and returns true when startDate is on or before
     * endDate. For example, (10, 3, 2020) against (1, 4, 2020) is true at the month step, and (5,
     * 2, 2021) against (5, 2, 2020) is false at the year step.
     */
    private fun compareWheelPickerDates(startDate: Triple<Int, Int, Int>, endDate: Triple<Int, Int, Int>): Boolean {
        val result: Boolean =
            when {
                startDate.third == endDate.third -> // years are equal
                    when {
                        startDate.second == endDate.second -> // months are equal
                            when {
                                startDate.first < endDate.first || startDate.first == endDate.first -> true
                                else -> false
                            }
                        startDate.second < endDate.second -> true
                        else -> false
                    }

                startDate.third < endDate.third -> true
                else -> false
            }
        return result
    }

    /**
     * Trims both wheels so no date after today can be picked. On the 15th of month 3 the month
     * wheel holds positions 0..3 and, when month 3 is chosen, the day wheel 1..15, and a day
     * position above 14 is pulled back to 14.
     */
    private fun setLastAvailableDate() {
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH)
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        requireView().findViewById<WheelPicker>(R.id.wheelMonth)
            .setData((0..currentMonth).map { Month.fromNumber(it).toString() })
        if (positionMonth > currentMonth) {
            positionMonth = currentMonth
        }
        if (positionMonth == currentMonth) {
            requireView().findViewById<WheelPicker>(R.id.wheelDay).setData((1..currentDay).toList())
            if (positionDay > currentDay - 1) {
                positionDay = currentDay - 1
            }
        }// month numeration starts from 0
        // Both wheels are reselected at the end, so a clamped index is what the wheel shows after
        // the data swap.
        requireView().findViewById<WheelPicker>(R.id.wheelMonth)
            .setSelectedItemPosition(positionMonth, false)
        requireView().findViewById<WheelPicker>(R.id.wheelDay)
            .setSelectedItemPosition(positionDay, false)
    }

    /**
     * Rebuilds the day list for February from the year at the year wheel's current position. It
     * caps positionDay at 27, the index of day 28, in leap and common years alike, so index 28
     * becomes 27.
     */
    private fun checkFebruaryDaysCount() {
        requireView().findViewById<WheelPicker>(R.id.wheelDay)
            .setData(
                if (isLeapYear(
                        requireView().findViewById<WheelPicker>(
                            R.id.wheelYear
                        ).data[requireView().findViewById<WheelPicker>(R.id.wheelYear).currentItemPosition] as Int
                    )
                )
                     (1..29).toList()
                 else
                   (1..28).toList()
            )

        if (positionDay > 27) {
            positionDay = 27
        }
        requireView().findViewById<WheelPicker>(R.id.wheelDay)
            .setSelectedItemPosition(positionDay, false)

    }

    /**
     * Gregorian rule: divisible by 4 but not by 100, or divisible by 400. So 2000 and 2024 are
     * leap years, while 1900 and 2023 are not.
     */
    private fun isLeapYear(year: Int): Boolean = ((year % 4 == 0) && (year %100 != 0 )) || (year % 400 == 0)

    /**
     * Under the app locale id "ru", a name ending in 'ь' or 'й' has that letter replaced by 'я',
     * and any other name gets 'а' appended. replace acts on every occurrence of that character,
     * ignoring case. Other locales return the name unchanged.
     */
    private fun monthToGenitive(month: String): String {
        var result = month
        if (CoralApp.instance.storage.localeId == "ru") {
            result = if ((result.endsWith('ь')) or result.endsWith('й')) {
                result.replace(result[result.length - 1], 'я', true)
            }
            else {
                "${result}а"
            }
        }
        return result
    }
}
