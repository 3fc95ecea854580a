/*
 * Shows a member profile's info page: a grid of index cells for one month and a note/tag tab area
 * below it. updateData stores the profile and either loads candidate days or picks a month and
 * passes it to onDateSet, which fills the grid through a dictionary request on the event bus. Note
 * and tag edits come back as events from the tab fragment. They are applied to the profile and
 * sent as update requests, with a progress bar started before each request and stopped by a
 * one-shot listener when the reply arrives. The profile is lateinit, so updateData must run before
 * onDateSet, showIndexGraph, showDateTimePicker or any note/tag event reads it.
 */
package com.garrorel.app.components.structure.profile.pages.info

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.FragmentEvents
import com.garrorel.app.common.MonthPickerWheelDialog
import com.garrorel.app.common.NoteTabFragment
import com.garrorel.app.common.adapters.IndexAdapterItem
import com.garrorel.app.common.adapters.IndexAdapterItemDecoration
import com.garrorel.app.components.dictionary.DictionaryEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.components.structure.profile.dialogs.indexgraphdialog.IndexGraphDialog
import com.garrorel.app.components.structure.profile.pages.PageFragment
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Index
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.models.enums.BottomTab
import com.garrorel.app.models.enums.IndexType
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.models.enums.Month
import eu.davidea.flexibleadapter.FlexibleAdapter
import kotlinx.android.synthetic.main.profile_content_member.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Implements both dialog callbacks, so the graph dialog and the month picker report back to this
 * fragment.
 */
class InfoContent : PageFragment(), IndexGraphDialog.IndexGraphListener, MonthPickerWheelDialog.OnDateSetListener {
    /**
     * Assigned only in updateData; any handler that reads it before then throws.
     */
    private lateinit var profile: StructureProfile
    private var currentTab: BottomTab = BottomTab.NOTE
    private val locale = CoralApp.instance.storage.localeId
    /**
     * Two-digit year for the date label, e.g. 2024 is shown as "24".
     */
    private val dateFormatter = SimpleDateFormat("yy", Locale(locale))
    /**
     * The month currently shown. onDateSet overwrites it, and the graph dialog and month picker
     * both start from it.
     */
    var currentCalendar: Calendar = GregorianCalendar.getInstance()
    /**
     * Lazy, so the same child fragment is added in onViewCreated and is later updated by the tag
     * and profile handlers.
     */
    internal val tabManager: NoteTabFragment by lazy { NoteTabFragment() }
    /**
     * One dialog instance is reused; showIndexGraph checks isAdded so it is not shown twice.
     */
    private val indexGraphDialog: IndexGraphDialog by lazy {
        IndexGraphDialog.instance(this)
    }
    /**
     * Kept so an open picker can be dismissed before a new one is shown, and again in onDestroy.
     */
    private var datePickerDialog: MonthPickerWheelDialog? = null
    /**
     * Starts empty and is filled asynchronously by fillIndexAdapter or the candidate branch; the
     * span lookup in initIndexGrid reads its count.
     */
    val adapter: FlexibleAdapter<IndexAdapterItem> = FlexibleAdapter(emptyList())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.profile_content_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tab fragment must be added before switchTab asks it to show a tab.
        addFragment(tabManager, R.id.profileMemberTabs)
        currentTab = BottomTab.NOTE
        switchTab(currentTab)
        initIndexGrid()
        eventManager.listen(StructureEvents.TagListReceived::class.java)
        eventManager.listen(FragmentEvents.TabChanged::class.java, tabManager)
        eventManager.listen(FragmentEvents.NoteUpdated::class.java, tabManager)
        eventManager.listen(FragmentEvents.TagAdded::class.java, tabManager)
        eventManager.listen(FragmentEvents.TagSelected::class.java, tabManager)
        // Dispatched after the listeners are registered, so the reply cannot arrive unheard.
        eventManager.dispatch(StructureEvents.RequestTagList())
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is StructureEvents.TagListReceived -> {
                // Cleared first, so a repeated reply replaces the tags instead of duplicating
                // them.
                tabManager.tagList.clear()
                tabManager.tagList.addAll(event.list)
                tabManager.update()
            }
            is FragmentEvents.TabChanged -> {
                switchTab(event.tab)
            }
            is FragmentEvents.NoteUpdated -> {
                // The one-shot listener is registered before the update is dispatched; it runs the
                // caller's callback and stops the progress bar a single time.
                eventManager.listenOnce(ProfileEvents.ProfileUpdated::class.java, this) {
                    event.callback()
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }
                // The profile is changed in place and then sent whole in the update request.
                profile.updateNote(event.note)
                eventManager.dispatch(LoaderEvents.StartProgressBar())
                eventManager.dispatch(ProfileEvents.UpdateProfile(profile, this))
            }
            is FragmentEvents.TagAdded -> {
                // The callback runs only when the reply carries a tag, but the progress bar is
                // stopped in every case.
                eventManager.listenOnce(StructureEvents.TagAdded::class.java, this) {
                    if (it is StructureEvents.TagAdded) {
                        event.callback(it.tag)
                    }
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }
                eventManager.dispatch(LoaderEvents.StartProgressBar())
                eventManager.dispatch(StructureEvents.AddTag(event.tag, this))
            }
            is FragmentEvents.TagSelected -> {
                eventManager.listenOnce(ProfileEvents.ProfileUpdated::class.java, this) {
                    event.callback()
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }
                profile.updateTagList(event.tagList)
                eventManager.dispatch(LoaderEvents.StartProgressBar())
                eventManager.dispatch(ProfileEvents.UpdateProfile(profile, this))
            }
        }
    }

    override fun onDestroy() {
        // Allows state loss because the fragment's state may already be saved while it is being
        // destroyed.
        if (datePickerDialog?.isAdded == true) {
            datePickerDialog?.dismissAllowingStateLoss()
        }
        super.onDestroy()
    }

    override fun onGraphChangePressed(currentIndexType: IndexType, direction: IndexGraphDialog.IndexGraphListener.Direction) {
        val currentItem = adapter.currentItems.firstOrNull { it.index.type == currentIndexType }
        // Position of the index type the graph currently shows; falls back to 0 when no cell has
        // that type.
        val index = if (currentItem is IndexAdapterItem) adapter.currentItems.indexOf(currentItem) else 0
        // getOrNull yields null past either end. With cells [A, B, C], RIGHT from C asks for
        // position 3, gets null, and wraps to A.
        val placeholder = when (direction) {
            IndexGraphDialog.IndexGraphListener.Direction.LEFT -> adapter.currentItems.getOrNull(index - 1)
            IndexGraphDialog.IndexGraphListener.Direction.RIGHT -> adapter.currentItems.getOrNull(index + 1)
        }
        // Wrap around to the other end of the list when there is no neighbour
        val id = if (placeholder is IndexAdapterItem) placeholder.index.type else when (direction) {
            IndexGraphDialog.IndexGraphListener.Direction.LEFT -> adapter.currentItems.last().index.type
            IndexGraphDialog.IndexGraphListener.Direction.RIGHT -> adapter.currentItems.first().index.type
        }
        // Reloads the dialog that is already open with the neighbouring type instead of opening a
        // new one.
        indexGraphDialog.setData(id, profile.stats)
        indexGraphDialog.refresh()
    }

    override fun onDateSet(selectedDate: Date) {
        // Stored first, because the label, the stats lookup and later dialogs all read this
        // calendar.
        currentCalendar.time = selectedDate
        safe {
            // Calendar.MONTH is zero-based (January is 0), and that value is passed as-is to
            // Month.fromNumber.
            view!!.date.text = getString(R.string.structure_month, Month.fromNumber(currentCalendar.get(Calendar.MONTH)).toString(), dateFormatter.format(currentCalendar.time))
        }
        // Matches by exact Date equality. If no stats entry has this month, the grid and planning
        // line keep their previous content.
        val stats = profile.stats.firstOrNull { it.month == currentCalendar.time }
        stats?.also { currentStats ->
            fillIndexAdapter(currentStats.rank, currentStats.indexList)
            val sdf = SimpleDateFormat("d MMMM", Locale(locale))
            // Shows "today" or a date such as "5 March", then a time such as "9:05", and then the
            // stats type's label.
            val isToday = DateUtils.isToday(currentStats.calcTime.time)
            val calcDate = if (isToday) getString(R.string.today) else sdf.format(currentStats.calcTime)
            view!!.planning.visible()
            view!!.planning.text = getString(R.string.profile_content_member_info,
                    calcDate,
                    SimpleDateFormat("H:mm", Locale(locale)).format(currentStats.calcTime),
                    getString(currentStats.type.id))
        }
    }

    override fun updateData(profile: StructureProfile) {
        this.profile = profile
        safe {
            // Candidates see days since registration against a maximum, and other members see
            // monthly index stats.
            when (profile.type) {
                MemberType.CANDIDATE -> {
                    view!!.date.gone()
                    view!!.planning.invisible()
                    view!!.title.text = getString(R.string.profile_member_candidate_ttl)
                    view!!.planning.invisible()
                    // One-shot listener registered before the request on the next dispatch, so the
                    // single reply fills one cell.
                    eventManager.listenOnce(DictionaryEvents.MaxCandidateDaysReceived::class.java) { event ->
                        if (event is DictionaryEvents.MaxCandidateDaysReceived) {
                            // Cell value is days since registration; its comparison list holds the
                            // dictionary's maximum candidate days.
                            val amountItem = Index(IndexType.CANDIDATE, (profile.daysAfterRegistration).toString())
                            val indexItem = listOf(Index(IndexType.CANDIDATE, (event.maxDays).toString()))
                            adapter.clear()
                            adapter.addItem(IndexAdapterItem(amountItem, indexItem))
                        }
                    }
                    eventManager.dispatch(DictionaryEvents.RequestMaxCandidateDays())
                }
                else -> {
                    view!!.date.visible()
                    view!!.date.setOnClickListener {
                        showDateTimePicker()
                    }
                    view!!.title.text = getString(R.string.profile_member_index_ttl)
                    // Prefers the stats month equal to the calculation month, then the last stats
                    // month; with no stats at all it uses the current calendar time.
                    val calendar = if (profile.stats.isNotEmpty()) profile.stats.firstOrNull { it.month == profile.calculation?.month }?.month
                            ?: profile.stats.last().month else currentCalendar.time
                    onDateSet(calendar)
                }
            }
            // Reinstalled on each updateData; it returns true so the adapter treats the click as
            // handled.
            adapter.mItemClickListener = FlexibleAdapter.OnItemClickListener { _, position ->
                val item = adapter.getItem(position) as IndexAdapterItem
                // The type is nullable; showIndexGraph also ignores CANDIDATE, so the candidate
                // cell opens no graph.
                item.index.type?.also { showIndexGraph(it) }
                true
            }
            // Pushes the profile's note and tags into the tab fragment, replacing the previously
            // selected tags.
            tabManager.apply {
                note = profile.note
                dateNote = profile.dateNote
                tagSelectedList.clear()
                tagSelectedList.addAll(profile.tagList)
                update()
            }
        }
    }

    private fun fillIndexAdapter(rank: MemberRank?, indexList: List<Index>) {
        // The reply lists minimum stats per rank; a null rank matches only an entry whose rank is
        // also null.
        eventManager.listenOnce(DictionaryEvents.MinStatsPerRankReceived::class.java) { event ->
            if (event is DictionaryEvents.MinStatsPerRankReceived) {
                val minStats = event.minStatsList.firstOrNull { it.rank == rank }
                adapter.clear()
                // Indexes with an empty value get no cell. Each cell is given the rank's minimum
                // list, or an empty list if the rank has none.
                val indexesToShow = indexList.filter { it.value.isNotEmpty() }
                indexesToShow.forEach { indexItem ->
                    val item = IndexAdapterItem(indexItem, minStats?.indexList ?: emptyList())
                    adapter.addItem(item)
                }
                // A full refresh makes the grid ask for span sizes again, and those depend on the
                // total item count.
                adapter.notifyDataSetChanged()
            }
        }
        eventManager.dispatch(DictionaryEvents.RequestMinStatsPerRank())
    }

    fun showIndexGraph(indexType: IndexType) {
        // CANDIDATE has no graph, and isAdded prevents showing the same dialog instance twice.
        if (indexType != IndexType.CANDIDATE && !indexGraphDialog.isAdded) {
            indexGraphDialog.setData(indexType, profile.stats, currentCalendar.time)
            indexGraphDialog.show(childFragmentManager, IndexGraphDialog::class.java.simpleName)
        }
    }

    private fun switchTab(tabType: BottomTab) {
        currentTab = tabType
        // Any other tab value leaves the tab area unchanged.
        when (tabType) {
            BottomTab.NOTE -> tabManager.showNoteTab()
            BottomTab.TAGS -> tabManager.showTagTab()
            else -> {
            }
        }
    }

    private fun initIndexGrid() {
        view!!.rvProfileIndexGrid.apply {
            // Item animations are turned off for the grid.
            itemAnimator = null
            val layoutManager = GridLayoutManager(context, 2)
            // A trailing odd item spans both columns
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // With 5 items, positions 0–3 give 5 - position > 1, so each takes one column;
                    // position 4 gives 1 and spans two. With 4 items every cell takes one column.
                    return if (this@InfoContent.adapter.itemCount % 2 == 0 || (this@InfoContent.adapter.itemCount - position) > 1) 1 else 2
                }
            }
            this.layoutManager = layoutManager
            adapter = this@InfoContent.adapter
            addItemDecoration(IndexAdapterItemDecoration(2, 4))
            // Turns off nested scrolling, so the grid moves with its scrolling parent instead of
            // scrolling on its own.
            isNestedScrollingEnabled = false
        }
    }

    fun showDateTimePicker() {
        val calendar = GregorianCalendar.getInstance()
        if (profile.stats.isNotEmpty()) {
            calendar.time = profile.stats.last().month
        }
        // An open picker is closed first, so only one is ever shown.
        if (datePickerDialog?.isAdded == true) {
            datePickerDialog?.dismissAllowingStateLoss()
        }
        // The picker opens at the current month and is given the months that have stats; with no
        // fragmentManager it is stored but not shown.
        datePickerDialog = MonthPickerWheelDialog.instance(currentCalendar.time, profile.stats.map { it.month }, this@InfoContent).also {
            fragmentManager?.also { fm -> it.show(fm, MonthPickerWheelDialog::class.java.simpleName) }
        }
    }
}
