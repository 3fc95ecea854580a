/*
 * Shows the user's rank, the highest closed rank and progress toward rank minimums for one chosen
 * month, with a month picker that switches that month. The page keeps the public indexes, profile
 * and minStatsList, plus a Calendar holding the selected month, and reads them all when the view
 * is built; later data arrives through update. onViewCreated moves to the latest stats month,
 * fills the rank and avatar views, then the month-dependent views. Each month picked comes back
 * through onDateSet, which redraws the month-dependent views and hands the data and month to the
 * child index lines fragment.
 */
package com.garrorel.app.components.indexes

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.common.AvatarFragment
import com.garrorel.app.common.MonthPickerWheelDialog
import com.garrorel.app.components.indexes.goals.IndexLinesFragment
import com.garrorel.app.components.indexes.old.GoalsHorizontalListAdapter
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.extentions.formatToPercent
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.setMargins
import com.garrorel.app.extentions.toPx
import com.garrorel.app.models.data.Index
import com.garrorel.app.models.data.Indexes
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.data.StructureMinStats
import com.garrorel.app.models.enums.Month
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class IndexesPage : MainPage(), MonthPickerWheelDialog.OnDateSetListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.page_indexes, container, false)

    private val avatar: AvatarFragment by lazy { AvatarFragment() }

    private var datePickerDialog: MonthPickerWheelDialog? = null

    var indexes = Indexes.empty()
    var profile = Profile.empty()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sends a metrics event carrying the stored device identifier each time the page view is
        // created.
        YandexMetrics.backofficeMyIndexes(CoralApp.instance.storage.deviceImei)

        val datePickerDialogButton: TextView = requireView().findViewById(R.id.tvMonthFilter)
        datePickerDialogButton.setOnClickListener { showDatePickerDialog() }

        // The last stats entry is taken as the month to open on; with no stats the calendar keeps
        // the current time and every month lookup below returns null.
        if (indexes.stats.isNotEmpty()) {
            date.time = indexes.stats.last().month
            onDateSet(date.time)
        }

        setStaticContent()
        setDynamicContent()

        // The view is not resumed yet during onViewCreated, so this call only stores the indexes.
        update(indexes)

        val bg = requireView().findViewById<ConstraintLayout>(R.id.viewGoalsBg)
        bg.gone()

        // The loader is stopped only after both content passes have filled the views.
        eventManager.dispatch(LoaderEvents.StopProgressBar())
    }

    private fun setStaticContent() {
        requireView().findViewById<TextView>(R.id.tvRank).text = profile.rank?.title

        // With no closed rank its two views are hidden, and the bottom margins on the rank and
        // avatar keep the spacing.
        if (indexes.maxRank != null) {
            requireView().findViewById<TextView>(R.id.tvClosedRank).text = indexes.maxRank?.title
        } else {
            requireView().findViewById<TextView>(R.id.tvClosedRank).gone()
            requireView().findViewById<TextView>(R.id.tvClosedRankTitle).gone()
            requireView().findViewById<TextView>(R.id.tvRank).setMargins(bottom = 60.toPx(resources))
            requireView().findViewById<FrameLayout>(R.id.indexesAvatar).setMargins(bottom = 12.toPx(resources))
        }

        // todo: где получать?
        requireView().findViewById<TextView>(R.id.tvGoalsNumber).text = "1"

        // Null or 0 hides the time views; for example 5 fills the months template, while 13 or a
        // negative value falls to the over-a-year text.
        when(indexes.unfulfilledRankMonths) {
            null, 0 -> {
                requireView().findViewById<TextView>(R.id.tvClosedRank).setMargins(bottom = 60.toPx(resources))
                requireView().findViewById<TextView>(R.id.tvClosedRankIsComplete).gone()
                requireView().findViewById<AppCompatImageView>(R.id.ivClosedRankTime).gone()
                requireView().findViewById<TextView>(R.id.tvClosedRankTime).gone()
            }
            in 1..12 -> {
                requireView().findViewById<TextView>(R.id.tvClosedRankTime).text = String.format(
                    getString(R.string.indexes_page_months),
                    indexes.unfulfilledRankMonths
                )
            }
            else -> {
                requireView().findViewById<TextView>(R.id.tvClosedRankTime).text =
                    getString(R.string.indexes_page_more_year)
            }
        }

        // The avatar settings are applied before the transaction so the fragment shows them once
        // it is attached.
        avatar.bitmap = profile.avatarBitmap
        avatar.hasBorder = true
        avatar.borderWidth = 1
        avatar.borderColor = "#FFFFFF"
        avatar.refresh()

        // replace leaves at most one fragment in the container, so calling this again from update
        // swaps the avatar rather than stacking it.
        childFragmentManager.beginTransaction()
            .replace(R.id.indexesAvatar, avatar, avatar.javaClass.name)
            .commit()
    }

    /**
     * Returns an empty list, or one current-goal item when the selected month has both a rank
     * title and an index list.
     */
    private fun fillGoalList(): List<GoalsListItem> {
        val title = indexes.stats.firstOrNull { it.month == date.time }?.rank?.title
        val percent = indexes.stats.firstOrNull { it.month == date.time }?.indexList?.calcPercent()

        val list = mutableListOf<GoalsListItem>()
        if (title != null && percent != null) {
            val quote: String = String.format(getString(R.string.indexes_page_quote_template), title)
            list += GoalsListItem(quote, percent, GoalsListItem.Type.CURRENT_GOAL)
        }

        return list
    }

    private fun showDatePickerDialog() {
        // The picker offers only the months present in the stats, opens at the selected date and
        // reports the choice back through onDateSet.
        datePickerDialog = MonthPickerWheelDialog.instance(date.time, indexes.stats.map { it.month },this)
        // If there is no fragment manager, nothing is shown.
        fragmentManager?.let { datePickerDialog?.show(it, "DatePickerDialog") }
    }

    override fun onDateSet(selectedDate: Date) {
        // The date is stored first because setDynamicContent and calcPercent look up the month
        // through it.
        date.time = selectedDate
        safe {
            requireView().findViewById<TextView>(R.id.tvMonthFilter).text = getString(R.string.structure_month,
                Month.fromNumber(date[Calendar.MONTH]).toString(), dateFormatter.format(date.time))
        }

        setDynamicContent()

        // The child fragment gets the same indexes, minimums and month, so its lines match this
        // page.
        val goalsFragment = childFragmentManager.findFragmentById(R.id.fmGoalsContainer) as IndexLinesFragment
        goalsFragment.indexes = indexes
        goalsFragment.minStats = minStatsList
        goalsFragment.setMonth(date.time)
    }

    fun update(indexes: Indexes) {
        this.indexes = indexes
        // A page already shown is drawn again with what has arrived since, its index lines too.
        if (isResumed) {
            setStaticContent()
            onDateSet(date.time)
        }
    }

    /**
     * Minimum index values per rank; calcPercent finds nothing in an empty list and returns 0.
     */
    var minStatsList: List<StructureMinStats> = emptyList()

    // Share of the selected month's rank minimums reached by these indexes, as a fraction of 1
    private fun List<Index>.calcPercent(): Float {
        var percent = 0.0f
        for (index in this) {
            // The minimums are those of the selected month's rank, and each of them is worth an
            // equal share. An index below its minimum earns that share scaled by index/minimum;
            // one at or above earns the whole share. With two minimums, an index of 50 against 200
            // adds 100/200*50/2 = 12.5, and a met one adds 50, so the total is 62.5 and the method
            // returns 0.625. The whole share uses integer division, so with three minimums a met
            // one adds 33.
            val standards = minStatsList.firstOrNull { minStats ->
                minStats.rank == indexes.stats.firstOrNull { it.month == date.time }?.rank
            }?.indexList
            // Indexes whose type has no minimum add nothing.
            val standard = standards?.firstOrNull { it.type == index.type }
            if (standard != null) {
                percent += if (standard.value.toFloat() > index.value.toFloat())
                    100 / standard.value
                        .toFloat() * index.value
                        .toFloat() / standards.size
                else (100 / standards.size).toFloat()
            }
        }
        return percent / 100
    }

    private fun setDynamicContent() {
        // The title is the selected month's rank placed in the quote template.
        requireView().findViewById<TextView>(R.id.tvNextGoalTitle).text = String.format(
            getString(R.string.indexes_page_quote_template),
            indexes.stats.firstOrNull { it.month == date.time }?.rank?.title)

        requireView().findViewById<TextView>(R.id.tvNextGoalPercent).text =
            indexes.stats.firstOrNull { it.month == date.time }?.indexList?.calcPercent()?.formatToPercent()

        val items = fillGoalList()
        // Each call builds a new adapter and layout manager that replace the pager's earlier ones.
        val adapter = GoalsHorizontalListAdapter(items)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Tapping a goal scrolls the pager to that goal's position.
        adapter.setOnGoalClickListener {
            requireView().findViewById<RecyclerViewPager>(R.id.rvGoals).smoothScrollToPosition(it)
        }

        requireView().findViewById<RecyclerViewPager>(R.id.rvGoals).apply {
            this.layoutManager = layoutManager
            this.adapter = adapter
            setHasFixedSize(true)
            addOnPageChangedListener(object : RecyclerViewPager.OnPageChangedListener {
                override fun OnPageChanged(oldPosition: Int, newPosition: Int) {
                    if (oldPosition == newPosition) return

                    adapter.getItem(newPosition)?.let {
                        requireView().findViewById<RecyclerViewPager>(R.id.rvGoals).postDelayed({

                        }, 100)
                    }
                }
            })
        }
    }

    /**
     * Starts at the current time; only onViewCreated and onDateSet change it, and every month
     * lookup compares stats months to it by exact Date equality.
     */
    private val date: Calendar = GregorianCalendar.getInstance()
    /**
     * Gives the two-digit year for the month label, in the locale from storage.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormatter = SimpleDateFormat("yy", Locale(CoralApp.instance.storage.localeId))

}
