package com.garrorel.app.models.data

/**
 * isSelected is mutable and part of equals/hashCode, so hashed collections break.
 */
data class Language(
    val name: String,
    val id: String,
    var isSelected: Boolean
)
