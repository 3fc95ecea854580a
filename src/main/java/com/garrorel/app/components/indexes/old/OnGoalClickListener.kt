/*
 * Callback that receives the position of a clicked goal.
 */
package com.garrorel.app.components.indexes.old

interface OnGoalClickListener {
    fun onGoalClicked(position: Int)
}
