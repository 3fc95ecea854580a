/*
 * Opens the transfer screen through the BaseController screen machinery.
 */
package com.garrorel.app.components.transfer

import com.garrorel.app.core.BaseController

class TransferController: BaseController() {
    private val screen: TransferScreen by lazy { TransferScreen() }

    /**
     * screenTag is ignored, so every call returns the one lazily built screen.
     */
    override fun createScreen(screenTag: String): TransferScreen {
        return screen
    }

    override fun run() {
        this.openScreen(screen::class.java.name)
    }
}
