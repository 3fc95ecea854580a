/*
 * Shows one calculation's structure screen and starts or stops profile controllers opened from it.
 * run subscribes to profile and last-screen events, opens the screen, and then asks the loader to
 * start a progress bar. An OpenProfile event stores its forecast item, which createController
 * later hands to the new profile controller, so the item must be saved before startController
 * runs. A back press asks for the last opened base screen. When the reply names a structure
 * screen, this controller dispatches CloseStructure for its calculation.
 */
package com.garrorel.app.components.structure.controllers

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.components.structure.items.ForecastStructureEntryItem
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.components.structure.profile.pages.ProfilePageController
import com.garrorel.app.components.structure.screens.BaseStructureScreen
import com.garrorel.app.components.structure.screens.ForecastStructureScreen
import com.garrorel.app.components.structure.screens.StructureScreen
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Calculation
import com.garrorel.app.models.enums.CalcType

// Контроллер экрана структуры и открываемых из него профилей
class StructureScreenController(
    val calculation: Calculation,
    val isMarkup: Boolean,
    val isAvailable: Boolean
) : BaseController() {

    private val isCalcTypeC = calculation.type == CalcType.C

    private var forecastItem: ForecastStructureEntryItem? = null
    /**
     * Type C calculations get the forecast variant of the screen. The choice is made once, at
     * construction, and createScreen returns this same instance every time.
     */
    private val screen: BaseStructureScreen = if (isCalcTypeC) ForecastStructureScreen() else StructureScreen()
    private var isProfileOpened = false

    override fun run() {
        eventManager.listen(ProfileEvents.OpenProfile::class.java)
        eventManager.listen(ProfileEvents.StopProfileController::class.java)
        eventManager.listen(MainEvents.LastOpenedBaseScreen::class.java)
        openStructureScreen()
        eventManager.dispatch(LoaderEvents.StartProgressBar())
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        val cc = data["cc"] as String
        val calcId = data["calcId"] as Int
        return ProfilePageController(cc, calcId, forecastItem)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is ProfileEvents.OpenProfile -> {
                isProfileOpened = true
                forecastItem = event.item
                // The profile's cc serves as both the controller tag and a data entry, so a later
                // StopProfileController must carry the same cc to stop it.
                controllerManager.startController(
                    event.cc,
                    mapOf(
                        "cc" to event.cc,
                        "calcId" to event.calcId
                    )
                )
            }

            is ProfileEvents.StopProfileController -> {
                isProfileOpened = false
                controllerManager.stopController(event.cc)
            }

            is MainEvents.LastOpenedBaseScreen -> {
                event.screen?.let { screen ->
                    if (screen is BaseStructureScreen) {
                        eventManager.dispatch(StructureEvents.CloseStructure(calculation))
                    }
                }
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            "STRUCTURE_SCREEN" -> {
                screen
            }
            else -> {
                super.createScreen(screenTag)
            }
        }
    }

    override fun onBackPressed(): Boolean {
        eventManager.dispatch(MainEvents.GetLastOpenedBaseScreen())
        // The base result is returned unchanged; closing happens only later, through the
        // LastOpenedBaseScreen reply.
        return super.onBackPressed()
    }


    private fun openStructureScreen() {
        screen.apply {
            // All fields are set before openScreen, which uses the STRUCTURE_SCREEN tag that
            // createScreen maps to this prepared instance.
            this.cc = storage.cc
            this.currentCalculation = calculation
            this.isMarkupMode = isMarkup
            this.isMarkupAvailable = isAvailable
            this@StructureScreenController.openScreen("STRUCTURE_SCREEN")
        }
    }
}
