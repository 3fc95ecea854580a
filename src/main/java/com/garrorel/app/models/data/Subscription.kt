/*
 * Holds one subscription's number, its display name and a mutable subscribed flag.
 */
package com.garrorel.app.models.data

data class Subscription(
    val number: String,
    val name: String,
    var isSubscribed: Boolean
)
