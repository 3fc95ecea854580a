/*
 * Holds one process-wide mutable flag that starts as true.
 */
package com.garrorel.app.extentions

object KeyboardSettings {
    var hideKeyboardState = true
}
