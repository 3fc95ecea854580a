/*
 * Notifications screen: a vertical list fed by NotificationsPresenter through
 * NotificationsRecyclerAdapter, plus an options menu. onCreateView inflates the layout and keeps
 * the RecyclerView. onViewCreated sets its layout manager, builds the adapter and routes the
 * adapter's callbacks either to the presenter or to a new NestedFragmentWrapperActivity. It then
 * loads the first data set and only after that attaches the adapter. presenter must be assigned
 * before onViewCreated runs, because the first load and several callbacks read it.
 */
package com.garrorel.app.components.notifications.unused

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen

import info.hoang8f.android.segmented.SegmentedGroup

class NotificationsFragment : BaseScreen() {

    lateinit var recyclerAdapter: NotificationsRecyclerAdapter
    lateinit var recycler: RecyclerView
    lateinit var presenter: NotificationsPresenter

    var tView: SegmentedGroup?= null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        recycler = view.findViewById(R.id.recyclerview_notificationsF_main)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this the framework never calls onCreateOptionsMenu, so the menu would not
        // appear.
        setHasOptionsMenu(true)

        recycler.layoutManager = LinearLayoutManager(activity!!.applicationContext)

        recyclerAdapter = NotificationsRecyclerAdapter()
        recyclerAdapter.setClickListener(object : NotificationsRecyclerAdapter.ClickListener {

            override fun onOpenStructureClick() {
                val intent = Intent(CoralApp.instance.applicationContext,
                    NestedFragmentWrapperActivity::class.java)
                // The two open callbacks differ only in this flag: false for structure, true for
                // performance.
                intent.putExtra(NestedFragmentWrapperActivity.IS_PERFORMANCE, false)
                startActivity(intent)
            }
            override fun onOpenPerformanceClick() {
                val intent = Intent(CoralApp.instance.applicationContext,
                    NestedFragmentWrapperActivity::class.java)
                intent.putExtra(NestedFragmentWrapperActivity.IS_PERFORMANCE, true)
                startActivity(intent)
            }

            override fun onLoadWeek() {
                // A week reload rebuilds the list from the presenter and hands it straight to the
                // adapter; the interval option goes through the presenter instead.
                recyclerAdapter.updateData(presenter.matamorphedData(recycler.context), false)
            }

            override fun onLoadInterval() {
                presenter.onIntervalSelected()
            }

            override fun onLoad30Days() {
                // Unlike the week reload, the 30-day list needs no context; both calls pass false
                // as the second argument.
                recyclerAdapter.updateData(presenter.load30Days(), false)
            }

            override fun onClick(list: List<Notification>) {

            }
        })

        // Data is set before the adapter is attached, so the first layout pass already has the
        // rows.
        recyclerAdapter.setData(presenter.matamorphedData(requireContext()), false)
        recycler.adapter = recyclerAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_notifications_menu, menu)
    }
}
