/*
 * Opens one of two region screens and ties the loader to that screen. In settings mode it opens
 * the settings variant. Otherwise it opens the main screen and starts the loader. Stopping the
 * controller always stops the loader.
 */
package com.garrorel.app.components.regions

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents

class RegionController : BaseController() {

    companion object {
        private const val REGION_SCREEN = "REGION_SCREEN"
        private const val REGION_SETTINGS_SCREEN = "REGION_SETTINGS_SCREEN"
    }

    /**
     * Must be set before run(), because run() reads it to choose the screen tag.
     */
    var inSettings: Boolean = false

    init {
        eventManager.listen(CoreEvents.FinishScreen::class.java)
    }

    override fun run() {
        // A screen opens only when none is active, so repeated run() calls do not stack screens.
        if (screenManager.activeScreenTag.isEmpty()) {
            if (inSettings) {
                openScreen(REGION_SETTINGS_SCREEN)
            } else {
                openScreen(REGION_SCREEN)
                eventManager.dispatch(LoaderEvents.StartLoader(this@RegionController))
            }
        }
    }

    override fun stop() {
        super.stop()
        // StopLoader is sent even in settings mode, where run() never sent StartLoader.
        eventManager.dispatch(LoaderEvents.StopLoader(this@RegionController))
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            // Only the settings tag gets the (true, false) flags. Every other tag, including an
            // unknown one, gets (false, true).
            REGION_SETTINGS_SCREEN -> RegionScreen.newInstance(
                true,
                false
            )
            else -> RegionScreen.newInstance(
                false,
                true
            )
        }
    }
}
