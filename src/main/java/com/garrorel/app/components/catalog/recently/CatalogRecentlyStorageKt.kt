package com.garrorel.app.components.catalog.recently

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Shared by every instance and by the clear function; renaming it orphans saved data.
 */
internal val prefName = "CatalogRecentlyItemsStorage"

// Deserializes json into T, keeping its generic type arguments.
inline fun <reified T> Gson.fromJson(json: String): T {
    // The anonymous subclass lets TypeToken read T, which needs T reified.
    return fromJson(json, object: TypeToken<T>() {}.type)
}
