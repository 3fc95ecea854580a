/*
 * One transfer entry, with every field, including amount, year and month, stored as a string.
 */
package com.garrorel.app.components.transfer

data class TransferListItem (
    val name: String,
    val memberId: String,
    val amount: String,
    val fio: String,
    val year: String,
    val month: String
    )
