/*
 * Keeps a list of CatalogProduct in memory and mirrors it as JSON under the key "Items" in a
 * private SharedPreferences file. The constructor loads the stored list once. add, update and
 * updateAll change the list and then write the whole list back asynchronously with apply. all
 * returns the same live list, so changes a caller makes to it are saved only on the next write.
 */
package com.garrorel.app.components.catalog.recently

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.google.gson.Gson

class CatalogRecentlyStorage(context: Context) {

    var context: Context = context

    var items = arrayListOf<CatalogProduct>()

    init {
        val pref: SharedPreferences? = context.getSharedPreferences(prefName, MODE_PRIVATE)
        pref?.let {
            val strJson: String? = pref.getString("Items", "[]")
            // The "[]" default gives an empty list on first use.
            items = Gson().fromJson(strJson!!)
        }
    }

    companion object {
        @Throws(InterruptedException::class)
        fun clearCatalogRecentlyStorage(context: Context) {
            // commit clears the file synchronously, but lists already loaded by existing instances
            // keep their items.
            context.getSharedPreferences(prefName, MODE_PRIVATE).edit().clear().commit()
            Thread.sleep(500)
        }
    }

    fun add(item: CatalogProduct) {
        // Removing matches first keeps identifiers unique and moves a re-added product to the end,
        // for example [A, B] plus A gives [B, A].
        items.removeAll { it.identifier == item.identifier }

        items.add(item)

        val pref: SharedPreferences? = context.getSharedPreferences(prefName, MODE_PRIVATE)
        val editor = pref!!.edit()

        editor.putString("Items", Gson().toJson(items.map { it.copy() }))

        editor.apply()
    }

    fun update(item: CatalogProduct) {
        for (i in items.indices) {
            // Every entry with the same identifier is replaced; if none matches, the list is
            // unchanged but is still rewritten.
            if (items[i].identifier == item.identifier) items[i] = item
        }

        val pref: SharedPreferences? = context.getSharedPreferences(prefName, MODE_PRIVATE)
        val editor = pref!!.edit()

        editor.putString("Items", Gson().toJson(items.map {
            if (it.identifier == item.identifier) item else  it.copy()
        }))

        editor.apply()
    }

    fun updateAll(newItems: List<CatalogProduct>) {
        val pref: SharedPreferences? = context.getSharedPreferences(prefName, MODE_PRIVATE)
        val editor = pref!!.edit()

        items.clear()

        items.addAll(newItems)

        editor.putString("Items", Gson().toJson(newItems))

        editor.apply()
    }

    fun all(): ArrayList<CatalogProduct> {
        return this.items
    }
}
