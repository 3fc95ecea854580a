/*
 * Pairs an optional index type with its value kept as a string.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.IndexType

data class Index(
    val type: IndexType?,
    val value: String,
)
