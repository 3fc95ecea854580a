/*
 * Renders one calculation as a month row in a FlexibleAdapter list. When the row is bound, it
 * shows the month name, a short report type, and when the calculation was made. A tap logs the
 * month to analytics and hands the calculation to an ItemClickListener, which the owning page
 * implements. The row's view holder adds nothing to FlexibleViewHolder.
 */
package com.garrorel.app.components.structure.months

import android.text.format.DateUtils
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.models.data.Calculation
import com.garrorel.app.models.enums.CalcType
import com.garrorel.app.models.enums.Month

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

import kotlinx.android.synthetic.main.item_structure_monthly_report.view.*

import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale

class MonthlyReportItem(val calculation: Calculation, val listener: ItemClickListener) :
    AbstractFlexibleItem<MonthlyReportItem.ViewHolder>() {

    /**
     * Read once when the item is built, so a locale change only shows after the items are
     * recreated.
     */
    private val locale = CoralApp.instance.storage.localeId

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        holder.itemView.apply {

            val calendar = GregorianCalendar.getInstance().apply {
                time = calculation.month
            }
            // Calendar.MONTH is zero-based, so a March date gives 2; the !! throws if fromNumber
            // returns null for that number.
            val monthName = Month.fromNumber(calendar.get(GregorianCalendar.MONTH))!!.toString()
            reportMonthName.text = monthName
            // Keeps only the text before the first space, so "Monthly report" becomes "Monthly"; a
            // label with no space is kept whole.
            reportType.text = context.getString(calculation.type.id).substringBefore(" ")
            // A calculation made today is labelled with the today string; any other day becomes
            // day plus month name in the stored locale, e.g. "5 March", and the time is added as
            // HH:mm.
            val date = if (DateUtils.isToday(calculation.calcTime.time))
                context.getString(R.string.today)
            else
                SimpleDateFormat("d MMMM", Locale(locale)).format(calculation.calcTime)
            reportDate.text = String.format(
                context.getString(R.string.monthly_reports_item_info),
                date,
                SimpleDateFormat("HH:mm", Locale(locale)).format(calculation.calcTime)
            )

            // Set again on every bind, replacing the previous listener, so the click always refers
            // to the calculation currently bound.
            setOnClickListener {
                YandexMetrics.backofficeReportsMonth(CoralApp.instance.storage.deviceImei, monthName)
                // Markup counts as available only for calculations of type C.
                listener.onItemArrowClick(calculation, calculation.type == CalcType.C)
            }

        }
    }

    override fun equals(other: Any?): Boolean {
        return other?.hashCode() == this.hashCode()
    }

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun getLayoutRes(): Int = R.layout.item_structure_monthly_report

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter)

    /**
     * Callbacks for a row: the arrow tap and the markup tap, each receiving the row's calculation.
     */
    interface ItemClickListener {
        fun onItemArrowClick(calculation: Calculation, isMarkupAvailable: Boolean)
        fun onItemMarkupClick(calculation: Calculation)
    }

}
