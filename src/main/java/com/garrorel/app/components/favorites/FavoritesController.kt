/*
 * Opens the favorites page, built once with the controller, by asking the main screen through the
 * bus.
 */
package com.garrorel.app.components.favorites

import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.core.BaseController

class FavoritesController : BaseController() {

    private val page = FavoritesPage(storage)

    override fun run() {
        eventManager.dispatch(MainEvents.OpenPage(this, page))
    }
}
