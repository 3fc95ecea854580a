package com.garrorel.app.core

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager

/**
 * Keeps the stack of controllers started through a controller and transfers control between them.
 */
class ControllerManager(private val controller: Controller, private val activity: BaseActivity) {

    /**
     * Event manager that listens for CoreEvents.TransferControl events.
     */
    private val eventManager by lazy {
        EventManager(::handleEvents)
    }

    /**
     * Tag of the active controller, or empty when no controller is running.
     */
    var activeControllerTag = ""
        private set

    /**
     * Started controllers in the order they were started. The last one is the top of the stack.
     */
    private val controllerStack = mutableListOf<BaseController>()

    /**
     * First listen to any control transfers.
     */
    init {
        eventManager.listen(CoreEvents.TransferControl::class.java, controller)
    }

    /**
     * Handle the event processing for the controllerStack manager.
     */
    private fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.TransferControl -> transferControl(event.tag)
        }
    }

    /**
     * Start the controller with the given tag. It's created, added to the stack and initialized
     * when it isn't in the stack yet, then it's run and becomes the active controller.
     *
     * @param tag Tag identifying the controller.
     * @param data Data passed to the controller when it's created.
     */
    fun startController(tag: String, data: Map<String, Any> = emptyMap()) {
        val chainedController = getController(tag, data)
        // A controller already in the stack keeps its position and is not initialized again. run()
        // still runs on every start.
        if (chainedController !in controllerStack) {
            controllerStack.add(chainedController)
            chainedController.init(activity, tag)
        }

        chainedController.run()
        activeControllerTag = tag
    }

    /**
     * Transfer control to the controller with the given tag. Nothing happens when the top
     * controller already has that tag. Otherwise the top controller is stopped if it's stoppable
     * and the tagged controller is started.
     *
     * @param tag Tag of the controller to transfer control to.
     */
    fun transferControl(tag: String) {
        if (controllerStack.isNotEmpty()) {
            val lastController = controllerStack.last()

            // Control is already with this controller
            if (lastController.controllerTag == tag) return

            if (lastController.isStoppable) {
                stopController(lastController.controllerTag)
            }
        }

        startController(tag)
    }

    /**
     * Stop the controller with the given tag if it's in the stack, then make the controller on the
     * top of the stack the active one.
     *
     * @param controllerTag Tag identifying the controller to stop.
     */
    fun stopController(controllerTag: String) {
        // A tag not in the stack makes getController() create a new controller. It isn't in the
        // stack, so the removal fails and stop() is not called.
        val controllerToStop = getController(controllerTag)
        if (controllerStack.remove(controllerToStop)) {
            controllerToStop.stop()
        }

        // When the last controller is removed, activeControllerTag keeps the stopped tag. Only
        // clear() resets it to empty.
        if (controllerStack.isNotEmpty()) {
            activeControllerTag = controllerStack.last().controllerTag
        }
    }

    private fun getController(controllerTag: String, args: Map<String, Any> = emptyMap()) =
        controllerStack.firstOrNull { it.controllerTag == controllerTag } ?:
        controller.createController(controllerTag, args)

    /**
     * Stop all controllers in the stack.
     */
    fun clear() {
        // Iterates over a copy because stopController() removes from the stack. Controllers are
        // stopped bottom to top.
        for (runningController in controllerStack.toList()) {
            stopController(runningController.controllerTag)
        }
        activeControllerTag = ""
    }

    /**
     * Pass the back pressed event to every controller in the stack, starting from the top.
     *
     * @return true if any of the controllers handled it.
     */
    fun onBackPressed(): Boolean {
        var isHandled = false
        // No early exit: every controller in the stack receives the back press, even after one has
        // handled it.
        for (childController in controllerStack.reversed()) {
            if (childController.onBackPressed()) {
                isHandled = true
            }
        }

        return isHandled
    }
}
