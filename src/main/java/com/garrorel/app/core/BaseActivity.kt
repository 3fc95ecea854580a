/*
 * Hosts screens as fragments inside a two-layer layout built in code: an outer root frame holding
 * an inner container frame. Calls to open or close a screen run at once while the activity is
 * ready and are otherwise queued, then replayed in order on the next resume. The event bus starts
 * in onCreate and quits in onDestroy, and events reach handleEvents through eventManager. Back
 * presses go to controllerManager.
 */
package com.garrorel.app.core

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.hideKeyboard

abstract class BaseActivity : AppCompatActivity()

   , Controller {

    protected val controllerManager by lazy { ControllerManager(this, this) }
    protected open fun handleEvents(event: EventBus.Event) {}

    private var isReady = false
    val eventManager by lazy { EventManager(this::handleEvents) }

    // Runs the action now if the activity is ready, otherwise on the next resume
    private fun safe(action: () -> Unit) {
        if (isReady) action.invoke() else readyListenerList.add(action)
    }

    fun open(screen: BaseScreen) = safe {
        hideKeyboard()
        // The isAttached flag, set before the commit, keeps a screen from being added twice.
        if (!screen.isAttached) {
            screen.isAttached = true
            supportFragmentManager.beginTransaction()
                .add(containerId, screen)
                .commitNow()
        }
    }

    /**
     * Adding to the root frame puts the screen after the inner container, so it draws over screens
     * opened with open.
     */
    fun openOnTop(screen: BaseScreen) = safe {
        hideKeyboard()
        if (!screen.isAttached) {
            screen.isAttached = true
            supportFragmentManager.beginTransaction()
                .add(rootId, screen)
                .commitNow()
        }
    }
    fun close(screen: BaseScreen) = safe {
        hideKeyboard()
        if (screen.isAttached) {
            screen.isAttached = false
            supportFragmentManager.beginTransaction()
                .remove(screen)
                .commitNow()

        }
    }

    private var rootId: Int = View.generateViewId()
    private var containerId: Int = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        com.garrorel.app.core.events.EventBus.start()
        setContentView(FrameLayout(this).apply {
            id = rootId
            addView(FrameLayout(this@BaseActivity).apply { id = containerId })
        })
        // Set here so that open calls made during onCreate run at once instead of waiting for
        // onResume.
        isReady = true
        eventManager.listen(com.garrorel.app.core.CoreEvents.TransferControl::class.java)
    }

    override fun onResume() {
        isReady = true
        // Queued actions run before super.onResume, in the order they were queued.
        readyListenerList.forEach { it.invoke() }
        readyListenerList.clear()
        super.onResume()
    }

    override fun onPause() {
        isReady = false
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.quit()
    }

    internal var blockOnBackPress = false

    override fun onBackPressed() {
        if (blockOnBackPress) return
        // When controllerManager reports that it did not handle the press, the whole process
        // exits.
        if (!controllerManager.onBackPressed()) {
            kotlin.system.exitProcess(0)
        }
    }

    private val readyListenerList = mutableListOf<() -> Unit>()

    var isBackNotingToDo = false
}
