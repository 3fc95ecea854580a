/*
 * Renders one index as a two-segment horizontal bar in a FlexibleAdapter list. bindViewHolder
 * colours the default and dark segments by the index type and looks up the entry of the same type
 * in minIndexList. It then writes the value label and passes the (current, minimum) pair to
 * fillLineValues, which sets each segment's width fraction. If no minimum of that type exists, the
 * minimum counts as zero. Item equality and hashing follow the wrapped Index.
 */
package com.garrorel.app.components.indexes.adapter

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.extentions.setWidthPercent
import com.garrorel.app.models.data.Index
import com.garrorel.app.models.enums.IndexType
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import kotlinx.android.synthetic.main.item_indexes_goal_line.view.*

class IndexLineItem(
    val index: Index,
    private val minIndexList: List<Index>
) : AbstractFlexibleItem<IndexLineItem.ViewHolder>() {

    // Plain holder with no extra fields; views are reached through synthetic accessors on
    // itemView.
    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter)

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder = ViewHolder(view, adapter)

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>?
    ) {
        /**
         * Running inside with(itemView) makes the synthetic view properties and context resolve
         * against this row's layout.
         */
        with(holder.itemView) {
            // A null type leaves the title text null.
            tvIndLineTitle.text = index.type?.shortTitle

            // The lighter colour per type; a null or unlisted type falls to the grey else branch.
            vIndLineDefault.setBackgroundColor(
                when (index.type) {
                    IndexType.PERSONAL_VOLUME -> ContextCompat.getColor(
                        context, R.color.colorPrimaryRed
                    )
                    IndexType.GROUP_VOLUME -> ContextCompat.getColor(context, R.color.bgAdvisor)
                    IndexType.NET_VOLUME -> ContextCompat.getColor(
                        context, R.color.indexesLineSopDefault
                    )
                    IndexType.CUMULATIVE_NET_VOLUME -> ContextCompat.getColor(
                        context, R.color.indexesLineSop2Default
                    )
                    IndexType.HEADS_COUNT -> ContextCompat.getColor(
                        context, R.color.indexesLineDirsDefault
                    )
                    IndexType.HEADS_BRANCHES -> ContextCompat.getColor(
                        context, R.color.indexesLineDirBranchesDefault
                    )
                    else -> ContextCompat.getColor(context, R.color.performanceLineGrey)
                }
            )

            // The darker shade for the same type, with the same grey fallback.
            vIndLineDark.setBackgroundColor(
                when (index.type) {
                    IndexType.PERSONAL_VOLUME -> ContextCompat.getColor(
                        context, R.color.indexesLineLoDarker
                    )
                    IndexType.GROUP_VOLUME -> ContextCompat.getColor(context, R.color.indexesLineGoDarker)
                    IndexType.NET_VOLUME -> ContextCompat.getColor(context, R.color.indexesLineSopDarker)
                    IndexType.CUMULATIVE_NET_VOLUME -> ContextCompat.getColor(
                        context, R.color.indexesLineSop2Darker
                    )
                    IndexType.HEADS_COUNT -> ContextCompat.getColor(context, R.color.indexesLineDirsDarker)
                    IndexType.HEADS_BRANCHES -> ContextCompat.getColor(
                        context, R.color.indexesLineDirBranchesDarker
                    )
                    else -> ContextCompat.getColor(context, R.color.performanceLineGrey)
                }
            )

            val index =  minIndexList.find { it.type == index.type}
            if (index != null) {
                fillLineValues(
                    this,
                    Pair(this@IndexLineItem.index.value.toFloat(), index.value.toFloat())
                )
                // Both numbers are truncated to whole values and placed into a two-argument string
                // resource, current first and minimum second.
                tvIndLineValue.text = String.format(context.getString(R.string.filter_date_interval),
                    this@IndexLineItem.index.value.toFloat().toInt().toString(), index.value.toFloat().toInt().toString())
            } else {
                // With no minimum only the current value is shown, and the bar is laid out as if
                // the minimum were zero.
                tvIndLineValue.text = this@IndexLineItem.index.value.toFloat().toInt().toString()
                fillLineValues(
                    this,
                    Pair(this@IndexLineItem.index.value.toFloat(), 0.0F)
                )
            }
        }
    }

    // Splits the line width between the default and dark segments from (current, minimum) values.
    private fun fillLineValues(v: View, values: Pair<Float, Float>) {
        // Any other root view type is left unsized.
        if (v is ConstraintLayout) {
            when {
                // A current value against no minimum fills the default segment fully.
                values.second == 0.0F && values.first != 0.0F -> {
                    v.setWidthPercent(v.vIndLineDefault.id, 1.0F)
                    v.setWidthPercent(v.vIndLineDark.id, 0.0F)
                }
                // A zero current value hides both segments, whatever the minimum is.
                values.first == 0.0F -> {
                    v.setWidthPercent(v.vIndLineDefault.id, 0.0F)
                    v.setWidthPercent(v.vIndLineDark.id, 0.0F)
                }
                // Above three times the minimum, only the dark segment shows, e.g. minimum 10 and
                // current 31.
                values.first > values.second * 3 -> {
                    v.setWidthPercent(v.vIndLineDefault.id, 0.0F)
                    v.setWidthPercent(v.vIndLineDark.id, 1.0F)
                }
                values.first > values.second -> {
                    // The split goes linearly from all default at current = minimum to all dark at
                    // three times the minimum; e.g. minimum 10 and current 20 give (30 - 20) / 20
                    // = 0.5 for each segment.
                    val width = (3 * values.second - values.first) / (2 * values.second)
                    v.setWidthPercent(v.vIndLineDefault.id, width)
                    v.setWidthPercent(v.vIndLineDark.id, 1 - width)
                }
                else -> {
                    // At or below the minimum, the default segment shows progress as current /
                    // minimum, e.g. 5 / 10 = 0.5, and the dark segment stays empty.
                    v.setWidthPercent(v.vIndLineDefault.id, values.first / values.second)
                    v.setWidthPercent(v.vIndLineDark.id, 0.0F)
                }
            }
        }
    }

    // Any object whose hash code equals the wrapped Index's hash counts as equal.
    override fun equals(other: Any?): Boolean {
        return other != null && other.hashCode() == this.hashCode()
    }

    override fun hashCode(): Int {
        return index.hashCode()
    }

    override fun getLayoutRes(): Int = R.layout.item_indexes_goal_line

}
