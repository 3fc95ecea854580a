/*
 * Opens one lazily built WebViewScreen, using its class name as the screen tag.
 */
package com.garrorel.app.components.web

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen

class WebViewController(val url: String?,
                        val title: String?,
                        val text: String?,
                        val version: String?,
                        val args: String?) : BaseController() {

    override fun createScreen(screenTag: String): BaseScreen = screen

    override fun run() {
        val tag = screen.javaClass.name
        openScreen(tag)
    }

    /**
     * Created on first access and then reused, so createScreen returns the same instance whatever
     * tag is passed.
     */
    private val screen: WebViewScreen by lazy { WebViewScreen.newInstance(url, title, text, version, args) }
}
