/*
 * Declares a single no-argument click callback for profile components.
 */
package com.garrorel.app.components.profile

interface ProfileSwitchListener {
    fun onClick()
}
