/*
 * Binds one calendar event to a list row: it sets the name text, the day number and the short
 * month, and gives the row a click that passes the event back to the owner. set tries each date
 * pattern in turn.
 */
package com.garrorel.app.components.calendar

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.garrorel.app.R
import com.garrorel.app.backend.BackendCalendar
import com.garrorel.app.core.ui.UIRecyclerHolder

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class CalendarHolder(parent: ViewGroup, val click: (BackendCalendar.Event) -> Unit) : UIRecyclerHolder<BackendCalendar.Event>(LayoutInflater.from(parent.context).inflate(R.layout.holder_calendar, parent, false)) {
    override fun set(data: BackendCalendar.Event) {
        itemView.setOnClickListener { click(data) }
        itemView.findViewById<TextView>(R.id.name).text = data.name
        // A failed parse is ignored, so the day and month come from whichever pattern fits. A
        // date-only string fits only the first pattern, and a string with a time fits only the
        // second, since Joda fails a parse that leaves text over.
        arrayOf("dd.MM.yyyy","dd.MM.yyyy HH:mm:ss").forEach { f ->
            try {
                setDate(data.date,f)
            } catch (e: Throwable) {}
        }
    }
    private fun setDate(d:String,f:String) {
        val date = DateTime.parse(d, DateTimeFormat.forPattern(f))
        itemView.findViewById<TextView>(R.id.date).text = date.toString("dd")
        itemView.findViewById<TextView>(R.id.month).text = date.toString("MMM").replace(".", "")
    }
}
