/*
 * Notification holding a StructureNotification.Type and a list of StructureNotification items.
 */
package com.garrorel.app.components.notifications.unused

import java.util.Date

class StructureGroup(date: Date, val type: StructureNotification.Type, val smallNotif: List<StructureNotification>) : Notification(date)
