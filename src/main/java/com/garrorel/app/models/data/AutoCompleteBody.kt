/*
 * Request body carrying nullable consultant and member ids.
 */
package com.garrorel.app.models.data

data class AutoCompleteBody(
    var CONSULTANT_ID: String?,
    var MEMBER_ID: String?
)
