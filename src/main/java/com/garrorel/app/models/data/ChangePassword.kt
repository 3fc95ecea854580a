/*
 * Immutable holder of cc, a code and a new password.
 */
package com.garrorel.app.models.data

data class ChangePassword(
    val cc: String,
    val code: String,
    val password: String
)
