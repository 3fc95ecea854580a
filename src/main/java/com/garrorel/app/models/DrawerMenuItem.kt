/*
 * Describes a drawer menu entry with type, title and optional icon; subItems is declared outside
 * the constructor, so equals, hashCode, copy and toString ignore it.
 */
package com.garrorel.app.models

data class DrawerMenuItem (
    val type: Type,
    val title: String,
    val iconResource: Int? = null,
    val iconPadding: Float = 0f,
    var isActive: Boolean = true
) {
    val subItems = mutableListOf<DrawerMenuItem>()

    enum class Type {
        SETTINGS, NOTIFICATIONS, STRUCTURE, CATALOG, INDEXES, LEADS, LEADS_LEADS, LEADS_CONVERSION, LEADS_CHECK, LEADS_REPEATED, INVITES, OFFICES, SUPPORT, SUPPORT_CALL, SUPPORT_MESSAGE, SUPPORT_HISTORY
    }
}
