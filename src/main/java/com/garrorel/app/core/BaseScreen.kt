package com.garrorel.app.core

import androidx.annotation.IdRes
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.core.events.EventFragment

open class BaseScreen : EventFragment(), ScreenController {

    /**
     * Screen controller this screen was opened from.
     */
    lateinit var parentController: ScreenController
        protected set

    /**
     * Whether the screen is attached.
     */
    internal var isAttached = false

    /**
     * Tag the screen was created with.
     */
    var screenTag = ""
        private set

    /**
     * Set only by init(). onDestroyView() calls clear(), which uses it, so a screen must be
     * initialized before its view is destroyed.
     */
    override lateinit var screenManager: ScreenManager

    /**
     * Whether the screen is closable.
     */
    var isClosable = false
        private set

    fun setClosable(isClosable: Boolean) {
        this.isClosable = isClosable
    }

    /**
     * Set the parent controller and the tag, create the screen manager from the parent's delegates
     * and announce that the screen was opened.
     */
    internal fun init(controller: ScreenController, tag: String) {
        parentController = controller
        screenTag = tag
        // The child manager reuses the parent's open and close delegates, so screens opened from
        // this screen are opened and closed through the same callbacks as the parent's.
        screenManager = ScreenManager(this, controller.screenManager.openScreenDelegate, controller.screenManager.closeScreenDelegate)
        // Fired from init(), not from the fragment lifecycle, so listeners hear of the screen
        // before it is attached or shown.
        eventManager.dispatch(MainEvents.BaseScreenOpened(this))
    }

    override fun onStart() {
        // Set before super.onStart(). A clickable root view consumes touches that would otherwise
        // fall through to views underneath.
        view?.isClickable = true
        super.onStart()
    }

    override fun onDestroyView() {
        // The close is announced before clear() empties the event and screen managers.
        eventManager.dispatch(MainEvents.BaseScreenClosed(this))
        clear()
        super.onDestroyView()
    }

    internal fun clear() {
        eventManager.clear()
        screenManager.clear()
    }

    /**
     * Ask the parent controller to close this screen.
     */
    fun closeSelf() = eventManager.dispatch(CoreEvents.CloseScreen(this, parentController))

    /**
     * Ask the parent controller to finish this screen.
     */
    protected fun finish() = eventManager.dispatch(CoreEvents.FinishScreen(this, parentController))

    /**
     * @inheritDoc ScreenController.openScreen
     */
    protected fun openScreen(screenTag: String) =  screenManager.openScreen(screenTag)

    /**
     * Add a fragment to the screen with the default transaction.
     *
     * @param fragment Screen fragment to add
     * @param container Id of the container view to use
     */
    @Suppress("SameParameterValue")
    protected fun addFragment(fragment: ScreenFragment, @IdRes container: Int) {
        // init() runs before commit(), which is asynchronous, so the fragment has its parent
        // before its own lifecycle starts. replace() removes any fragment already in the
        // container.
        fragment.init(this)
        screenManager.addScreenController(fragment)
        childFragmentManager.beginTransaction()
            .replace(container, fragment, fragment.javaClass.simpleName).commit()
    }
}
