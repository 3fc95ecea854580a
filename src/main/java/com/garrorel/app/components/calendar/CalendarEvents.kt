/*
 * Holds the calendar's event-bus event types; OpenScreen carries no data.
 */
package com.garrorel.app.components.calendar

import com.garrorel.app.core.events.EventBus

class CalendarEvents {
    class OpenScreen : EventBus.Event()
}
