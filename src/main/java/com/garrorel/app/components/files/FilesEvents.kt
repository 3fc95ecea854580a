/*
 * Declares a data-less event that asks for the files screen.
 */
package com.garrorel.app.components.files

import com.garrorel.app.core.events.EventBus

class FilesEvents {
    class OpenScreen : EventBus.Event()
}
