/*
 * Base fragment for main-screen pages that dispatches events tagged with its controller. init must
 * run before openDialog or forbid, or reading the lateinit controller throws.
 */
package com.garrorel.app.components.main

import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventFragment
import com.garrorel.app.core.events.EventManager

abstract class MainPage() : EventFragment() {
    /**
     * Defaults to true; only subclasses can change it, while anyone can read it.
     */
    var isLight: Boolean = true
       protected set
    protected lateinit var controller: BaseController

    internal fun init(parentController: BaseController) {
        controller = parentController
    }

    fun openDialog(tag: String) {
        eventManager.dispatch(CoreEvents.OpenScreen(tag, controller))
    }

    protected fun forbid() {
        eventManager.dispatch(CoreEvents.Error(ErrorType.ACCESS))
        eventManager.dispatch(MainEvents.Forbidden(controller))
    }
}
