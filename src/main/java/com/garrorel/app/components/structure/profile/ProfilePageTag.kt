/*
 * String tags for three profile screens, each valued as its own name.
 */
package com.garrorel.app.components.structure.profile

const val PROFILE_CONTACTS_SCREEN = "PROFILE_CONTACTS_SCREEN"
const val PROFILE_MARKUP_SCREEN = "PROFILE_MARKUP_SCREEN"
const val PROFILE_INFO_SCREEN = "PROFILE_INFO_SCREEN"
