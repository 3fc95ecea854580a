/*
 * Version check result; every field except needNotify is a nullable string.
 */
package com.garrorel.app.models.data

data class CheckVersionResponse(
    val actualVersion: String?,
    val currentVersion: String?,
    val needNotify: Boolean,
    val distributiveUrl: String?
)
