/*
 * Holds the preferences file name shared by every history repository.
 */
@file:JvmName("SearchHistoryRepositoryKt")

package com.garrorel.app.components.catalog.search.history

var prefName = "SearchHistoryQuery"
