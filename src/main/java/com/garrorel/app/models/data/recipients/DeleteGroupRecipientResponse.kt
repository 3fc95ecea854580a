/*
 * Gson-mapped reply to deleting a group recipient, holding only the ERROR text.
 */
package com.garrorel.app.models.data.recipients

import com.google.gson.annotations.SerializedName

data class DeleteGroupRecipientResponse(
    @SerializedName("ERROR")
    val errorStatus: String = "",
)
