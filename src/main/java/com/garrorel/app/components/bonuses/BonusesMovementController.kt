/*
 * Opens one lazily created BonusesMovementScreen and returns that same instance for every screen
 * tag the base controller asks for.
 */
package com.garrorel.app.components.bonuses

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen

class BonusesMovementController: BaseController() {
    private val screen by lazy { BonusesMovementScreen() }

    internal override fun run() {
        openScreen(screen::class.java.name)
    }

    override fun createScreen(screenTag: String): BaseScreen = screen
}
