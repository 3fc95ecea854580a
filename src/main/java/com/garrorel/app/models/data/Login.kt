/*
 * Login credentials plus device identifiers, held as plain strings with no checks.
 */
package com.garrorel.app.models.data

data class Login(
        val cc: String,
        val password: String,
        val serialNumber: String,
        val imei: String
)
