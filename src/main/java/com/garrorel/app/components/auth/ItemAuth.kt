/*
 * Data for one account entry: image resource id, login and password.
 */
package com.garrorel.app.components.auth

data class ItemAuth(
    val image: Int,
    val login: String,
    val pass: String
)
