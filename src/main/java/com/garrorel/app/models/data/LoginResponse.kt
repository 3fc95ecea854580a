/*
 * Wraps a single token string; the response holds no other fields.
 */
package com.garrorel.app.models.data

data class LoginResponse(
        val token: String
)
