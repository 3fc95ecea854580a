/*
 * Describes one bottom navigation entry: its section type and icon, with mutable flags for active,
 * available and notify states plus a badge count.
 */
package com.garrorel.app.models

data class BottomMenuItem (
    val type: Type? = null,
    val iconResource: Int? = null,
    var isActive: Boolean = false,
    var isAvailable: Boolean = true,
    var isNotify: Boolean = false,
    var isItemCount: Boolean = false,
    var items: Int = 0
) {
    enum class Type {
        NOTIFICATIONS, STRUCTURE, INDEXES, LEADS_LEADS, PROFILE, CATALOG, SEARCH, CART, FAVORITES
    }
}
