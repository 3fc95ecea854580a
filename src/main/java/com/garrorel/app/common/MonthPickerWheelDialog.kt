/*
 * Bottom-anchored dialog fragment that lets the user pick one date from a caller-supplied list,
 * showing each entry's month on a wheel and a month-and-year label. The companion instance factory
 * stores the list, the initial date and the listener on a new fragment. onActivityCreated
 * stretches the window and makes its background transparent, and onViewCreated builds the wheel
 * and wires the buttons. Confirming reports the chosen date to both the listener and
 * onDateSetCallback and then dismisses, while tapping the backdrop or cancel only dismisses.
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
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.garrorel.app.R
import com.garrorel.app.models.enums.Month
import kotlinx.android.synthetic.main.dialog_month_wheel.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class MonthPickerWheelDialog : DialogFragment() {

    private var listener: OnDateSetListener? = null
    private var dateList : List<Date> = listOf()
    var onDateSetCallback : ((Date)->Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_month_wheel, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val metrics = DisplayMetrics()

        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        dialog!!.window!!.setGravity(Gravity.BOTTOM)

        dialog!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewGroup = view!!.findViewById<ConstraintLayout>(R.id.container)
        viewGroup.layoutTransition = LayoutTransition()

        viewGroup.setOnClickListener(dismissListener)
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(dismissListener)


        val calendar = GregorianCalendar.getInstance()

        // Wheel item i is the month of dateList[i], so one position indexes both lists. Only the
        // month is shown, so entries from different years with the same month look alike on the
        // wheel.
        wheelMonth.data = dateList.map { date ->
            calendar.time = date
            Month.fromNumber(calendar[Calendar.MONTH])
        }
        // The year comes from dateList at the same position, and an out-of-range position falls
        // back to the current date's year.
        wheelMonth.setOnItemSelectedListener { _, data, position ->
            requireView().findViewById<TextView>(R.id.tvMonthAndYear)?.
                text = String.format("%s, %s", data.toString(), yearFormat.format(dateList.getOrElse(position) { Date() }))
        }

        // indexOf compares Date values exactly, to the millisecond, so a null or unmatched
        // selectedDate starts the wheel at 0.
        var selectedPosition = dateList.indexOf(selectedDate)
        if(selectedPosition < 0){
            selectedPosition = 0
        }

        wheelMonth.setSelectedItemPosition(selectedPosition, false)
        requireView().findViewById<TextView>(R.id.tvMonthAndYear).text =
            String.format("%s, %s", wheelMonth.data.getOrElse(selectedPosition) { "" }, yearFormat.format(dateList.getOrElse(selectedPosition){Date()}))

        tvOk.setOnClickListener {
            // If the list is empty, the current date is reported instead.
            val date = dateList.getOrElse(wheelMonth.currentItemPosition){Date()}
            listener?.onDateSet(date)
            onDateSetCallback?.invoke(date)
            dismissAllowingStateLoss()
        }
    }

    private val dismissListener = View.OnClickListener {
        dismissAllowingStateLoss()
    }

    private var selectedDate : Date? = null


    interface OnDateSetListener {
        fun onDateSet(selectedDate: Date)
    }

    companion object {

        /**
         * Shared by every instance to print the four-digit year of the date at a wheel position.
         */
        val yearFormat = SimpleDateFormat("yyyy", Locale.ENGLISH)

        fun instance(
            selectedDate: Date?,
            dateList: List<Date>,
            listener: OnDateSetListener?
        ): MonthPickerWheelDialog {
            return MonthPickerWheelDialog().apply {
                this.listener = listener
                this.dateList = dateList
                this.selectedDate = selectedDate
            }
        }
    }
}
