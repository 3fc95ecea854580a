/*
 * Routes events to listeners registered by event class name and an optional code. dispatch filters
 * the listeners on a background HandlerThread and runs each matching callback on the main thread.
 * start must be called before dispatching to registered listeners.
 */
package com.garrorel.app.core.events

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object EventBus {

    private val handlerThread by lazy {
        HandlerThread("EventThread")
    }
    private val eventThread by lazy {
        Handler(handlerThread.looper)
    }
    private val uiThread = Handler(Looper.getMainLooper())
    private val listenerMap = mutableMapOf<String, MutableList<Listener<*>>>()

    fun <T : Event> listen(type: Class<T>, code: Any? = null, callback: (event: Event) -> Unit): Listener<T> {
        val listener = Listener(type, code, callback)
        getListOrCreate(listener.type.simpleName).add(listener)
        return listener
    }

    fun dispatch(event: Event) {
        // The snapshot is taken on the caller's thread, so a later listen or stopListen does not
        // change this dispatch.
        val listeners = getListOrCreate(event::class.java.simpleName).toList()
        if (listeners.isNotEmpty()) {
            eventThread.post {
                listeners.forEach { listener ->
                    if (listener.type == event::class.java && (listener.code == event.code || listener.code == null)) {
                        uiThread.post {
                            listener.callback(event)
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener is a data class, so this removes the first entry equal in type, code and callback.
     */
    fun stopListen(listener: Listener<*>) {
        getListOrCreate(listener.type.simpleName).remove(listener)
    }

    private fun getListOrCreate(type: String): MutableList<Listener<*>> {
        return listenerMap.getOrPut(type) {
            mutableListOf()
        }
    }

    fun start() {
        handlerThread.start()
    }

    fun quit() {
        handlerThread.quit()
    }

    data class Listener<T : Event>(
        val type: Class<T>,
        val code: Any?,
        val callback: (event: Event) -> Unit
    )

    abstract class Event(val code: Any? = null)

}
