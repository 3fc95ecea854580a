/*
 * Shows the archived leads from a received lead list in a nested recycler view and opens a lead's
 * info when its row is tapped. setLeadList filters the incoming leads into leadList, and
 * syncAdapter rebuilds the adapter from it and toggles the divider above the list. The screen also
 * dispatches events that open the filter screen and the lead list options.
 */
package com.garrorel.app.components.lead.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.garrorel.app.R
import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Lead
import com.garrorel.app.models.enums.LeadStatus
import com.garrorel.app.views.CustomNestedScrollView
import com.garrorel.app.views.NestedRecyclerView

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

class LeadArchiveScreen : BaseScreen(), FlexibleAdapter.OnItemClickListener {

	private val leadsAdapter = FlexibleAdapter<LeadItem>(listOf(), this, true)
	/**
	 * Holds only ARCHIVED leads and is the source that syncAdapter rebuilds from.
	 */
	private val leadList = mutableListOf<Lead>()

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.dialog_leads_archive, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setClosable(true)
		//lists
		requireView().findViewById<NestedRecyclerView>(R.id.list).let {
			it.adapter = leadsAdapter
			it.layoutManager = LinearLayoutManager(it.context)
			it.addItemDecoration(
					FlexibleItemDecoration(it.context)
							.withDivider(R.drawable.divider)
							.withDrawOver(true)
			)
			it.setScrollParent(requireView().findViewById<CustomNestedScrollView>(R.id.nestedScroll))
		}
		//buttons
		requireView().findViewById<ImageView>(R.id.back).setOnClickListener { closeSelf() }
		requireView().findViewById<TextView>(R.id.filter).setOnClickListener {
			eventManager.dispatch(
					CoreEvents.OpenScreen(
							"LEAD_FILTER_SCREEN",
							parentController
					)
			)
		}
		requireView().findViewById<ImageView>(R.id.btnAddLead).setOnClickListener {
			eventManager.dispatch(LeadEvents.OpenLeadListOptions())
		}

		// Renders any list passed to setLeadList before the view existed, then subscribes to later
		// LeadListReceived updates.
		syncAdapter()
		eventManager.listen(LeadEvents.LeadListReceived::class.java)
	}

	override fun handleEvents(event: EventBus.Event) {
		when (event) {
			is LeadEvents.LeadListReceived -> setLeadList(event.leadList)
		}
	}

	/**
	 * Returns this so calls can be chained. For example, leads with statuses NEW, ARCHIVED and
	 * ARCHIVED leave two rows.
	 */
	fun setLeadList(leadList: List<Lead>): LeadArchiveScreen {
		this.leadList.clear()
		this.leadList.addAll(leadList.filter {
			it.status == LeadStatus.ARCHIVED
		})
		syncAdapter()
		return this
	}

	private fun syncAdapter() {
		// Full rebuild: each call clears the adapter and re-adds all items at position 0, in
		// leadList order.
		this.leadsAdapter.clear()
		this.leadsAdapter.addItems(
				0,
				this.leadList.map {
					LeadItem(it)
				}
		)
		// setLeadList may run before onViewCreated, when requireView throws, so the divider toggle
		// sits inside safe.
		safe {
			if(this.leadsAdapter.itemCount > 0)
				requireView().findViewById<ImageView>(R.id.dividerAboveList).visible()
			else
				requireView().findViewById<ImageView>(R.id.dividerAboveList).gone()
		}
	}

	override fun onItemClick(view: View?, position: Int): Boolean {
		val item = leadsAdapter.getItem(position)
		// The type check also skips a null item; every click returns true.
		if(item is LeadItem)
			eventManager.dispatch(LeadEvents.OpenLeadInfo(item.lead.id))
		return true
	}
}
