/*
 * A flexible-adapter item for one portion of an index graph. It shows the month label and the
 * entry's y value rounded to an integer, and marks its row activated when isSelected is true.
 * Binding also manages the rightLine divider: it is hidden on the last item and on the row just
 * before a selected one. Equality compares only hashCode, which is built from month and entry.
 */
package com.garrorel.app.components.structure.profile.dialogs.indexgraphdialog.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.github.mikephil.charting.data.Entry

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

import kotlin.math.roundToInt

class ItemGraphPortion(val month: String, val entry: Entry, var isSelected: Boolean) :
    AbstractFlexibleItem<ItemGraphPortion.ViewHolder>() {

    override fun getLayoutRes(): Int = R.layout.item_index_graph_portion
    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder?,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        // A null adapter or item list gives no match, so the line stays visible.
        if(adapter?.currentItems?.lastIndex == position)
            holder!!.itemView.findViewById<View>(R.id.rightLine).gone()
        else
            holder!!.itemView.findViewById<View>(R.id.rightLine).visible()
        adapter?.apply {
            if(isSelected) {
                // The previous row is changed only if it is currently laid out, since
                // findViewByPosition returns null otherwise; rebinding that row later shows its
                // line again unless it is last.
                adapter.recyclerView?.layoutManager?.findViewByPosition(position-1)?.apply {
                    findViewById<View>(R.id.rightLine)?.gone()
                }
            }
        }
        holder!!.itemView.isActivated = isSelected
        holder!!.itemView.apply {
            // For example, a y of 12.5 displays as 13.
            findViewById<TextView>(R.id.amount).text  = entry.y.roundToInt().toString()
            findViewById<TextView>(R.id.month).text  = month
        }
    }


    override fun equals(other: Any?): Boolean {
        val hHashCode = hashCode()
        return other != null && hHashCode == other.hashCode()
    }
    /**
     * isSelected is left out, so toggling selection does not change equality.
     */
    override fun hashCode(): Int {
        var result = month.hashCode()
        result = 31 * result + entry.hashCode()
        return result
    }

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter)
}
