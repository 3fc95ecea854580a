/*
 * Opens one SupportMessageScreen. run opens it by its class name, and createScreen returns that
 * same lazily built instance for any tag, so repeated calls reuse one screen.
 */
package com.garrorel.app.components.support

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen

class SupportMessageController: BaseController() {
    private val screen: SupportMessageScreen by lazy {
        SupportMessageScreen(storage)
    }

    override fun run() {
        openScreen(screen.javaClass.name)
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return  screen
    }
}
