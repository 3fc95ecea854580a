/*
 * Shows the user's calculations as a list of monthly report rows. When the view is created, it
 * requests the calculation list, starts a progress bar and listens for the reply. The reply
 * arrives through handleEvents, which sorts the calculations, rebuilds the adapter and stops the
 * progress bar. Row taps come back through ItemClickListener and become OpenStructure events.
 * Destroying the page dispatches a default filter.
 */
package com.garrorel.app.components.structure.months

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.StructureFilter
import com.garrorel.app.models.data.Calculation
import com.garrorel.app.utils.AppStorage

import eu.davidea.flexibleadapter.FlexibleAdapter

class StructureMonthlyReportsPage(val storage: AppStorage) : MainPage(), MonthlyReportItem.ItemClickListener {

    private val calculationList = mutableListOf<Calculation>()
    /**
     * Starts empty with this page registered as a listener; rows are added only when the
     * calculation list arrives.
     */
    private val monthlyReportAdapter = FlexibleAdapter<MonthlyReportItem>(emptyList(), this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_structure_monthly_reports, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        YandexMetrics.backofficeReports(storage.deviceImei)

        // The progress bar started here is stopped only in handleEvents, after the list is
        // received.
        eventManager.dispatch(StructureEvents.RequestCalcList(this))
        eventManager.dispatch(LoaderEvents.StartProgressBar())

        requireView().findViewById<RecyclerView>(R.id.monthlyReportsRecycler).apply {
            adapter = monthlyReportAdapter
            layoutManager = LinearLayoutManager(context)
        }

        // Registers for CalcListReceived so the event is routed to handleEvents.
        eventManager.listen(StructureEvents.CalcListReceived::class.java)
        YandexMetrics.persionalstructureScreen(storage.deviceImei)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is StructureEvents.CalcListReceived -> {
                // Sorting ascending by month time and then reversing gives descending order, e.g.
                // Jan, Mar, Feb becomes Jan, Feb, Mar and then Mar, Feb, Jan.
                calculationList.apply {
                    clear()
                    addAll(event.list)
                    // newest month first
                    sortBy { it.month.time }
                    reverse()
                }
                // Cleared first, so a repeated reply replaces the rows instead of appending
                // duplicates.
                monthlyReportAdapter.apply {
                    clear()
                    calculationList.forEach {
                        addItem(MonthlyReportItem(it, this@StructureMonthlyReportsPage))
                    }
                }
                eventManager.dispatch(LoaderEvents.StopProgressBar())
            }
        }
    }

    override fun onItemArrowClick(calculation: Calculation, isMarkupAvailable: Boolean) {
        // The false flag marks an arrow tap, as opposed to the markup tap below.
        eventManager.dispatch(StructureEvents.OpenStructure(calculation, false, isMarkupAvailable))
    }

    override fun onItemMarkupClick(calculation: Calculation) {
        eventManager.dispatch(StructureEvents.OpenStructure(calculation, true))
    }

    override fun onDestroy() {
        // Dispatches a default StructureFilter with false before the page is torn down.
        eventManager.dispatch(StructureEvents.ApplyFilter(StructureFilter(), false))
        super.onDestroy()
    }


}
