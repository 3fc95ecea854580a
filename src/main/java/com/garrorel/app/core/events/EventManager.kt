/*
 * Keeps track of the listeners one owner registers on the shared EventBus, so they can all be
 * removed together. listen and listenOnce register through EventBus and record each returned
 * listener, and clear stops every recorded one and empties the list. Events go to the handler
 * given at construction unless listenOnce is given another.
 */
package com.garrorel.app.core.events

class EventManager(private val eventsHandlerDelegate: (EventBus.Event) -> Unit) {

    private val eventManager = EventBus

    private val eventListenerList = mutableListOf<EventBus.Listener<*>>()

    fun <T : EventBus.Event> listen(
        type: Class<T>,
        code: Any? = null
    ) {
        // Listeners added here and by listenOnce are tracked, so clear() stops them.
        eventListenerList += eventManager.listen(type, code, eventsHandlerDelegate)
    }

    fun <T : EventBus.Event> listenOnce(
        type: Class<T>,
        code: Any? = null,
        handler: (EventBus.Event) -> Unit = eventsHandlerDelegate
    ) {
        // The listener removes itself on the first event it receives
        lateinit var listener: EventBus.Listener<*>
        listener = eventManager.listen(type, code) { event ->
            eventManager.stopListen(
                listener
            )
            // Dropped from the list here so the list holds only listeners that are still
            // registered.
            eventListenerList -= listener
            handler(event)
        }
        eventListenerList += listener
    }

    fun dispatch(event: EventBus.Event) =
        eventManager.dispatch(event)

    fun clear() {
        eventListenerList.forEach { eventManager.stopListen(it) }
        eventListenerList.clear()
    }
}
