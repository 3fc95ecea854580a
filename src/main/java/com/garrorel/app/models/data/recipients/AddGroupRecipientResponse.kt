/*
 * Gson-mapped reply to adding a group recipient: error flag text plus nullable message.
 */
package com.garrorel.app.models.data.recipients

import com.google.gson.annotations.SerializedName

data class AddGroupRecipientResponse(
    @SerializedName("ERROR")
    val errorStatus: String = "",
    @SerializedName("ERROR_MESSAGE")
    val errorMessage: String? = ""
)
