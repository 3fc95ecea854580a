package com.garrorel.app.components.notifications

/**
 * Values of Notification.type that get their own icon; 0, a missing type, matches none.
 */
enum class NotificationType(val type: Int) {
    RANK_UPGRADE(1),
    CART(2),
    INFO(3)
}
