/*
 * Language name and id; isSelected is left out of equals and copy.
 */
package com.garrorel.app.models.data

data class Language(
    val name: String,
    val id: String
) {
    var isSelected = false
}
