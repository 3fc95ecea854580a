/*
 * Response carrying only a boolean status flag.
 */
package com.garrorel.app.models.data

data class CodePasswordSendResponse(val status: Boolean)
