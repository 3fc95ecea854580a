/*
 * Exposes a ScreenManager; createScreen returns a plain BaseScreen for any tag by default.
 */
package com.garrorel.app.core

interface ScreenController {
    val screenManager: ScreenManager
    fun createScreen(screenTag: String): BaseScreen = BaseScreen()
}
