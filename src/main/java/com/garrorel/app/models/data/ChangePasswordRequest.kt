/*
 * Immutable holder of cc, an email, app country and language.
 */
package com.garrorel.app.models.data

data class ChangePasswordRequest(
    val cc: String,
    val email: String,
    val appCountry: String,
    val appLang: String
)
