/*
 * Shows the list of calendar events with a back button, loading the events from the backend once
 * the view exists. The result either reveals an empty-state layout or fills the recycler with a
 * fresh adapter. Each row calls onClick, which opens the event link in whatever app handles a view
 * intent.
 */
package com.garrorel.app.components.calendar

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.garrorel.app.R
import com.garrorel.app.backend.BackendCalendar
import com.garrorel.app.core.DataScreen
import com.garrorel.app.core.ui.UIRecyclerAdapter
import com.garrorel.app.core.ui.UIRecyclerView

import java.util.LinkedList

class CalendarScreen : DataScreen() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_calendar, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { back() }
        setClosable(true)
        getItems()
    }
    private fun getItems(){
        // Passes the backend list request to async, with setItems as the handler for its result.
        async(backend.calendar.list(), { setItems(it) })
    }
    /**
     * With an empty list it hides the recycler and shows the empty layout, but the adapter is
     * still set on the hidden list.
     */
    private fun setItems(content:List<BackendCalendar.Event> = LinkedList()){
        if (content.isEmpty()){
            (requireView().findViewById<UIRecyclerView>(R.id.list)).visibility = View.GONE
            (requireView().findViewById<RelativeLayout>(R.id.empty)).visibility = View.VISIBLE
        } else {
            (requireView().findViewById<RelativeLayout>(R.id.empty)).visibility = View.GONE
            (requireView().findViewById<UIRecyclerView>(R.id.list)).visibility = View.VISIBLE
        }
        val list : UIRecyclerView = requireView().findViewById(R.id.list)
        // The adapter receives its own LinkedList copy of the content.
        list.setVAdapter(object : UIRecyclerAdapter<BackendCalendar.Event>(LinkedList(content)) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarHolder {
                return CalendarHolder(parent) { onClick(it) }
            }
        })
    }
    fun onClick(event:BackendCalendar.Event){
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(event.link)
        startActivity(i)
    }
}
