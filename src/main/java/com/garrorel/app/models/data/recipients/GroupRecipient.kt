/*
 * Gson-mapped group member with name, last name and memberId, kept as a String unlike OrderShort's
 * Int.
 */
package com.garrorel.app.models.data.recipients

import com.google.gson.annotations.SerializedName

data class GroupRecipient(
    @SerializedName("NAME")
    val name: String = "",
    @SerializedName("LAST_NAME")
    val lastName: String = "",
    @SerializedName("MEMBER_ID")
    val memberId: String = ""
)
