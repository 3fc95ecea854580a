/*
 * Shows leads in a list filtered by status, with three tabs for new, in-work and paused leads, and
 * a placeholder of empty rows while data loads. The full lead list arrives through the event
 * manager as LeadListReceived and is kept in leadList. Every tab change or new list goes through
 * showLeadList, which styles the tab bar, toggles the archive button and rebuilds the adapter from
 * leadList filtered by currentStatus. A refresh event starts the loader and requests the list
 * again, and the received list stops it. Item clicks and the add button dispatch events rather
 * than acting directly.
 */
package com.garrorel.app.components.lead.list

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.recyclerview.widget.LinearLayoutManager

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.toPx
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Lead
import com.garrorel.app.models.enums.LeadStatus
import com.google.android.material.tabs.TabLayout

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

import kotlinx.android.synthetic.main.page_lead_list.*

class LeadListPage : MainPage(), FlexibleAdapter.OnItemClickListener {

    // Starts on NEW, which matches tab 0, so the first showLeadList selects the first tab.
    private var currentStatus = LeadStatus.NEW

    // Holds every received lead regardless of status; the adapter only ever shows the subset
    // matching currentStatus.
    private val leadList = mutableListOf<Lead>()
    private val leadsAdapter = FlexibleAdapter<LeadItem>(emptyList(), this)

    // Created lazily and then reused, so every press of the add button shows the same dialog
    // instance.
    private val leadAddUserAction by lazy {
        LeadListOptionDialog().apply {
            onNewClicked = {
                openDialog(LEAD_EDIT_SCREEN)
            }
            onFromContactsClicked = {
                openDialog(LEAD_IMPORT_SCREEN)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_lead_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        YandexMetrics.backofficeLeads(CoralApp.instance.storage?.deviceImei)

        toolbarTitle.text = getString(R.string.menu_leads)
        btnLeadArchive.gone()

        indicator.setTabLayout(tabs)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab positions 0, 1 and 2 map to NEW, IN_WORK and PAUSED; any other position
                // keeps the current status.
                currentStatus = when(tab.position) {
                    0 -> LeadStatus.NEW
                    1 -> LeadStatus.IN_WORK
                    2 -> LeadStatus.PAUSED
                    else -> currentStatus
                }
                // showLeadList selects this tab again, but selecting an already selected tab only
                // fires onTabReselected, which is empty, so this does not loop.
                showLeadList(currentStatus)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        list.adapter = leadsAdapter
        list.layoutManager = LinearLayoutManager(list.context)
        list.addItemDecoration(
            FlexibleItemDecoration(list.context)
                .withDivider(R.drawable.divider)
                .withDrawOver(true)
        )
        list.setScrollParent(nestedScroll)
        
        filter.setOnClickListener {
            openDialog(LEAD_FILTER_SCREEN)
        }

        btnLeadArchive.setOnClickListener {
            openDialog(LEAD_ARCHIVE_SCREEN)
        }

        addNew.setOnClickListener {
            eventManager.dispatch(LeadEvents.OpenLeadListOptions())
        }

        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(LeadEvents.LeadListReceived::class.java)
        eventManager.listen(LeadEvents.OpenLeadListOptions::class.java)

        // leadList outlives the view, so when leads from an earlier response are still held, no
        // new request is sent and the placeholder is skipped.
        if (leadList.isEmpty()) {
            eventManager.dispatch(LeadEvents.RequestLeadList())
            showStab()
        }

        showLeadList(currentStatus)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.RefreshData -> {
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(LeadEvents.RequestLeadList())
            }
            is LeadEvents.LeadListReceived -> {
                leadList.apply {
                    clear()
                    addAll(event.leadList)
                }
                // Re-filters the freshly replaced list for the current tab before the placeholder
                // is hidden.
                showLeadList(currentStatus)
                safe {
                    stabListContainerLeads.gone()
                    // The divider follows the filtered count, so a tab with no leads of its status
                    // hides it even when leadList is not empty.
                    if (leadsAdapter.itemCount > 0) dividerAboveList.visible()
                    else dividerAboveList.gone()
                }
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }
            is LeadEvents.OpenLeadListOptions -> {
                showUserActionDialog()
            }
        }
    }

    override fun onItemClick(view: View?, position: Int): Boolean {
        // The type check also rejects a null item.
        val item = leadsAdapter.getItem(position)
        if (item is LeadItem) {
            YandexMetrics.backofficeLeadsCard(CoralApp.instance.storage?.deviceImei)
            eventManager.dispatch(LeadEvents.OpenLeadInfo(item.lead.id))
        }
        // Returning false tells FlexibleAdapter not to change the item's activated state; the
        // click only opens the lead's details.
        return false
    }

    private fun showLeadList(status: LeadStatus) {
        // Statuses other than the three tabbed ones return early, so the adapter keeps whatever it
        // showed before.
        when (status) {
            LeadStatus.NEW -> safe {
                tabsContainer.setBackgroundColor(Color.WHITE)
                tabs.getTabAt(0)?.select()
                btnLeadArchive.gone()
            }
            LeadStatus.IN_WORK -> safe {
                tabsContainer.setBackgroundResource(R.color.leadsInProgress)
                tabs.getTabAt(1)?.select()
                btnLeadArchive.gone()
            }
            LeadStatus.PAUSED -> safe {
                tabsContainer.setBackgroundResource(R.color.leadsPaused)
                tabs.getTabAt(2)?.select()
                btnLeadArchive.visible()
            }
            else -> return
        }
        syncAdapter()
    }

    private fun showUserActionDialog() {
        // Dismissing first avoids showing a fragment that is already added, which the fragment
        // manager rejects.
        if (leadAddUserAction.isAdded) leadAddUserAction.dismissAllowingStateLoss()
        leadAddUserAction.show(childFragmentManager, leadAddUserAction.javaClass.name)
    }

    private fun getLeadList(status: LeadStatus): List<Lead> {
        return leadList.filter { it.status == status }
    }

    private fun syncAdapter() {
        // Clearing before inserting at position 0 replaces the whole content, so switching tabs
        // never mixes statuses.
        leadsAdapter.clear()
        leadsAdapter.addItems(0, getLeadList(currentStatus).map { LeadItem(it) })
    }

    private fun showStab() {
        // Fills the placeholder list with empty rows for the available height
        fun fillStabList(height: Int) {
            val available = view?.measuredHeight ?: 0 - height
            val count = available / STAB_HEIGHT.toPx(resources)
            // The range is inclusive, so a quotient of 5 inflates 6 placeholder rows.
            for (i in 0..count) {
                layoutInflater.inflate(R.layout.item_lead_empty, stabListLeads)
            }
        }

        // Rows are only generated once; a repeated call reuses the existing placeholder children.
        if (stabListLeads.childCount == 0) {
            view?.let { root ->
                root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The root has no size until laid out, so filling waits for a pass with
                        // positive dimensions and then removes the listener so it runs only once.
                        if (root.measuredWidth > 0 && root.measuredHeight > 0) {
                            root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            fillStabList(root.measuredHeight)
                        }
                    }
                })
            }
        }
        // Emptying the adapter leaves only the placeholder visible until LeadListReceived hides
        // it.
        leadsAdapter.clear()
        stabListContainerLeads.visible()
    }

    companion object {
        /**
         * Height of one placeholder row in the unit converted by toPx.
         */
        private const val STAB_HEIGHT = 72
        const val LEAD_EDIT_SCREEN = "LEAD_EDIT_SCREEN"
        const val LEAD_ARCHIVE_SCREEN = "LEAD_ARCHIVE_SCREEN"
        const val LEAD_IMPORT_SCREEN = "LEAD_IMPORT_SCREEN"
        const val LEAD_FILTER_SCREEN = "LEAD_FILTER_SCREEN"
    }
}
