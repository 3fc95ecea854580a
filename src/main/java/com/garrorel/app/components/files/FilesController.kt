package com.garrorel.app.components.files

import com.garrorel.app.core.BaseController

class FilesController : BaseController() {

    // Created on first use and reused for every screen request
    private val screen by lazy { FilesScreen() }

    /**
     * screenTag is ignored, so every request returns the same screen.
     */
    override fun createScreen(screenTag: String) = screen

    override fun run() {
        openScreen(screen.javaClass.name)
    }
}
