/*
 * Result of sending a support message; isSuccess simply mirrors status.
 */
package com.garrorel.app.models.data

class SupportMessageResponse(
    val status: Boolean,
    val code: String,
    val description: String,
    val message: String
) {
    val isSuccess: Boolean
        get() = status
}
