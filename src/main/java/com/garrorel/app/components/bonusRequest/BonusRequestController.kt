/*
 * Opens a single lazily created BonusRequestScreen and hands back that same instance for any
 * requested screen tag.
 */
package com.garrorel.app.components.bonusRequest

import com.garrorel.app.core.BaseController

class BonusRequestController : BaseController() {

    private val screen by lazy { BonusRequestScreen() }

    override fun createScreen(screenTag:String): BonusRequestScreen = screen

    internal override fun run() {
        openScreen(screen::class.java.name)
    }
}
