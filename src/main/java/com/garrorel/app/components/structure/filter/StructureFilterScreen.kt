/*
 * Lets the user edit a structure filter and sends the result out as an ApplyFilter event on the
 * event bus. The screen works on its own StructureFilter set up in instance. Clicks on checkboxes,
 * radio buttons, rank chips, volume range rows and the tag and date dialogs write straight into
 * that object, while syncFilter goes the other way and redraws the controls from it. Volume ranges
 * pass through the selectedIndexes list, which setBBFilterText edits and then stores back into the
 * filter. On start the screen asks for the tag list, the reply triggers the first syncFilter, and
 * a FilterApplied event closes the screen.
 */
package com.garrorel.app.components.structure.filter

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.DatePickerWheelDialog
import com.garrorel.app.common.tagselector.TagSelectorDialog
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.StructureDateInterval
import com.garrorel.app.models.StructureFilter
import com.garrorel.app.models.data.Tag
import com.garrorel.app.models.enums.IndexType
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MembersType
import com.garrorel.app.views.pointSeekBar.PointSeekBar

import eu.davidea.flexibleadapter.FlexibleAdapter

import kotlinx.android.synthetic.main.dialog_structure_filter.view.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Must be built through instance: filterStructure is lateinit and almost every handler reads it,
 * so touching it before instance assigns it throws UninitializedPropertyAccessException.
 */
class StructureFilterScreen : BaseScreen(), BBFilterDialog.BBFilterDialogListener,
    RankFilterItem.OnRankItemClickListener {
    /**
     * Working filter that every control edits; it is assigned only in instance.
     */
    private lateinit var filterStructure: StructureFilter
    /**
     * True when the directors box is checked, alone or together with the personal box; setFilter
     * sends generation and ranks only while it is true.
     */
    private var isDirectorsType = false
    /**
     * Not read here except to pass it unchanged inside ApplyFilter.
     */
    private var isForecast = false
    /**
     * Every tag from the last TagListReceived; syncFilter picks the selected ones out of it by id.
     */
    private val tagsList: MutableList<Tag> = mutableListOf()
    /**
     * requireView throws IllegalStateException when there is no view, so every helper that reads
     * rootView may run only while the view exists.
     */
    private val rootView: View get() = requireView()

    /**
     * Format shown to the user, day.month.year, in the stored locale.
     */
    private val dateFormatter =
        SimpleDateFormat("dd.MM.yyyy", Locale(CoralApp.instance.storage.localeId))
    /**
     * Format of the date part kept in regDate, before the trailing T.
     */
    private val comeDateFormatter =
        SimpleDateFormat("yyyy-MM-dd", Locale(CoralApp.instance.storage.localeId))
    /**
     * Holds at most one IndexRange per volume type through setBBFilterText; after each edit the
     * list is assigned to filterStructure.indices.
     */
    val selectedIndexes: MutableList<IndexRange> = mutableListOf()

    /**
     * Created on first use; onSelected writes the chosen tags into the filter, redraws through
     * syncFilter and only then runs the dialog's callback.
     */
    private val tagsEditDialog: TagSelectorDialog by lazy {
        TagSelectorDialog.instance(TagSelectorDialog.SelectorMode.SELECT).apply {
            onSelected = { tags, callback ->
                filterStructure.setTagsIdList(tags)
                syncFilter()
                callback()
            }
        }
    }

    /**
     * Replaced by showBBFilterDialog on every open; createScreen hands out whatever this field
     * holds at that moment.
     */
    private var bbFilterDialog: BBFilterDialog = BBFilterDialog()
    /**
     * Starts empty and is filled from the rank string array in onViewCreated; this screen is
     * passed as the adapter's listener.
     */
    private val rankFilterAdapter = FlexibleAdapter<RankFilterItem>(emptyList(), this)
    /**
     * Rank strings picked on the chips; setFilter turns them into MemberRank values.
     */
    private val chosenRanksList = mutableListOf<String>()

    private var currentSelectedCheckbox: Int = -1


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.dialog_structure_filter,
            container,
            false
        )
    }

    /**
     * The listeners are registered before RequestTagList goes out so the reply is caught; the
     * progress bar started here is stopped when TagListReceived arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        eventManager.listen(StructureEvents.TagListReceived::class.java)
        eventManager.listen(StructureEvents.FilterApplied::class.java)

        eventManager.dispatch(StructureEvents.RequestTagList())

        eventManager.dispatch(LoaderEvents.StartProgressBar())
        setClosable(true)

        rootView.backStructureFilter.setOnClickListener {
            closeSelf()
        }

        rootView.okStructureFilter.setOnClickListener {
            setFilter()
        }

        rootView.ranksRecycler.adapter = rankFilterAdapter
        rootView.ranksRecycler.layoutManager =
            LinearLayoutManager(rootView.ranksRecycler.context, RecyclerView.HORIZONTAL, false)
        rootView.ranksRecycler.isHorizontalScrollBarEnabled = true

        // One RankFilterItem per string from the resource array, each reporting clicks to
        // onRankItemClick; the data set is refreshed after every single add.
        val ranks = mutableListOf<String>()
        ranks.addAll(0, CoralApp.instance.getResourceStringList(R.array.structure_filter_ranks))

        ranks.forEach {
            rankFilterAdapter.addItem(RankFilterItem(it, this))
            rankFilterAdapter.updateDataSet(rankFilterAdapter.currentItems, true)
        }

        // The checked-change listener only shows or hides the directors controls; filter fields
        // change in the click listener below, so a change made from code does not update the
        // filter by itself.
        toggleElementsVisibility(rootView.checkboxDirectors.isChecked)
        rootView.checkboxDirectors.setOnCheckedChangeListener { _, isChecked ->
            toggleElementsVisibility(isChecked)
        }

        setListenersToBBFilterViews()

        // Shrinks the first 15 characters of the label to 0.6 of the normal text size.
        val spannableCheckboxText =
            SpannableStringBuilder(getString(R.string.dialog_structure_filter_check_my_group))
        spannableCheckboxText.setSpan(
            RelativeSizeSpan(0.6f),
            0,
            15,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        rootView.checkboxPersonalGroup.setText(spannableCheckboxText, TextView.BufferType.SPANNABLE)

        // The label shows progress + 1, so bar position 0 reads as generation 1.
        rootView.directorsGenerationBar.setOnSeekBarChangedListener(object :
            PointSeekBar.OnPointSeekBarChangedListener {
            override fun onProgressChanged(pointSeekBar: PointSeekBar, progress: Int) {
                rootView.directorsGenerationSelectedValue.text =
                    getString(R.string.dialog_structure_filter_progress, progress + 1)
            }
        })
        // Default position 9, which setFilter sends as generation 10.
        rootView.directorsGenerationBar.progress = 9

        rootView.checkboxPersonalGroup.setOnClickListener {
            onCheckboxChecked(it)
        }

        rootView.checkboxDirectors.setOnClickListener {
            onCheckboxChecked(it)
        }

        rootView.editTags.setOnClickListener {
            openScreen("TAG_SELECTOR_DIALOG")
        }

        // The date picker opens only when the click leaves the interval button checked.
        rootView.intervalStructureFilter.setOnClickListener {
            if ((it as RadioButton).isChecked) {
                showDateRangePicker()
            }
        }

        // Any change in the registration group sets fonts and the newcomersOnly and regDate fields
        // through onRadiogroupCheckedChanged.
        rootView.carrierAdvancesRadioGroupFilter.setOnCheckedChangeListener { radioGroup, checkedId ->
            onRadiogroupCheckedChanged(
                radioGroup,
                checkedId
            )
        }

        // Same action as the ok button at the top.
        rootView.accept.setOnClickListener {
            setFilter()
        }

        // Resets the filter, the chosen ranks and their chip state, redraws, and puts the
        // generation bar back to its default of 9; context!! throws if the screen is no longer
        // attached.
        rootView.clearFilter.setOnClickListener {
            filterStructure.clear()
            chosenRanksList.clear()
            rankFilterAdapter.currentItems.forEach { it.isClicked = false }
            rankFilterAdapter.notifyDataSetChanged()
            syncFilter()
            rootView.directorsGenerationBar.progress = 9
            isDirectorsType = false
            Toast.makeText(
                context,
                context!!.getString(R.string.filter_clear_toast),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Turns the directors controls into filter fields and dispatches ApplyFilter; the screen stays
     * open until a FilterApplied event comes back. Example: bar at 9 with directors checked sends
     * generation 10; with directors unchecked generation and ranks are sent as null even if chips
     * are chosen.
     */
    private fun setFilter() {
        val directorsPosition = if (isDirectorsType) {
            rootView.directorsGenerationBar.progress + 1
        } else {
            null
        }
        filterStructure.directorsGeneration = directorsPosition
        val ranksList = mutableListOf<MemberRank>()

        chosenRanksList.forEach {
            // create must map every chosen string; a null from it makes !! throw
            // NullPointerException.
            ranksList.add(MemberRank.create(it)!!)

        }
        filterStructure.rankList = if (isDirectorsType) {
            ranksList
        } else {
            null
        }
        eventManager.dispatch(
            StructureEvents.ApplyFilter(
                filterStructure, isForecast =
                isForecast
            )
        )
        // Shows the progress bar again while the filter is being applied.
        eventManager.dispatch(LoaderEvents.StartProgressBar())
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.RefreshData -> {
                // Re-requests tags; the TagListReceived that follows refreshes the dialog and
                // redraws the screen.
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(StructureEvents.RequestTagList())
            }
            is StructureEvents.TagListReceived -> {
                // Feeds the tag dialog, replaces the cached tags, stops the progress bar started
                // in onViewCreated and redraws from the filter.
                tagsEditDialog.setTagList(event.list)
                tagsList.clear()
                tagsList.addAll(event.list)
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                syncFilter()
            }
            is StructureEvents.FilterApplied -> {
                // The filter was accepted elsewhere, so the screen closes itself.
                closeSelf()
            }
        }
    }

    /**
     * Redraws every section from filterStructure; the range rows also write back into
     * selectedIndexes through setBBFilterText, so after a sync that list mirrors the filter's
     * indices.
     */
    internal fun syncFilter() {
        safe {
            val tagIds = filterStructure.tagIdList

            // A null tagIdList matches no tag, leaving the text empty and the dialog with nothing
            // selected.
            val tags = tagsList.filter { tagIds?.contains(it.id) == true }.toMutableList()
            rootView.tagsText.text = tags.joinToString(transform = { it.name })
            tagsEditDialog.setSelectedTagList(tags)
            // Each volume type goes to its own row; types other than these four are skipped, and a
            // null indices list clears all four rows.
            filterStructure.indices?.also {
                it.forEach {
                    when (it.type) {
                        IndexType.PERSONAL_VOLUME -> {
                            setBBFilterText(
                                rootView.bbLOValue,
                                it.from,
                                it.to,
                                rootView.removeBbLOValue,
                                it.type
                            )
                        }
                        IndexType.GROUP_VOLUME -> {
                            setBBFilterText(
                                rootView.bbGOValue,
                                it.from,
                                it.to,
                                rootView.removeBbGOValue,
                                it.type
                            )
                        }
                        IndexType.NET_VOLUME -> {
                            setBBFilterText(
                                rootView.bbSOPValue,
                                it.from,
                                it.to,
                                rootView.removeBbSOPValue,
                                it.type
                            )
                        }
                        IndexType.BALANCED_SOP -> {
                            setBBFilterText(
                                rootView.bbSOP2Value,
                                it.from,
                                it.to,
                                rootView.removeBbSOP2Value,
                                it.type
                            )
                        }
                        else -> {}
                    }
                }
            } ?: run {
                forceClearBBFilterViews()
            }


            // newcomersOnly takes precedence over regDate; the newbies branch of
            // onRadiogroupCheckedChanged also sets regDate to null.
            if (filterStructure.newcomersOnly) {
                rootView.newbiesStructureFilter.isChecked = true
                onRadiogroupCheckedChanged(
                    rootView.carrierAdvancesRadioGroupFilter,
                    R.id.newbiesStructureFilter
                )
            } else {
                if (filterStructure.regDate == null) {
                    rootView.anyStructureFilter.isChecked = true
                    onRadiogroupCheckedChanged(
                        rootView.carrierAdvancesRadioGroupFilter,
                        R.id.anyStructureFilter
                    )
                } else {
                    // Stored values are cut at the first T and reparsed as yyyy-MM-dd before
                    // showing as dd.MM.yyyy; parse throws ParseException when the part before T
                    // has another shape.
                    val fromDate = dateFormatter.format(comeDateFormatter.parse(filterStructure.regDate!!.from.substringBefore('T')))
                    val toDate = dateFormatter.format(comeDateFormatter.parse(filterStructure.regDate!!.to.substringBefore('T')))
                    rootView.intervalStructureFilter.isChecked = true
                    // A range whose two ends give the same text is shown as one date.
                    rootView.selectedInterval.text =
                        if (fromDate == toDate) {
                            fromDate
                        } else {
                            getString(
                                R.string.filter_date_interval,
                                fromDate,
                                toDate
                            )
                        }
                    onRadiogroupCheckedChanged(
                        rootView.carrierAdvancesRadioGroupFilter,
                        R.id.intervalStructureFilter
                    )
                }
            }

            // MembersType maps onto the two checkboxes: PERSONAL and DIRECTORS check one, ALL
            // checks both, null checks neither.
            when (filterStructure.membersType) {
                MembersType.PERSONAL -> {
                    rootView.checkboxPersonalGroup.isChecked = true
                    rootView.checkboxDirectors.isChecked = false
                }
                MembersType.DIRECTORS -> {
                    rootView.checkboxPersonalGroup.isChecked = false
                    rootView.checkboxDirectors.isChecked = true
                }
                MembersType.ALL -> {
                    rootView.checkboxPersonalGroup.isChecked = true
                    rootView.checkboxDirectors.isChecked = true
                }
                null -> {
                    rootView.checkboxPersonalGroup.isChecked = false
                    rootView.checkboxDirectors.isChecked = false
                }
            }
            // Setting isChecked fires no click listener, so onCheckboxChecked is called for both
            // boxes to recompute membersType, isDirectorsType and fonts; directors goes second so
            // its pass sees the final state of both boxes.
            onCheckboxChecked(rootView.checkboxPersonalGroup)
            onCheckboxChecked(rootView.checkboxDirectors)

            // Marks the chips that match stored ranks and adds their strings to chosenRanksList
            // without duplicates; a null or empty list leaves chips and choices as they were.
            filterStructure.rankList?.also {
                if (it.isNotEmpty()) {
                    val ranksList = mutableListOf<String?>()
                    it.forEach {
                        ranksList.add(MemberRank.convertToString(it))
                    }

                    rankFilterAdapter.currentItems.forEach {
                        it.isClicked = ranksList.contains(it.rank)
                    }
                    rankFilterAdapter.updateDataSet(rankFilterAdapter.currentItems)
                    ranksList.forEach { if (it != null && !chosenRanksList.contains(it)) chosenRanksList.add(it) }

                }
            }

            // The filter stores the generation one higher than the bar position: generation 10
            // puts the bar at 9.
            filterStructure.directorsGeneration?.also {
                rootView.directorsGenerationBar.progress = it - 1
            }
        }
    }

    /**
     * Closes a range dialog that is still added when this view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (bbFilterDialog.isAdded) {
            bbFilterDialog.closeDialog()
        }
    }

    /**
     * The new dialog must be in bbFilterDialog before openScreen, since createScreen returns that
     * field for this tag.
     */
    private fun showBBFilterDialog(bbName: BBFilterDialog.Companion.BBName, from: Int?, to: Int?) {
        bbFilterDialog = BBFilterDialog.instance(bbName, from, to, this)
        openScreen("STRUCTURE_BB_FILTER")
    }

    /**
     * Uses the same name-to-row mapping as syncFilter: LO to PERSONAL_VOLUME, GO to GROUP_VOLUME,
     * SOP to NET_VOLUME, SOP2 to BALANCED_SOP.
     */
    override fun onSetNewBBValues(bbName: BBFilterDialog.Companion.BBName, startValue: Int?, endValue: Int?) {
        when (bbName) {
            BBFilterDialog.Companion.BBName.LO -> {
                setBBFilterText(
                    rootView.bbLOValue,
                    startValue,
                    endValue,
                    rootView.removeBbLOValue,
                    IndexType.PERSONAL_VOLUME
                )
            }
            BBFilterDialog.Companion.BBName.GO -> {
                setBBFilterText(
                    rootView.bbGOValue,
                    startValue,
                    endValue,
                    rootView.removeBbGOValue,
                    IndexType.GROUP_VOLUME
                )
            }
            BBFilterDialog.Companion.BBName.SOP -> {
                setBBFilterText(
                    rootView.bbSOPValue,
                    startValue,
                    endValue,
                    rootView.removeBbSOPValue,
                    IndexType.NET_VOLUME
                )
            }
            BBFilterDialog.Companion.BBName.SOP2 -> {
                setBBFilterText(
                    rootView.bbSOP2Value,
                    startValue,
                    endValue,
                    rootView.removeBbSOP2Value,
                    IndexType.BALANCED_SOP
                )
            }
        }
    }

    private fun showDateRangePicker() {
        val calendar = GregorianCalendar.getInstance()
        // Both ends of the wheel picker start from the current date, passed as (day - 1, month,
        // year) triples.
        DatePickerWheelDialog.instance(
            Triple(
                calendar[Calendar.DAY_OF_MONTH] - 1,
                calendar[Calendar.MONTH],
                calendar[Calendar.YEAR]
            ),
            Triple(
                calendar[Calendar.DAY_OF_MONTH] - 1,
                calendar[Calendar.MONTH],
                calendar[Calendar.YEAR]
            ),
            object : DatePickerWheelDialog.OnDateSetListener {
                override fun onDateRangeSet(
                    selectedDay: Int,
                    selectedMonth: Int,
                    selectedYear: Int,
                    selectedDayEnd: Int,
                    selectedMonthEnd: Int,
                    selectedYearEnd: Int
                ) {
                    // One calendar for both dates so that equal days give equal dates
                    val selectedCalendar = GregorianCalendar()
                    // Calendar.set takes a zero-based month, so selectedMonth is used as the
                    // picker delivers it.
                    selectedCalendar.set(selectedYear, selectedMonth, selectedDay)
                    val selectedStartDate = selectedCalendar.time
                    selectedCalendar.set(selectedYearEnd, selectedMonthEnd, selectedDayEnd)
                    val selectedEndDate = selectedCalendar.time
                    showSelectedDatesRange(selectedStartDate, selectedEndDate)
                }
            }
        ).show(
            activity!!.supportFragmentManager, DatePickerWheelDialog::class.java.simpleName
        )
    }


    /**
     * Stores both ends as yyyy-MM-dd plus T, the shape syncFilter cuts at T; Date equality needs
     * identical instants, so only the same calendar day shows as a single date.
     */
    private fun showSelectedDatesRange(selectedStartDate: Date, selectedEndDate: Date) {
        filterStructure.regDate = StructureDateInterval(
            from = "${comeDateFormatter.format(selectedStartDate)}T",
            to = "${comeDateFormatter.format(selectedEndDate)}T"
        )
        rootView.selectedInterval.text =
            if (selectedStartDate == selectedEndDate) {
                dateFormatter.format(selectedStartDate)
            } else {
                getString(
                    R.string.filter_date_interval,
                    dateFormatter.format(selectedStartDate),
                    dateFormatter.format(selectedEndDate)
                )
            }
        rootView.selectedInterval.visible()
    }

    /**
     * The font shows the checked state. The clicked box sets its own type first, then two
     * overrides follow: neither box checked gives null, both checked gives ALL. Example: personal
     * already checked, directors clicked on, gives DIRECTORS, then ALL, with isDirectorsType true.
     */
    private fun onCheckboxChecked(view: View) {
        with(view as AppCompatCheckBox) {
            if (isChecked) {
                currentSelectedCheckbox = this@StructureFilterScreen.id
                typeface = ResourcesCompat.getFont(this.context, R.font.montserrat_bold)
            } else {
                typeface = ResourcesCompat.getFont(this.context, R.font.montserrat_medium)
            }

            when (view.id) {
                R.id.checkboxPersonalGroup -> {
                    if (isChecked) {
                        filterStructure.membersType = MembersType.PERSONAL
                        isDirectorsType = false

                    }
                }
                R.id.checkboxDirectors -> {
                    if (isChecked) {
                        filterStructure.membersType = MembersType.DIRECTORS
                        isDirectorsType = true

                    }
                }
            }
            if (!this@StructureFilterScreen.rootView.checkboxPersonalGroup.isChecked &&
                !this@StructureFilterScreen.rootView.checkboxDirectors.isChecked
            ) {
                filterStructure.membersType = null
                isDirectorsType = false

            }
            if (this@StructureFilterScreen.rootView.checkboxPersonalGroup.isChecked &&
                this@StructureFilterScreen.rootView.checkboxDirectors.isChecked
            ) {
                filterStructure.membersType = MembersType.ALL
                isDirectorsType = true


            }

        }
    }

    /**
     * The directors-only controls are set to gone, not invisible, so the layout closes the gap
     * when they are hidden.
     */
    private fun toggleElementsVisibility(isVisible: Boolean) {
        if (isVisible) {
            rootView.directorsGeneration.visible()
            rootView.directorsGenerationSelectedValue.visible()
            rootView.directorsGenerationBar.visible()
            rootView.ranksText.visible()
            rootView.ranksRecycler.visible()
        } else {
            rootView.directorsGeneration.gone()
            rootView.directorsGenerationSelectedValue.gone()
            rootView.directorsGenerationBar.gone()
            rootView.ranksText.gone()
            rootView.ranksRecycler.gone()
        }
    }

    /**
     * Writes one volume range into selectedIndexes and the filter and shows it as row text; a
     * non-null end also shows the cross, whose click removes the range.
     */
    internal fun setBBFilterText(
        bbFilter: TextView,
        from: Int?,
        to: Int?,
        crossFilter: ImageView,
        indexType: IndexType
    ) {
        var selectedIndexRange: IndexRange? = null

        // Read now, so the cross listener removes from the list the filter held when this call was
        // made.
        val savedFilterIndices = filterStructure.indices

        if (from != null || to != null) {
            crossFilter.visible()
            // Removes every range of this type from that list and copies the rest into
            // selectedIndexes; the recursive call then finds no range of this type and adds
            // IndexRange(null, null, type), clears the text, and the cross is hidden.
            crossFilter.setOnClickListener {
                if (savedFilterIndices != null) {
                    val iterator = savedFilterIndices.listIterator()
                    while (iterator.hasNext()) {
                        if (iterator.next().type == indexType) iterator.remove()
                    }
                    val remainingIndices = savedFilterIndices.toList()
                    selectedIndexes.clear()
                    selectedIndexes.addAll(remainingIndices)
                    setBBFilterText(bbFilter, null, null, crossFilter, indexType)
                    crossFilter.invisible()
                }
            }
        }

        // Only the first range of this type is updated, so repeated calls overwrite one entry
        // instead of adding more.
        selectedIndexes.forEach {
            if (selectedIndexRange == null && it.type == indexType) {
                selectedIndexRange = it
            }
        }

        if (selectedIndexRange != null) {
            selectedIndexRange!!.from = from
            selectedIndexRange!!.to = to
        } else {
            selectedIndexes.add(IndexRange(from, to, indexType))
        }

        // Example: 100 and 500 give "100 — 500", only 100 gives ">100", only 500 gives "<500",
        // neither gives an empty text; onBBFilterClicked parses these shapes back.
        bbFilter.text = if (from != null && to != null) "$from — $to"
        else if (from != null) ">$from"
        else if (to != null) "<$to" else ""

        // After this the filter's indices are the selectedIndexes list.
        filterStructure.indices = selectedIndexes
    }

    /**
     * One listener for all four rows; it passes the row's current text so the dialog reopens with
     * the shown range.
     */
    private val onBBFilterClickListener = View.OnClickListener {
        when (it.id) {
            R.id.bbGOContainer -> onBBFilterClicked(
                BBFilterDialog.Companion.BBName.GO,
                rootView.bbGOValue.text.toString()
            )
            R.id.bbLOContainer -> onBBFilterClicked(
                BBFilterDialog.Companion.BBName.LO,
                rootView.bbLOValue.text.toString()
            )
            R.id.bbSOP2Container -> onBBFilterClicked(
                BBFilterDialog.Companion.BBName.SOP2,
                rootView.bbSOP2Value.text.toString()
            )
            R.id.bbSOPContainer -> onBBFilterClicked(
                BBFilterDialog.Companion.BBName.SOP,
                rootView.bbSOPValue.text.toString()
            )
        }
    }

    private fun setListenersToBBFilterViews() {
        rootView.bbLOContainer.setOnClickListener(onBBFilterClickListener)
        rootView.bbGOContainer.setOnClickListener(onBBFilterClickListener)
        rootView.bbSOP2Container.setOnClickListener(onBBFilterClickListener)
        rootView.bbSOPContainer.setOnClickListener(onBBFilterClickListener)

    }

    /**
     * Clears only the row texts and crosses; selectedIndexes and the filter are left as they are.
     */
    private fun forceClearBBFilterViews() {
        rootView.bbLOValue.text = ""
        rootView.bbGOValue.text = ""
        rootView.bbSOPValue.text = ""
        rootView.bbSOP2Value.text = ""
        rootView.removeBbLOValue.gone()
        rootView.removeBbGOValue.gone()
        rootView.removeBbSOPValue.gone()
        rootView.removeBbSOP2Value.gone()

    }

    /**
     * Parses the row text back into ends: "<500" gives (null, 500), ">100" gives (100, null), "100
     * — 500" gives both; a part that is not a number becomes null through toIntOrNull.
     */
    private fun onBBFilterClicked(bbName: BBFilterDialog.Companion.BBName, bbFilterText: String) {
        when {
            bbFilterText.isEmpty() -> {
                showBBFilterDialog(bbName, null, null)
            }
            bbFilterText.startsWith("<") -> {
                val number = bbFilterText.substring(1).trim().toIntOrNull()
                showBBFilterDialog(bbName, null, number)
            }
            bbFilterText.startsWith(">") -> {
                val number = bbFilterText.substring(1).trim().toIntOrNull()
                showBBFilterDialog(bbName, number, null)
            }
            else -> {
                // Text from setBBFilterText always holds the " — " separator when it reaches this
                // branch, so index 1 exists.
                val splitFilter = bbFilterText.split(" — ")
                val from = splitFilter[0].toIntOrNull()
                val to = splitFilter[1].toIntOrNull()
                showBBFilterDialog(bbName, from, to)
            }
        }
    }

    /**
     * A click adds the rank even if already present; an unclick removes only its first copy.
     */
    override fun onRankItemClick(rank: String, isClicked: Boolean) {
        if (isClicked) {
            chosenRanksList.add(rank)
        } else {
            chosenRanksList.remove(rank)
        }
    }

    /**
     * Makes the chosen option bold and the others medium. Any and newbies hide the interval text
     * and clear regDate; interval keeps regDate and leaves the interval text as it is, since
     * showSelectedDatesRange shows it.
     */
    private fun onRadiogroupCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.anyStructureFilter -> {
                rootView.anyStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_bold)
                rootView.intervalStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_medium)
                rootView.newbiesStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_medium)
                rootView.selectedInterval.invisible()
                filterStructure.newcomersOnly = false
                filterStructure.regDate = null
            }
            R.id.intervalStructureFilter -> {
                rootView.intervalStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_bold)
                rootView.anyStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_medium)
                rootView.newbiesStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_medium)
                filterStructure.newcomersOnly = false
            }
            R.id.newbiesStructureFilter -> {
                rootView.newbiesStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_bold)
                rootView.intervalStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_medium)
                rootView.anyStructureFilter.typeface =
                    ResourcesCompat.getFont(radioGroup.context, R.font.montserrat_medium)
                rootView.selectedInterval.invisible()
                filterStructure.newcomersOnly = true
                filterStructure.regDate = null
            }
        }
    }

    /**
     * Maps the tags given to openScreen in this class to the two dialogs; other tags go to the
     * base class.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            "STRUCTURE_BB_FILTER" -> bbFilterDialog
            "TAG_SELECTOR_DIALOG" -> tagsEditDialog
            else -> super.createScreen(screenTag)
        }
    }

    companion object {
        /**
         * Builds a new StructureFilter, calls copy with the given filter on it and stores it as
         * the working filter together with the forecast flag.
         */
        fun instance(filter: StructureFilter, isForecastMode: Boolean): StructureFilterScreen {
            return StructureFilterScreen().apply {
                filterStructure = StructureFilter().apply {
                    copy(filter)
                }
                this.isForecast = isForecastMode
            }
        }
    }
}
