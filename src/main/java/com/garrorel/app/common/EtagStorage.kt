/*
 * Keeps one ETag per URL in a private SharedPreferences file named by prefName, which is opened
 * again on each call.
 */
package com.garrorel.app.common

import android.content.Context
import android.content.SharedPreferences

/**
 * Class that manage and store etag data to [SharedPreferences]
 */
class EtagStorage(
    var context: Context,
    private var prefName: String = "EtagStorage"
) {

    fun add(url: String, etag: String) {
        val sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString(url, etag)
            // apply writes to disk in the background, and a get made right after still sees the
            // new value from memory.
            apply()
        }
    }

    fun remove(url: String) {
        val sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            remove(url)
            apply()
        }
    }

    fun get(url: String): String? {
        val sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        // Returns null when the URL has no stored ETag.
        return sharedPref?.getString(url, null)
    }
}
