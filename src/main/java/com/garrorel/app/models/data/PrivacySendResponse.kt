/*
 * Holds only a Boolean status and no other response fields.
 */
package com.garrorel.app.models.data

data class PrivacySendResponse(val status: Boolean)
