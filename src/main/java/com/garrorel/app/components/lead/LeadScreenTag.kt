/*
 * String tags LeadController.createScreen matches to build screens; each value repeats its
 * constant's name.
 */
package com.garrorel.app.components.lead

const val LEAD_ARCHIVE_SCREEN = "LEAD_ARCHIVE_SCREEN"

const val LEAD_EDIT_SCREEN = "LEAD_EDIT_SCREEN"

const val LEAD_IMPORT_SCREEN = "LEAD_IMPORT_SCREEN"

const val LEAD_FILTER_SCREEN = "LEAD_FILTER_SCREEN"

const val LEAD_INTERACTION_SCREEN = "LEAD_INTERACTION_SCREEN"
