/*
 * Gson-mapped reply with a status flag, optional error text and a user record.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

data class AutoCompliteResponse(
    @SerializedName("status")
    var status: Boolean,
    @SerializedName("error")
    var error: String?,
    @SerializedName("user")
    var user: AutoCompliteUser
)
