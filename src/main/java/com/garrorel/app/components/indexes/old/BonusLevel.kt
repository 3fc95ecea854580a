/*
 * Plain value holder: text, points, level and a CurrentState.
 */
package com.garrorel.app.components.indexes.old

data class BonusLevel(
    val text: String,
    val points: Int,
    val level: Int,
    val state: CurrentState,
)
