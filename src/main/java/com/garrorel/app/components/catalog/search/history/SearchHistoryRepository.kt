/*
 * Keeps search queries newest first in memory and mirrors them to shared preferences as one JSON
 * string under key. The constructor loads once, and each save or remove rewrites the whole string.
 */
package com.garrorel.app.components.catalog.search.history

import android.content.Context

import com.google.gson.Gson

import java.util.ArrayList

class SearchHistoryRepository(
    var context: Context,
    private val key: String = "history"
) {

    private var collection = arrayListOf<SearchHistoryQuery>()

    init {
        loadCollection()
    }

    fun save(query: SearchHistoryQuery) {
        // Inserting at 0 keeps the newest first, so index 0 in remove is the latest save.
        collection.add(0,query)
        saveCollection()
    }

    fun all(): ArrayList<SearchHistoryQuery> {
        // Returns the live list itself, so callers see later saves and removals.
        return collection
    }

    fun remove(index: Int): Boolean {
        if (index < collection.size) {
            collection.removeAt(index)
            saveCollection()
            return true
        }
        return false
    }

    private fun loadCollection() {
        val sharedPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        // A missing key yields "[]", which parses to an empty list.
        val storeString = sharedPrefs.getString(key,"[]")
        collection = Gson().fromJson(storeString, LoadCollectionType().type)
    }

    private fun saveCollection() {
        val sharedPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val storeString = Gson().toJson(collection)
        with(sharedPrefs.edit()) {
            putString(key, storeString)
            apply()
        }
    }

    companion object {
        fun removeAll(context: Context) {
            val sharedPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            // Clears every key in the preferences file, not only this key, and writes
            // synchronously; live repositories keep their in-memory lists.
            sharedPrefs.edit().clear().commit()
        }
    }
}
