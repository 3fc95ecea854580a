/*
 * Shows one month's index lines and the rank history of an Indexes snapshot. Callers set indexes
 * and minStats first. onStart then labels the header columns, one per stats entry in order.
 * setMonth picks the stats entry for a given Date and fills both lists from indexes, then writes
 * the calculation-time caption.
 */
package com.garrorel.app.components.indexes.goals

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.components.indexes.GoalsListItem
import com.garrorel.app.components.indexes.adapter.IndexHistoryRankItem
import com.garrorel.app.components.indexes.adapter.IndexLineItem
import com.garrorel.app.core.events.EventFragment
import com.garrorel.app.models.data.Index
import com.garrorel.app.models.data.Indexes
import com.garrorel.app.models.data.StructureMinStats
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.Month
import eu.davidea.flexibleadapter.FlexibleAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class IndexLinesFragment : EventFragment() {
    /**
     * Every method reads this snapshot, and the order of stats is the column order: stats[0] is
     * column 1 in both the header and the history maps.
     */
    var indexes: Indexes = Indexes.empty()
    private val adapterLine = FlexibleAdapter<IndexLineItem>(emptyList())
    private val adapterHistory = FlexibleAdapter<IndexHistoryRankItem>(emptyList())
    var minStats: List<StructureMinStats> = emptyList()
    /**
     * Read once when the fragment is constructed, and used for both date formats in setMonth.
     */
    private val locale = CoralApp.instance.storage.localeId

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.indexes_goal_lines_block,
            container, false
        )
    }

    override fun onStart() {
        super.onStart()
        val column = indexes.stats.size
        // Column i takes stats[i - 1], and its view is looked up by the name month<i>. With three
        // entries, month1 to month3 are set; if no view has that name, the safe call skips it.
        for (i in 1..column) {
            val c = Calendar.getInstance()
            c.time = indexes.stats[i - 1].month
            view?.findViewById<TextView>(
                resources.getIdentifier(
                    "month$i",
                    "id",
                    context!!.packageName
                )
            )?.let {
                it.text = getString(
                    R.string.indexes_page_point_template,
                    Month.fromNumber(c.get(Calendar.MONTH))?.toStringShort()
                )
            }
        }
    }

    /**
     * Replaces the line items with the month's indices, dropping any whose value is empty. Each
     * item gets the minimum list of the first minStats entry with the same rank, or an empty list
     * if none matches.
     */
    private fun fillIndexAdapter(rank: MemberRank?, indexList: List<Index>) {
        val minIndexList = minStats.firstOrNull { it.rank == rank }
        adapterLine.clear()
        indexList.filter { it.value.isNotEmpty() }
            .forEach { adapterLine.addItem(IndexLineItem(it, minIndexList?.indexList ?: emptyList())) }
        adapterLine.notifyDataSetChanged()
    }

    /**
     * Keeps each distinct non-null rank in the order first seen, then sorts them in descending
     * natural order. Months with a null rank add nothing.
     */
    private fun checkRanksToSample(): List<MemberRank> {
        val result = mutableListOf<MemberRank>()
        for (i in indexes.stats) {
            val rank = i.rank ?: continue
            if (result.indexOf(rank) == -1) {
                result.add(rank)
            }
        }
        return result.sortedDescending()
    }

    /**
     * Builds one row per rank, mapping a 1-based column to that month's state, but only for months
     * at that rank; isNew wins over isOpen. For ranks [A, B, A], row A gets keys 1 and 3 and row B
     * gets key 2.
     */
    private fun fillHistoryRank() {
        val rankToSample = checkRanksToSample()
        adapterHistory.clear()
        rankToSample.forEach { rank ->
            val size = indexes.stats.size

            val pointState = mutableMapOf<Int, GoalsListItem.RankHistoryItemType>()
            if (size != 0) {
                (1..size).forEach { number ->
                    if (indexes.stats[number - 1].rank == rank) {
                        pointState[number] = when {
                            indexes.stats[number - 1].isNew -> GoalsListItem.RankHistoryItemType.NEW
                            indexes.stats[number - 1].isOpen -> GoalsListItem.RankHistoryItemType.OPEN
                            else -> GoalsListItem.RankHistoryItemType.CONFIRMED
                        }
                    }
                }
                adapterHistory.addItem(IndexHistoryRankItem(rank, pointState))
            }
        }
        adapterHistory.notifyDataSetChanged()
    }

    /**
     * Does nothing unless some month equals date exactly, down to the millisecond. Each call sets
     * the adapters and a new LinearLayoutManager, and it needs an existing view, because view!!
     * throws otherwise.
     */
    fun setMonth(date: Date) {
        indexes.stats.firstOrNull { it.month == date }?.let {
            fillIndexAdapter(it.rank, it.indexList)
            view!!.findViewById<RecyclerView>(R.id.rvIndexLines).apply {
                adapter = adapterLine
                layoutManager = LinearLayoutManager(context)
            }
            fillHistoryRank()
            view!!.findViewById<RecyclerView>(R.id.rvRankHistory).apply {
                adapter = adapterHistory
                layoutManager = LinearLayoutManager(context)
            }
        }
        // The caption shows the today string for a timestamp on the current day, otherwise a date
        // such as 5 March in the stored locale, followed by the time and the type's label.
        indexes.stats.firstOrNull { it.month == date }?.calcTime?.let { calcTime ->
            val dateString = when {
                DateUtils.isToday(calcTime.time) -> getString(R.string.today)
                else -> SimpleDateFormat(
                    "d MMMM",
                    Locale(locale)
                ).format(calcTime)
            }
            // "H:mm" zero-pads the minutes, so 9:05 is shown as "9:05".
            view!!.findViewById<TextView>(R.id.tvCalcTimeTitle).text =
                String.format(
                    getString(R.string.profile_content_member_info),
                    dateString,
                    SimpleDateFormat("H:mm", Locale(locale)).format(
                        indexes.stats.firstOrNull {
                            it.month == date
                        }?.calcTime
                    ),
                    indexes.stats.firstOrNull { it.month == date }?.type?.let { type ->
                        getString(type.id)
                    }
                )
        }
    }
}
