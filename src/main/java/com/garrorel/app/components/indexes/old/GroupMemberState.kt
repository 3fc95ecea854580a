/*
 * The two display states a BonusGroupMember holds: collapsed or expanded.
 */
package com.garrorel.app.components.indexes.old

enum class GroupMemberState {
    COLLAPSED,
    EXPANDED,
}
