/*
 * Same notification data as StructureItem, but avatar and action icon are Ints, plus an action
 * background value.
 */
package com.garrorel.app.components.notifications.unused

import java.util.Date

class StructureItem2(date: Date, val name: String, val message: String, val avatar: Int, val actionIcon: Int, val actionBackground: Int, val color: Int, val type: Type) : StructureNotification(date, type)
