/*
 * A search query string paired with an identifier and a timestamp.
 */
package com.garrorel.app.components.catalog.search.history

import java.util.Date

data class SearchHistoryQuery(
    val query: String,
    var identifier: String ,
    val date: Date = Date()
)
