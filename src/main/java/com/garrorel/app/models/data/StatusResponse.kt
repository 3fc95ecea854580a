/*
 * Gson maps a status reply here; @field puts each name on the backing field, and absent keys leave
 * null.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

class StatusResponse(
        @field:SerializedName("status")
        val status: Boolean? = null,

        @field:SerializedName("error")
        val error: String? = null
)
