/*
 * Binds one month of a profile's rank and indexes into a list row for a FlexibleAdapter, showing
 * each value with a change mark against the same kind of value in the items above it. On every
 * bind, bindViewHolder rebuilds the companion's shared previous values from the adapter items
 * before its position, so the result does not depend on the order in which rows are bound. Each
 * index row is first reset, then filled and colored through setChangeColor for every index this
 * item holds. After that, rows named in nullIndexes are hidden; without nullIndexes, the shared
 * nullableIndexesList is updated with the types that neither this item nor any item above it has
 * had. clearItemCounters can send that list out in an event.
 */
package com.garrorel.app.components.structure.profile.forecast

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.setChangeColor
import com.garrorel.app.extentions.toggleZeroDecimalToString
import com.garrorel.app.models.data.Index
import com.garrorel.app.models.enums.IndexType
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.Month

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

import kotlinx.android.synthetic.main.item_profile_indexes.view.*

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Shows one month's rank and indexes, each compared with the items before it in the list: with
 * items for GO 100 and then GO 120, the second shows 100 → 120, whatever order they are bound in.
 */
class ProfileIndexesItem(
    private val profRank: MemberRank?,
    private val profIndexes: List<Index>,
    val indexMonth: Date,
    var nullIndexes: List<IndexType>? = null
) :
    AbstractFlexibleItem<ProfileIndexesItem.ViewHolder>() {

    /**
     * This state is shared by every instance. Each bind sets the previous values from the items
     * before it; nullableIndexesList carries over between items and adapters.
     */
    companion object {
        // Values of the items before the one bound, shared by all items to show the change between months
        private var previousRank: MemberRank? = null
        /**
         * Each previous value is reassigned at the start of every bind, from the last index of its
         * type among the items above, and then updated as this item's own indexes are read.
         */
        private var previousLo: Index? = null
        private var previousGo: Index? = null
        private var previousSop: Index? = null
        private var previousSop2: Index? = null
        private var previousNso: Index? = null
        private var previousHeadsCount: Index? = null
        private var previousHeadsBranches: Index? = null
        /**
         * Types that had no value in the latest bind without nullIndexes, counting that item and
         * those above it. A type leaves the list once a later such bind finds a value. The list
         * lives as long as the class and is not emptied by clearItemCounters.
         */
        private val nullableIndexesList: MutableList<IndexType> = mutableListOf()
    }

    /**
     * Created on first use, which in this class happens only in the dispatch in clearItemCounters.
     * Its handler, handleEvents, does nothing with the events it receives.
     */
    private val eventManager by lazy {
        EventManager(::handleEvents)
    }

    /**
     * Equality rests on hashCode alone, not on the rank, the indexes or the month.
     */
    override fun equals(other: Any?) = other is ProfileIndexesItem && other.hashCode() == hashCode()

    /**
     * The layout holds the month label and the rank and index rows. Each row has its own tvChange
     * and ivChange views, which are looked up by id inside that row.
     */
    override fun getLayoutRes(): Int = R.layout.item_profile_indexes

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder =
        ViewHolder(view, adapter)

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        viewHolder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        // Calendar.MONTH is zero-based, so January gives 0. If Month.fromNumber returns null for
        // the number, the !! throws.
        val calendar = GregorianCalendar.getInstance()
        calendar.time = indexMonth
        val month = calendar[Calendar.MONTH]
        viewHolder.itemView.indexesMonth.text = Month.fromNumber(month)!!.toString()
        // The previous values are those the items before this one leave, as in a bind from the top.
        val itemsBefore = (0 until position).mapNotNull { adapter.getItem(it) as? ProfileIndexesItem }
        // Takes the last matching index over all earlier items in list order, so a gap is bridged.
        // For GO 100, then an item without GO, then GO 130, the third item compares 130 with 100.
        fun lastBefore(type: IndexType) = itemsBefore.flatMap { it.profIndexes }.lastOrNull { it.type == type }
        // Unlike the indexes, the rank comes only from the nearest earlier item. If that item has
        // no rank, the previous rank is null and this item shows no rank change.
        previousRank = itemsBefore.lastOrNull()?.profRank
        previousLo = lastBefore(IndexType.PERSONAL_VOLUME)
        previousGo = lastBefore(IndexType.GROUP_VOLUME)
        previousSop = lastBefore(IndexType.NET_VOLUME)
        previousNso = lastBefore(IndexType.CUMULATIVE_NET_VOLUME)
        previousSop2 = lastBefore(IndexType.BALANCED_SOP)
        previousHeadsCount = lastBefore(IndexType.HEADS_COUNT)
        previousHeadsBranches = lastBefore(IndexType.HEADS_BRANCHES)
        profRank?.let {
            // With nothing stored yet, the rank is compared with itself, so the first item shows no
            // change.
            if (previousRank == null) {
                previousRank = it
                viewHolder.itemView.context.setChangeColor(
                    it.value,
                    it.value,
                    viewHolder.itemView.rankIndexValue.findViewById<TextView>(R.id.tvChange),
                    viewHolder.itemView.rankIndexValue.findViewById<ImageView>(R.id.ivChange)
                )
            } else {
                // For example, a previous rank value of 2 and this rank value of 3 pass (2, 3) to
                // setChangeColor, which styles tvChange and ivChange in the rank row.
                viewHolder.itemView.context.setChangeColor(
                    previousRank!!.value,
                    it.value,
                    viewHolder.itemView.rankIndexValue.findViewById<TextView>(R.id.tvChange),
                    viewHolder.itemView.rankIndexValue.findViewById<ImageView>(R.id.ivChange)
                )
            }
        }
        // The rank row shows the short title rather than a number. With no rank, the text is set
        // to null and no change color is set in this bind.
        viewHolder.itemView.rankIndexValue.findViewById<TextView>(R.id.tvChange).text = profRank?.shortTitle
        // This value holds only until the next bind, which recomputes it from the items above
        // before reading it.
        previousRank = profRank

        // Rows are recycled, so each index row is reset before use. A type this item lacks then
        // shows an empty, no-change row instead of a value left from an earlier bind. The rank row
        // is not part of this reset.
        listOf(
            viewHolder.itemView.loIndexValue,
            viewHolder.itemView.goIndexValue,
            viewHolder.itemView.sopIndexValue,
            viewHolder.itemView.nsoIndexValue,
            viewHolder.itemView.sop2IndexValue,
            viewHolder.itemView.headsCountIndexValue,
            viewHolder.itemView.headsBranchesIndexValue
        ).forEach { resetIndexRow(it) }

        // Indexes are handled in list order. A second index of the same type in one item is
        // compared with the first one, because each branch stores its index as the new previous
        // value.
        profIndexes.forEach { index ->
            when (index.type) {
                IndexType.PERSONAL_VOLUME -> {
                    // The first index of a type in the list is compared with itself, so no change
                    // is shown. Every branch below follows this same pattern.
                    if (previousLo == null) {
                        previousLo = index
                        viewHolder.itemView.context.setChangeColor(
                            index.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.loIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.loIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    } else {
                        viewHolder.itemView.context.setChangeColor(
                            previousLo!!.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.loIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.loIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    }
                    // The text is the value as a Float passed through toggleZeroDecimalToString,
                    // done the same way for every index type.
                    viewHolder.itemView.loIndexValue.findViewById<TextView>(R.id.tvChange).text =
                        index.value.toFloat().toggleZeroDecimalToString()
                    // Stored after the comparison, so the next index of this type sees this one.
                    // That can be a later index in this item or the availability check after the
                    // loop.
                    previousLo = index
                }
                IndexType.GROUP_VOLUME -> {
                    if (previousGo == null) {
                        previousGo = index
                        viewHolder.itemView.context.setChangeColor(
                            index.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.goIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.goIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    } else {
                        // As in the class comment, a previous GO of 100 and this GO of 120 call
                        // setChangeColor(100f, 120f, ...), and the row text shows 120.
                        viewHolder.itemView.context.setChangeColor(
                            previousGo!!.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.goIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.goIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    }
                    viewHolder.itemView.goIndexValue.findViewById<TextView>(R.id.tvChange).text =
                        index.value.toFloat().toggleZeroDecimalToString()
                    previousGo = index
                }
                IndexType.NET_VOLUME -> {
                    if (previousSop == null) {
                        previousSop = index
                        viewHolder.itemView.context.setChangeColor(
                            index.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.sopIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.sopIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    } else {
                        viewHolder.itemView.context.setChangeColor(
                            previousSop!!.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.sopIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.sopIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    }
                    viewHolder.itemView.sopIndexValue.findViewById<TextView>(R.id.tvChange).text =
                        index.value.toFloat().toggleZeroDecimalToString()
                    previousSop = index
                }
                // CUMULATIVE_NET_VOLUME fills the nso row and BALANCED_SOP below fills the sop2
                // row. The order of these branches differs from the row order in the reset list.
                // This has no effect, since each branch touches only its own row.
                IndexType.CUMULATIVE_NET_VOLUME -> {
                    if (previousNso == null) {
                        previousNso = index
                        viewHolder.itemView.context.setChangeColor(
                            index.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.nsoIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.nsoIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    } else {
                        viewHolder.itemView.context.setChangeColor(
                            previousNso!!.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.nsoIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.nsoIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    }
                    viewHolder.itemView.nsoIndexValue.findViewById<TextView>(R.id.tvChange).text =
                        index.value.toFloat().toggleZeroDecimalToString()
                    previousNso = index
                }
                IndexType.BALANCED_SOP -> {
                    if (previousSop2 == null) {
                        previousSop2 = index
                        viewHolder.itemView.context.setChangeColor(
                            index.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.sop2IndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.sop2IndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    } else {
                        viewHolder.itemView.context.setChangeColor(
                            previousSop2!!.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.sop2IndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.sop2IndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    }
                    viewHolder.itemView.sop2IndexValue.findViewById<TextView>(R.id.tvChange).text =
                        index.value.toFloat().toggleZeroDecimalToString()
                    previousSop2 = index
                }
                IndexType.HEADS_COUNT -> {
                    if (previousHeadsCount == null) {
                        previousHeadsCount = index
                        viewHolder.itemView.context.setChangeColor(
                            index.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.headsCountIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.headsCountIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    } else {
                        viewHolder.itemView.context.setChangeColor(
                            previousHeadsCount!!.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.headsCountIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.headsCountIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    }
                    viewHolder.itemView.headsCountIndexValue.findViewById<TextView>(R.id.tvChange).text =
                        index.value.toFloat().toggleZeroDecimalToString()
                    previousHeadsCount = index
                }
                IndexType.HEADS_BRANCHES -> {
                    if (previousHeadsBranches == null) {
                        previousHeadsBranches = index
                        viewHolder.itemView.context.setChangeColor(
                            index.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.headsBranchesIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.headsBranchesIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    } else {
                        viewHolder.itemView.context.setChangeColor(
                            previousHeadsBranches!!.value.toFloat(),
                            index.value.toFloat(),
                            viewHolder.itemView.headsBranchesIndexValue.findViewById<TextView>(R.id.tvChange),
                            viewHolder.itemView.headsBranchesIndexValue.findViewById<ImageView>(R.id.ivChange)
                        )
                    }
                    viewHolder.itemView.headsBranchesIndexValue.findViewById<TextView>(R.id.tvChange).text =
                        index.value.toFloat().toggleZeroDecimalToString()
                    previousHeadsBranches = index
                }
                else -> {}
            }
        }
        // When nullIndexes is given, the listed rows are hidden and nullableIndexesList is left
        // untouched for this bind. Otherwise the list is updated from the shared previous values,
        // so a type counts as unavailable only if neither this item nor one before it had it.
        nullIndexes?.let {
            // Only the listed types are hidden; the other rows keep the visibility they already
            // have. In this branch nullableIndexesList is not read or changed.
            hideNullableValues(it, viewHolder.itemView)
        } ?: run {
            // These calls read the previous values after this item's loop. Each value then holds
            // this item's last index of the type if it has one, or else the last one from the
            // items above.
            checkIndexAvailability(previousLo, IndexType.PERSONAL_VOLUME)
            checkIndexAvailability(previousGo, IndexType.GROUP_VOLUME)
            checkIndexAvailability(previousSop, IndexType.NET_VOLUME)
            checkIndexAvailability(previousNso, IndexType.CUMULATIVE_NET_VOLUME)
            checkIndexAvailability(previousSop2, IndexType.BALANCED_SOP)
            checkIndexAvailability(previousHeadsCount, IndexType.HEADS_COUNT)
            checkIndexAvailability(previousHeadsBranches, IndexType.HEADS_BRANCHES)
        }
    }

    /**
     * Passes equal old and new values (0 and 0), so the row gets the same no-change styling as a
     * first item. It then clears the number.
     */
    private fun resetIndexRow(row: View) {
        val tvChange = row.findViewById<TextView>(R.id.tvChange)
        row.context.setChangeColor(0f, 0f, tvChange, row.findViewById<ImageView>(R.id.ivChange))
        tvChange.text = ""
    }

    /**
     * Types outside the seven handled rows fall into else and are ignored. A duplicate type just
     * hides the same row twice.
     */
    private fun hideNullableValues(indexes: List<IndexType>, itemView: View) {
        indexes.forEach {
            when(it) {
                IndexType.PERSONAL_VOLUME -> itemView.loIndexValue.gone()
                IndexType.GROUP_VOLUME -> itemView.goIndexValue.gone()
                IndexType.NET_VOLUME -> itemView.sopIndexValue.gone()
                IndexType.CUMULATIVE_NET_VOLUME -> itemView.nsoIndexValue.gone()
                IndexType.BALANCED_SOP -> itemView.sop2IndexValue.gone()
                IndexType.HEADS_COUNT -> itemView.headsCountIndexValue.gone()
                IndexType.HEADS_BRANCHES -> itemView.headsBranchesIndexValue.gone()
                else -> {}
            }
        }
    }

    /**
     * Sets all eight shared previous values to null; each bind then rebuilds them from the adapter
     * before reading them. With the flag set, the shared nullableIndexesList, as built by binds
     * without nullIndexes, is passed in a StructureProfileIndexesIsNotAvailable event. The list
     * itself is not emptied here.
     */
    fun clearItemCounters(isNeedToCleanNullableIndexes: Boolean = false) {
        previousRank = null
        previousLo = null
        previousGo = null
        previousSop = null
        previousSop2 = null
        previousNso = null
        previousHeadsCount = null
        previousHeadsBranches = null
        if (isNeedToCleanNullableIndexes) {
            eventManager.dispatch(StructureEvents.StructureProfileIndexesIsNotAvailable(nullableIndexesList))
        }
    }

    /**
     * Keeps nullableIndexesList free of duplicates: a null value adds the type once, and a
     * non-null value removes it. Removing a type that is not in the list does nothing. For
     * example, a first item without HEADS_COUNT adds that type, and a later item with it removes
     * it again.
     */
    private fun checkIndexAvailability(previousIndex: Index?, indexType: IndexType) {
        if (previousIndex == null) {
            if (!nullableIndexesList.contains(indexType)) {
                nullableIndexesList.add(indexType)
            }
        } else {
            nullableIndexesList.remove(indexType)
        }
    }

    /**
     * Handler given to eventManager; it ignores every event.
     */
    private fun handleEvents(event: EventBus.Event) {}

    /**
     * A plain holder. bindViewHolder reaches the rows through the synthetic view accessors on
     * itemView.
     */
    class ViewHolder(view: View, adapter: FlexibleAdapter<*>) :
        FlexibleViewHolder(view, adapter)
}
