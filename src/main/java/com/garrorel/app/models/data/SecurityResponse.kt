/*
 * Gson maps the JSON "showCode" key onto a nullable flag, which stays null when the key is absent.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

class SecurityResponse(
        @field:SerializedName("showCode")
        val showCode: Boolean? = null
)
