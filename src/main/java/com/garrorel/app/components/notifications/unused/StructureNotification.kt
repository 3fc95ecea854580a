package com.garrorel.app.components.notifications.unused

import java.util.Date

/**
 * A change in the structure; the adapter groups these by action into one StructureGroup each.
 */
open class StructureNotification(date: Date, val action: Type) : Notification(date) {

    enum class Type(val title: String) {
        STRUCTURE("Structure"),
        NEW_RANK("New ranks")
    }
}
