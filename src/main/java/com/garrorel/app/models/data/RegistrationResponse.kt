/*
 * Immutable registration result that carries a single cc string.
 */
package com.garrorel.app.models.data

data class RegistrationResponse(val cc: String)
