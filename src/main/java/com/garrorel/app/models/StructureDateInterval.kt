/*
 * Immutable start and end of a date range, both kept as plain strings.
 */
package com.garrorel.app.models

data class StructureDateInterval(
    val from: String,
    val to: String
)
