/*
 * Holds a privacy response as a policy flag, an integer version and text.
 */
package com.garrorel.app.models.data

data class PrivacyResponse(
    val policy: Boolean,
    val version: Int,
    val text: String
)
