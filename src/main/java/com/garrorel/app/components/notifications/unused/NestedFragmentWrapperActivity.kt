/*
 * Activity whose IS_PERFORMANCE key names the boolean intent extra NotificationsFragment sends.
 */
package com.garrorel.app.components.notifications.unused

import android.app.Activity

class NestedFragmentWrapperActivity: Activity() {

    companion object {
        const val IS_PERFORMANCE = "IS_PERFORMANCE"
    }
}
