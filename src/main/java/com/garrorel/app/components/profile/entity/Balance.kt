/*
 * Balance holds a money amount, currency and optional transfer bonus, all as strings.
 */
package com.garrorel.app.components.profile.entity

data class Balance(
        var amount: String,
        var currency: String,
        var transferBonus: String? = null
)
