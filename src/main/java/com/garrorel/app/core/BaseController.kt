package com.garrorel.app.core

import com.garrorel.app.CoralApp
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager

/**
 * Base class for all controllers across the app. A Controller can be started, receive events, and
 * create other child controllers per tag. Many controllers might be running at the same time but
 * only one is active.
 */
open class BaseController : Controller, ScreenController {

    /**
     * Activity the controller belongs to. It's set when the controller is initialized by [init].
     */
    internal lateinit var activity: BaseActivity
        private set

    /**
     * Device local storage.
     */
    protected val storage = CoralApp.instance.storage

    /**
     * The controller manager of this controller. It can be used to start and stop child
     * controllers.
     */
    protected val controllerManager by lazy {
        // Lazy because it reads activity, which is only set by init(). Using it before init()
        // throws UninitializedPropertyAccessException.
        ControllerManager(this, activity)
    }

    /**
     * Created lazily on first use.
     */
    val eventManager by lazy {
        EventManager(::handleEvents)
    }

    /**
     * The tag of the controller used to get this.
     */
    var controllerTag = ""
        private set

    /**
     * Whether the controller is stopped when control is transferred from it to another controller.
     */
    var isStoppable = true
        protected set

    /**
     * Screen manager of this controller. It's created when the controller is initialized by
     * [init].
     */
    override lateinit var screenManager: ScreenManager

    /**
     * Called each time the controller is started.
     */
    internal open fun run() {}

    /**
     * Stop and destroy all services of the controller, including all events and managers.
     */
    internal open fun stop() {
        // Each lazy manager is created here if it was never used. For controllerManager that means
        // registering its TransferControl listener just before clearing it. screenManager is
        // lateinit, so calling stop() before init() throws.
        eventManager.clear()
        screenManager.clear()
        controllerManager.clear()
    }

    /**
     * Function called for the events received by [eventManager].
     *
     * @param event Event coming from the event bus.
     */
    protected open fun handleEvents(event: EventBus.Event) {}

    /**
     * @inheritDoc ScreenController.openScreen
     */
    protected fun openScreen(screenTag: String) {
        screenManager.openScreen(screenTag)
    }

    /**
     * @inheritDoc ScreenController.closeScreen
     */
    protected fun closeScreen(screen: BaseScreen) {
        screenManager.closeScreen(screen)
    }

    /**
     * Intercept the back pressed event and call onBackPressed() on any child controller or screen
     * that handles this.
     *
     * @return true to indicate that the back pressed event was handled.
     */
    internal open fun onBackPressed(): Boolean {
        // Short-circuits: screens only get the back press when no child controller handled it.
        return controllerManager.onBackPressed() || screenManager.onBackPressed()
    }

    /**
     * Set the tag and the activity of the controller and create its screen manager, which opens
     * and closes screens through the activity.
     */
    internal fun init(activity: BaseActivity, tag: String) {
        controllerTag = tag
        this.activity = activity
        // init() must run before run() or stop(), since both rely on screenManager and activity.
        screenManager = ScreenManager(this, activity::open, activity::close)
    }
}
