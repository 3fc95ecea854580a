/*
 * Plain value holder: avatar, name, progress and a GroupMemberState.
 */
package com.garrorel.app.components.indexes.old

data class BonusGroupMember(
    val avatar: Int,
    val name: String,
    val progress: Int,
    val state: GroupMemberState,
)
