/*
 * Gson target for a status flag and a string-to-string languages map; absent keys leave null.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

class LanguagesResponse(
    @SerializedName("status") val status: Boolean? = null,
    @SerializedName("languages") val languages: HashMap<String, String>? = null
)
