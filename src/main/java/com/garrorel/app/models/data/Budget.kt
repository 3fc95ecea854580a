/*
 * Gson-deserialized budget entry: an account budget string plus a limited flag.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

data class Budget(
    @SerializedName("ACCOUNT_BUDGET") val accountBudget: String,
    @SerializedName("LIMITED") val limited: Boolean
)
