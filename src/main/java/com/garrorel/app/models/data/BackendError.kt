/*
 * Holds an HTTP status code, an error code, a message and further error strings.
 */
package com.garrorel.app.models.data

data class BackendError(
    var httpCode: Int,
    var code: String,
    var message: String,
    var errors: List<String>
)
