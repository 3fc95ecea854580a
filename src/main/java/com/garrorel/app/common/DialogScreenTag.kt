package com.garrorel.app.common

/**
 * Dialog screen tag constants
 */
const val NOTE_EDIT_DIALOG = "NOTE_EDIT_DIALOG"
/**
 * Each value equals its constant's name, so the tags stay distinct.
 */
const val TAG_SELECTOR_DIALOG = "TAG_SELECTOR_DIALOG"
