/*
 * Binds one sales office into a search-result row. Tapping the row dispatches a camera move to the
 * office's coordinates. The number, distance, address and working-time views are filled from the
 * office. Distance and working time are hidden when they fail their checks, which use the limits
 * passed in. Events go out through a lazily created EventManager whose handler does nothing, so
 * the row only sends events.
 */
package com.garrorel.app.components.offices

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.components.offices.detail.DetailEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.SalesOffice
import com.garrorel.app.utils.StringFormatter
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * Item representing one SalesOffice
 */
class OfficeSearchItem (private val office: SalesOffice, private val timeLimit: Int, private val distanceLimit: Int): AbstractFlexibleItem<OfficeSearchItem.ViewHolder>(){
    /**
     * Created on first use, which is the first tap, since only the click listener uses it.
     */
    private val eventManager: EventManager by lazy { EventManager(::handleEvents) }

    override fun getLayoutRes(): Int {
        return R.layout.item_office_search
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?, holder: ViewHolder, position: Int, payloads: List<Any?>?) {
        //move map camera to the office
        holder.itemView.findViewById<LinearLayout>(R.id.officeSearchLayout).setOnClickListener {
            // The listener captures this item's office, so the coordinates sent are those of the
            // office bound here, read when the row is tapped.
            eventManager.dispatch(DetailEvents.MoveMapCamera(office.LAT.toDouble(), office.LNG.toDouble()))
        }
        //sales office number
        val tvNumber = holder.itemView.findViewById<TextView>(R.id.tvOfficeSearchName)
        tvNumber.text = holder.itemView.resources.getString(R.string.sales_office_number, office.NUMBER)

        //distance
        val tvDistance = holder.itemView.findViewById<TextView>(R.id.tvOfficeSearchDistance)
        // distanceLimit / 1000.0 keeps the fraction. A limit of 2500 gives 2.5, so only distances
        // below 2.5 are shown.
        if (
                office.distanceToUser != null
                && office.distanceToUser!! < distanceLimit / 1000.0
        ) {
            tvDistance.visible()
            // The distance is formatted to two decimals in the default locale, e.g. 1.234 becomes
            // 1.23.
            tvDistance.text = holder.itemView.resources.getString(
                    R.string.sales_office_distance,
                    String.format(
                            "%.2f",
                            office.distanceToUser
                    )
            )
        } else {
            // Both branches set visibility because a recycled row may still show the state of the
            // office bound to it before.
            tvDistance.gone()
        }

        //office address
        holder.itemView.findViewById<TextView>(R.id.tvOfficeSearchAddress).text = StringFormatter(holder.itemView.context).formatString(
                "[B]${office.COUNTRY}[B], [B]${office.CITY}[B]\n${office.ADRESS_SHORT}")

        //get worktime
        val workTimeText: String? = if (office.WORKTIME.isEmpty()) {
            null
        } else {
            // WorkTime receives the time limit and the worktime TextView. Its worktime result
            // alone decides the visibility below.
            WorkTime(office.WORKTIME, timeLimit, holder.itemView.findViewById(R.id.tvOfficeSearchWorktime)).worktime
        }

        val tvWorktime = holder.itemView.findViewById<TextView>(R.id.tvOfficeSearchWorktime)
        // Null covers an empty WORKTIME string, and an empty result from WorkTime also hides the
        // view.
        if (workTimeText.isNullOrEmpty()) {
            tvWorktime.gone()
        } else {
            tvWorktime.visible()
            tvWorktime.text = workTimeText
        }
    }

    /**
     * Equality rests only on matching hashCode values from the inherited hashCode. Null is never
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other.hashCode() == this.hashCode()
    }

    override fun createViewHolder(view: View?, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): ViewHolder {
        return ViewHolder(view, adapter)
    }

    /**
     * Adds nothing to FlexibleViewHolder, so views are looked up by id on every bind.
     */
    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) : FlexibleViewHolder(view, adapter)


    /**
     * Receives events for the EventManager above and takes no action on any of them.
     */
    private fun handleEvents(event: EventBus.Event) {
    }

}
