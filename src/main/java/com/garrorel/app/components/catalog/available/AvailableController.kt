/*
 * When run, this controller opens its screen and then tells the loader to stop its progress bar.
 * createScreen returns the same lazily built AvailableScreen for every tag, so repeated opens
 * reuse one instance.
 */
package com.garrorel.app.components.catalog.available

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen

class AvailableController : BaseController() {

    companion object {
        private const val AVAILABLE_SCREEN = "AVAILABLE_SCREEN"
    }

    /**
     * Adds no behavior of its own and only delegates to the base controller.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return super.createController(tag, data)
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            AVAILABLE_SCREEN -> screen
            else -> screen
        }
    }

    private val screen by lazy {
        AvailableScreen()
    }

    override fun run() {
        openScreen(AVAILABLE_SCREEN)
        eventManager.dispatch(LoaderEvents.StopProgressBar())
    }

}
