/*
 * Receives the adapter position that SnapOnScrollListener reports when the snapped position
 * changes.
 */
package com.garrorel.app.views

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
