/*
 * String tags that name structure screens and filter bottom sheets.
 */
package com.garrorel.app.components.structure

const val STRUCTURE_SCREEN = "STRUCTURE_SCREEN"
const val MARKUP_INFO_SCREEN = "MARKUP_INFO_SCREEN"
const val STRUCTURE_FILTER_SCREEN = "STRUCTURE_FILTER_SCREEN"
const val STRUCTURE_SEARCH_SCREEN = "STRUCTURE_SEARCH_SCREEN"
const val STRUCTURE_BB_FILTER = "STRUCTURE_BB_FILTER"
