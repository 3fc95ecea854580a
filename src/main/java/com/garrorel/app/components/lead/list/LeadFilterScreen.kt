/*
 * Lets the user edit a lead filter made of search text, tags and a date interval, all held in one
 * mutable LeadFilter. On view creation the model is cleared, the screen subscribes to filter and
 * tag events, then requests the current filter and tag list; a received filter is copied into the
 * model and pushed to the widgets by syncFilter. Typing, radio choices, the date picker and the
 * tag dialog each write back into the same model. Accept and clear dispatch ApplyFilter with a
 * progress bar, and the screen closes only once FilterApplied comes back.
 */
package com.garrorel.app.components.lead.list

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.DatePickerWheelDialog
import com.garrorel.app.common.tagselector.TagSelectorDialog
import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.LeadFilter
import com.garrorel.app.models.enums.FilterDateInterval
import com.garrorel.app.utils.StringFormatter
import kotlinx.android.synthetic.main.dialog_leads_list_filter.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class LeadFilterScreen : BaseScreen() {
    /**
     * The one instance that every widget listener, the tag dialog callback and the date picker
     * write into, and that ApplyFilter carries out.
     */
    internal val filterModel = LeadFilter()

    /**
     * Lazy, so one dialog instance serves both createScreen and the setTagList/setSelectedTagList
     * calls; its selection handler stores the tags, refreshes the widgets, then runs the dialog's
     * callback.
     */
    private val tagsEditDialog by lazy {
        TagSelectorDialog.instance(TagSelectorDialog.SelectorMode.SELECT).apply {
            onSelected = { tags, callback ->
                filterModel.setTagList(tags)
                syncFilter()
                callback()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dialog_leads_list_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)

        // The parent does not restore this group's checked option from saved state; the checked
        // option comes from filterModel through syncFilter instead.
        changedDateRadioGroupFilter.isSaveFromParentEnabled = false
        changedDateRadioGroupFilter.setOnCheckedChangeListener { radioGroup, checkId ->
            onRadioGroupCheckedChanged(radioGroup, checkId)
        }

        back.setOnClickListener { closeSelf() }
        // The dialog is given the model's current tags first, so they open already selected.
        editTags.setOnClickListener {
            tagsEditDialog.setSelectedTagList(filterModel.tagList)
            openScreen("TAG_SELECTOR_DIALOG")
        }
        // A click listener, not the group's change listener, so tapping the already checked range
        // option opens the picker again; by the time onClick runs the tapped button is checked.
        intervalStructureFilter
            .setOnClickListener { v ->
                if ((v as RadioButton).isChecked) {
                    showDateRangePicker()
                }
            }

        searchQuery.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Keeps the model's content in step with typing; null text is stored as an empty
                // string.
                filterModel.content = s?.toString() ?: ""
            }
        })

        accept.setOnClickListener {
            // Content is read from the field once more just before the filter is sent.
            filterModel.content = searchQuery.text.toString()
            eventManager.dispatch(LeadEvents.ApplyFilter(filterModel))
            // This progress bar is stopped when FilterApplied arrives in handleEvents.
            eventManager.dispatch(LoaderEvents.StartProgressBar())
        }

        clear.setOnClickListener {
            // The model is reset, the widgets follow it, and the cleared filter is applied at once
            // without waiting for accept.
            filterModel.clear()
            syncFilter()
            eventManager.dispatch(LeadEvents.ApplyFilter(filterModel))
            eventManager.dispatch(LoaderEvents.StartProgressBar())
        }

        // The model stays cleared until a FilterReceived reply replaces it.
        filterModel.clear()

        // Starts gone; hideDatesRange later uses invisible, so after the first change the label
        // keeps its space.
        selectedInterval.gone()

        // Subscriptions are made before the requests below are dispatched, so their replies reach
        // handleEvents.
        eventManager.listen(LeadEvents.FilterReceived::class.java)
        eventManager.listen(LeadEvents.FilterApplied::class.java)
        eventManager.listen(LeadEvents.TagListReceived::class.java)

        eventManager.dispatch(LeadEvents.RequestFilter())
        eventManager.dispatch(LeadEvents.RequestTagList())
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.RefreshData -> {
                // A refresh reloads only the tag list; the loader started here stops on
                // TagListReceived.
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(LeadEvents.RequestTagList())
            }
            is LeadEvents.TagListReceived -> {
                tagsEditDialog.setTagList(event.tagList)
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }
            is LeadEvents.FilterReceived -> {
                // The received filter goes through filterModel.copy, and the widgets are then
                // synced to the model.
                filterModel.copy(event.filter)
                syncFilter()
            }
            is LeadEvents.FilterApplied -> {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                // The screen closes only after the applied filter is confirmed, not when accept is
                // pressed.
                closeSelf()
            }
        }
    }

    /**
     * Pushes the model into the widgets. Setting searchQuery's text fires onTextChanged, which
     * writes the same content back. Checking a radio option fires onRadioGroupCheckedChanged, so a
     * model holding WEEK checks lastWeek, which bolds its label and sets WEEK again; an option
     * that is already checked fires nothing.
     */
    internal fun syncFilter() {
        safe {
            searchQuery.setText(filterModel.content)
            // joinToString's default separator is a comma and a space, so two tags show as "a, b".
            tagsText.text = filterModel.tagList.joinToString { it.name }
            setFilterCheckbox(filterModel.intervalType)
            tagsEditDialog.setSelectedTagList(filterModel.tagList)
        }
    }

    // Marks the checked option's label bold and resets the other labels to plain text
    private fun onRadioGroupCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        // The range label is hidden on every change. For the range option it reappears only
        // through onDateRangeSet or the ANY branch of setFilterCheckbox, which shows it after this
        // handler has hidden it.
        hideDatesRange()
        with(radioGroup.context) {
            val formatter = StringFormatter(this)
            when (checkedId) {
                R.id.anyStructureFilter -> {
                    // Calling toString on the other labels drops any bold styling left from an
                    // earlier choice, so only one label stays styled.
                    anyStructureFilter.text = formatter.formatString("[BB]%s[BB]".format(anyStructureFilter.text))
                    lastWeek.text = lastWeek.text.toString()
                    lastTwoWeeks.text = lastTwoWeeks.text.toString()
                    lastMonth.text = lastMonth.text.toString()
                    intervalStructureFilter.text = intervalStructureFilter.text.toString()

                    filterModel.setIntervalType(FilterDateInterval.NONE)
                }
                R.id.lastWeek -> {

                    anyStructureFilter.text = anyStructureFilter.text.toString()
                    lastWeek.text = formatter.formatString("[BB]%s[BB]".format(lastWeek.text))
                    lastTwoWeeks.text = lastTwoWeeks.text.toString()
                    lastMonth.text = lastMonth.text.toString()
                    intervalStructureFilter.text = intervalStructureFilter.text.toString()

                    filterModel.setIntervalType(FilterDateInterval.WEEK)
                }
                R.id.lastTwoWeeks -> {

                    anyStructureFilter.text = anyStructureFilter.text.toString()
                    lastWeek.text = lastWeek.text.toString()
                    lastTwoWeeks.text = formatter.formatString("[BB]%s[BB]".format(lastTwoWeeks.text))
                    lastMonth.text = lastMonth.text.toString()
                    intervalStructureFilter.text = intervalStructureFilter.text.toString()

                    filterModel.setIntervalType(FilterDateInterval.TWO_WEEK)
                }
                R.id.lastMonth -> {

                    anyStructureFilter.text = anyStructureFilter.text.toString()
                    lastWeek.text = lastWeek.text.toString()
                    lastTwoWeeks.text = lastTwoWeeks.text.toString()
                    lastMonth.text = formatter.formatString("[BB]%s[BB]".format(lastMonth.text))
                    intervalStructureFilter.text = intervalStructureFilter.text.toString()

                    filterModel.setIntervalType(FilterDateInterval.MONTH)
                }

                // Choosing this option does not change the model's interval; it becomes ANY only
                // when the picker reports a range.
                R.id.intervalStructureFilter -> {
                    anyStructureFilter.text = anyStructureFilter.text.toString()
                    lastWeek.text = lastWeek.text.toString()
                    lastTwoWeeks.text = lastTwoWeeks.text.toString()
                    lastMonth.text = lastMonth.text.toString()
                    intervalStructureFilter.text = formatter.formatString("[BB]%s[BB]".format(intervalStructureFilter.text))
                }
            }
        }
    }

    private fun showDateRangePicker() {
        // A missing start or end date opens the picker at the current date.
        val dateFrom = GregorianCalendar().apply {
            time = filterModel.dateFrom ?: Date()
        }
        val dateTo = GregorianCalendar().apply {
            time = filterModel.dateTo ?: Date()
        }

        // Each triple is day of month minus one, Calendar's zero-based month, then year, so the
        // 5th of March becomes (4, 2, year).
        DatePickerWheelDialog
            .instance(
                Triple(dateFrom.get(Calendar.DAY_OF_MONTH) - 1, dateFrom.get(Calendar.MONTH), dateFrom.get(Calendar.YEAR)),
                Triple(dateTo.get(Calendar.DAY_OF_MONTH) - 1, dateTo.get(Calendar.MONTH), dateTo.get(Calendar.YEAR)),
                object : DatePickerWheelDialog.OnDateSetListener {
                    override fun onDateRangeSet(
                        selectedDay: Int, selectedMonth: Int, selectedYear: Int,
                        selectedDayEnd: Int, selectedMonthEnd: Int, selectedYearEnd: Int
                    ) {
                        // getInstance starts at the current moment and set changes only year,
                        // month and day, so both stored dates keep the current time of day.
                        val dateFromDateRange = GregorianCalendar.getInstance()
                        dateFromDateRange.set(selectedYear, selectedMonth, selectedDay)
                        val dateToDateRange = GregorianCalendar.getInstance()
                        dateToDateRange.set(selectedYearEnd, selectedMonthEnd, selectedDayEnd)
                        filterModel.setIntervalType(FilterDateInterval.ANY, dateFromDateRange.time, dateToDateRange.time)
                        showSelectedDatesRange()
                    }
                }
            )
            .show(activity!!.supportFragmentManager, DatePickerWheelDialog::class.java.simpleName)
    }

    private fun hideDatesRange() {
        // Invisible rather than gone, so the layout does not shift when the label is shown again.
        selectedInterval.invisible()
    }

    private fun showSelectedDatesRange() {
        val pattern = "dd.MM.yyyy"
        // The date format follows the locale stored by the app; a 5th of March prints as 05.03
        // followed by the four-digit year.
        val format = SimpleDateFormat(pattern, Locale(CoralApp.instance.storage.localeId))
        selectedInterval.text = getString(R.string.filter_date_interval, format.format(filterModel.dateFrom), format.format(filterModel.dateTo))
        selectedInterval.visible()
    }

    private fun setFilterCheckbox(dateInterval: FilterDateInterval) {
        // Hidden first, so only the ANY branch leaves the range label showing.
        hideDatesRange()
        when (dateInterval) {
            FilterDateInterval.NONE -> anyStructureFilter.isChecked = true
            FilterDateInterval.WEEK -> lastWeek.isChecked = true
            FilterDateInterval.TWO_WEEK -> lastTwoWeeks.isChecked = true
            FilterDateInterval.MONTH -> lastMonth.isChecked = true
            FilterDateInterval.ANY -> {
                intervalStructureFilter.isChecked = true
                showSelectedDatesRange()
            }
        }
    }

    /**
     * The tag openScreen uses for the tag dialog maps to the lazy dialog instance; every other tag
     * goes to the base class.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            "TAG_SELECTOR_DIALOG" -> tagsEditDialog
            else -> super.createScreen(screenTag)
        }
    }
}
