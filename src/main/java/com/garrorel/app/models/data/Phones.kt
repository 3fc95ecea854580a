/*
 * Pairs a list of type strings with a comment that defaults to empty.
 */
package com.garrorel.app.models.data

data class Phones(
    var TYPES: List<String>,
    var COMMENT: String = ""
)
