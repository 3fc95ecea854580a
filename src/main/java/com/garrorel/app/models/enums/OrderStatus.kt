/*
 * Order states, each carrying a statusName identical to its constant name.
 */
package com.garrorel.app.models.enums

enum class OrderStatus(val statusName: String) {
    UNPAID("UNPAID"),
    PAID("PAID"),
    CANCELED("CANCELED"),
    SHIPPED("SHIPPED"),
    DELIVERED("DELIVERED")
}
