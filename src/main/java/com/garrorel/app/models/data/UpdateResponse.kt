/*
 * Gson-mapped update response carrying an optional description of the update.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

class UpdateResponse(
    @SerializedName("UPDATE_DESCRIPTION") val description: String? = null
)
