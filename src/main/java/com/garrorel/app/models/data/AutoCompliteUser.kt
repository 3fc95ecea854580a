/*
 * User record mapped by Gson from snake_case keys: member id, geolocation strings, country, delta
 * and name.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

data class AutoCompliteUser(
    @SerializedName("member_id")
    var memberId: String?,
    @SerializedName("geolocation")
    var geolocation: ArrayList<String>,
    @SerializedName("country")
    var country: String?,
    @SerializedName("delta")
    var delta: String?,
    @SerializedName("member_name")
    var member_name: String?
)
