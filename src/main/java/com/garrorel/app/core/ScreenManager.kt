/*
 * Keeps a stack of screens built by a ScreenController, shows and hides them through two delegates
 * and tracks the active tag. Screens are created on demand, and are pushed and initialized once
 * when opened. Closing a screen moves the active tag to the new top of the stack. Back presses go
 * through child controllers and nested managers before any screen is closed.
 */
package com.garrorel.app.core

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager

class ScreenManager(
    val controller: ScreenController,
    internal var openScreenDelegate: (BaseScreen) -> Unit,
    internal var closeScreenDelegate: (BaseScreen) -> Unit
) {

    private val eventManager by lazy {
        EventManager { handleEvents(it) }
    }
    private val screenStack = mutableListOf<BaseScreen>()
    private val controllerStack = mutableListOf<ScreenController>()
    var activeScreenTag = ""
        private set

    init {
        eventManager.listen(CoreEvents.OpenScreen::class.java, controller)
        eventManager.listen(CoreEvents.CloseScreen::class.java, controller)
    }

    private fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.OpenScreen -> {
                openScreen(event.screenTag)
            }
            is CoreEvents.CloseScreen -> {
                closeScreen(event.screen)
            }
        }
    }

    fun addScreenController(controller: ScreenController) {
        if (!controllerStack.contains(controller)) {
            controllerStack.add(controller)
        }
    }

    /**
     * A tag that is not on the stack yields a fresh screen from the controller, which is neither
     * stacked nor initialized here.
     */
    fun getScreen(screenTag: String): BaseScreen {
        return screenStack.firstOrNull { it.screenTag == screenTag } ?: controller.createScreen(screenTag)
    }

    fun getActiveScreen(): BaseScreen {
        return getScreen(activeScreenTag)
    }

    fun openScreen(screenTag: String) {
        val screen = getScreen(screenTag)
        // init runs only on the first push; reopening a stacked screen only calls the delegate
        // again and makes it active.
        if (!screenStack.contains(screen)) {
            screenStack.add(screen)
            screen.init(controller, screenTag)
        }
        openScreenDelegate(screen)
        activeScreenTag = screenTag
    }

    fun transferTo(screenTag: String) {
        val screen = getScreen(screenTag)
        if (!screenStack.contains(screen)) {
            screenStack.add(screen)
            screen.init(controller, screenTag)
        }
        openScreenDelegate(screen)
        // The old screen is closed after the new one is shown, and getActiveScreen still resolves
        // the old tag because activeScreenTag is updated last.
        if (activeScreenTag.isNotEmpty() && activeScreenTag != screenTag) {
            closeScreen(getActiveScreen())
        }
        activeScreenTag = screenTag
    }

    fun closeScreen(screen: BaseScreen) {
        // remove returns false for a screen that is not on the stack, so closing it again does
        // nothing.
        if (screenStack.remove(screen)) {
            screen.clear()
            closeScreenDelegate(screen)
            activeScreenTag = ""
            if (screenStack.isNotEmpty()) {
                activeScreenTag = screenStack.last().screenTag
            }
        }
    }

    fun closeScreenByTag(screenTag: String) {
        closeScreen(getScreen(screenTag))
    }

    fun clear() {
        // Iterates over a copy because closeScreen removes entries from screenStack during the
        // loop.
        screenStack.toList().forEach {
            closeScreen(it)
        }
        screenStack.clear()
    }

    fun onBackPressed(): Boolean {
        // Controllers are asked in the order they were added, and the first one that consumes the
        // press ends the search.
        controllerStack.forEach {
            if (it.screenManager.onBackPressed()) return true
        }
        if (screenStack.isNotEmpty()) {
            val screen = screenStack.last()
            if (screen.screenManager.onBackPressed()) return true
            if (screen.isClosable) {
                closeScreen(screen)
                return true
            }
        }
        return false
    }

}
