/*
 * Screen that shows a prepared list of notifications through NotificStructureRecyclerAdapter, with
 * a back button. Callers build it with instance(), which stores the list in a field. onViewCreated
 * then wires the back button and hands that list to a new adapter in a vertical list.
 */
package com.garrorel.app.components.notifications.unused

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen

class NotificationStructureFragment() : BaseScreen() {

    var data: List<Notification> = emptyList()

    companion object {
        // The list lives only in a field, not in the arguments bundle, so a copy the framework
        // recreates through the empty constructor shows an empty list.
        fun instance(data: List<Notification> ): NotificationStructureFragment {
            val fragment = NotificationStructureFragment()
            fragment.data = data
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications_structure, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // Does nothing when the fragment is no longer attached to an activity.
            activity?.onBackPressed()
        }

        val recyclerView =
            requireView().findViewById<RecyclerView>(R.id.recyclerview_notificationsF_structure)
        recyclerView.layoutManager =
            LinearLayoutManager(activity!!.applicationContext)

        val structureAdapter = NotificStructureRecyclerAdapter(data, object : NotificStructureRecyclerAdapter.OnProfileClickListener {
            override fun onProfileClick() {
            }

        })
        requireView().findViewById<RecyclerView>(R.id.recyclerview_notificationsF_structure).apply {
            adapter = structureAdapter
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
