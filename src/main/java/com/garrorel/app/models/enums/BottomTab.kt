/*
 * Names the two bottom tabs, NOTE and TAGS, as fixed enum constants.
 */
package com.garrorel.app.models.enums

enum class BottomTab {
    NOTE, TAGS
}
