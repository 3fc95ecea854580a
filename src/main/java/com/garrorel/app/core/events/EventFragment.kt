/*
 * Base fragment that routes its event manager to handleEvents and dispatches a feature check on
 * start when its class name is mapped in ScreenType.screensMap. It also defers callbacks until the
 * fragment is added.
 */
package com.garrorel.app.core.events

import androidx.fragment.app.Fragment
import com.garrorel.app.components.feature.FeatureEvents
import com.garrorel.app.utils.ScreenType

abstract class EventFragment : Fragment() {

    val eventManager by lazy {
        EventManager { handleEvents(it) }
    }
    private val onReadyCallbackList = mutableListOf<Function0<Unit>>()

    override fun onStart() {
        super.onStart()
        ScreenType.screensMap[this::class.java.simpleName]?.let {
            eventManager.dispatch(FeatureEvents.CheckFeature(it))
        }
        execute()
    }

    override fun onDestroy() {
        eventManager.clear()
        super.onDestroy()
    }

    protected open fun handleEvents(event: EventBus.Event) {

    }

    /**
     * Callbacks queued while the fragment is not added run at the next onStart, in the order they
     * were queued.
     */
    fun safe(callback: () -> Unit) {
        if (isAdded) {
            callback()
        } else {
            onReadyCallbackList.add(callback)
        }
    }

    private fun execute() {
        onReadyCallbackList.forEach { it() }
        onReadyCallbackList.clear()
    }

}
