/*
 * Holds a Gson-deserialized response keyed by currency code, where each code that is present
 * carries a Budget, and flattens it into a list of Balance entries. Currency codes that are absent
 * stay null and are skipped.
 */
package com.garrorel.app.models.data

import com.garrorel.app.components.profile.entity.Balance
import com.google.gson.annotations.SerializedName

/**
 * Every currency property is nullable, so mapBudgets treats a null one as an absent currency.
 */
class BudgetResponse(
    @SerializedName("BYN") val byn: Budget? = null,
    @SerializedName("CZK") val czk: Budget? = null,
    @SerializedName("EUR") val eur: Budget? = null,
    @SerializedName("HUF") val huf: Budget? = null,
    @SerializedName("ILS") val ils: Budget? = null,
    @SerializedName("KZT") val kzt: Budget? = null,
    @SerializedName("MDL") val mdl: Budget? = null,
    @SerializedName("PLN") val pln: Budget? = null,
    @SerializedName("RON") val ron: Budget? = null,
    @SerializedName("RUB") val rub: Budget? = null,
    @SerializedName("UAH") val uah: Budget? = null,
    @SerializedName("USD") val usd: Budget? = null
) {
    /**
     * Reads the passed instance rather than this, adding one Balance per non-null currency in the
     * fixed order BYN through USD; for example, only EUR and USD present yields two entries, EUR
     * first. All null gives an empty list.
     */
    fun mapBudgets(budgetResponse: BudgetResponse) = mutableListOf<Balance>().apply {
        budgetResponse.byn?.let { add(Balance(it.accountBudget, "BYN")) }
        budgetResponse.czk?.let { add(Balance(it.accountBudget, "CZK")) }
        budgetResponse.eur?.let { add(Balance(it.accountBudget, "EUR")) }
        budgetResponse.huf?.let { add(Balance(it.accountBudget, "HUF")) }
        budgetResponse.ils?.let { add(Balance(it.accountBudget, "ILS")) }
        budgetResponse.kzt?.let { add(Balance(it.accountBudget, "KZT")) }
        budgetResponse.mdl?.let { add(Balance(it.accountBudget, "MDL")) }
        budgetResponse.pln?.let { add(Balance(it.accountBudget, "PLN")) }
        budgetResponse.ron?.let { add(Balance(it.accountBudget, "RON")) }
        budgetResponse.rub?.let { add(Balance(it.accountBudget, "RUB")) }
        budgetResponse.uah?.let { add(Balance(it.accountBudget, "UAH")) }
        budgetResponse.usd?.let { add(Balance(it.accountBudget, "USD")) }
    }
}
