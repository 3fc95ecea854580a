package com.garrorel.app.core

/**
 * Something that can create controllers from tags.
 */
interface Controller {
    /**
     * Create a controller from a tag. This should be overridden by the controller that creates
     * other controllers for processing the tag.
     *
     * @param tag String identifying the controller.
     * @param data Data to pass to the controller on startup.
     * @return the created controller.
     */
    fun createController(tag: String, data: Map<String, Any>): BaseController = BaseController()
}
