/*
 * A fragment that is also a screen controller: a parent adds it as a child, and the child gets its
 * own ScreenManager sharing the parent's open and close delegates.
 */
package com.garrorel.app.core

import com.garrorel.app.core.events.EventFragment

abstract class ScreenFragment: EventFragment(), ScreenController {

    override lateinit var screenManager: ScreenManager
    protected lateinit var parentController: ScreenController

    /**
     * Must run before screenManager or parentController is read, since both are lateinit.
     */
    internal fun init(controller: ScreenController){
        parentController = controller
        screenManager = ScreenManager(this, controller.screenManager.openScreenDelegate, controller.screenManager.closeScreenDelegate)
    }

    /**
     * The child is initialised before registration so that it has a ScreenManager, and it is
     * tagged with its class's simple name.
     */
    protected fun addFragment(fragment: ScreenFragment, container: Int){
        fragment.init(this)
        screenManager.addScreenController(fragment)
        childFragmentManager.beginTransaction().replace(container, fragment, fragment::class.java.simpleName).commit()
    }

    protected fun removeFragment(fragment: ScreenFragment){
        childFragmentManager.beginTransaction().remove(fragment).commit()
    }
}
