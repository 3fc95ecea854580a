/*
 * A callback that reports which goal position was clicked.
 */
package com.garrorel.app.components.indexes.adapter

interface OnGoalClickListener {
    fun onGoalClicked(position: Int)
}
