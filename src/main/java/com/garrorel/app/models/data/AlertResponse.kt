/*
 * Alert with a type, text and link. Gson can fill it from named keys, or parse can build it from a
 * semicolon-joined string that toString writes back.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

data class AlertResponse(
    @SerializedName("TYPE")
    val type: String? = null,
    @SerializedName("TEXT")
    val text: String? = null,
    @SerializedName("LINK")
    val link: String? = null
) {

    companion object {

        fun parse(data: String?): AlertResponse {
            // Format pseudo-JSON: "TYPE;TEXT;LINK"
            data?.split(";")?.let {
                return AlertResponse(it[0], it[1], it[2])
            }
            // Null input gives empty strings, not null fields.
            return AlertResponse("", "", "")
        }
    }

    override fun toString(): String {
        return "$type;$text;$link"
    }
}
