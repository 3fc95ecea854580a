/*
 * Leaf row, with no children, for one language of a country. Besides the language it carries the
 * continent, country id, country name and support phone for whatever code reads the chosen item.
 * Binding shows only the language name. `view` is set on bind and cleared on unbind, as in the
 * other two levels.
 */
package com.garrorel.app.components.regions.items

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.models.data.City

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

data class Level3Item(
    val continentName: String,
    val countryId: String,
    val countryName: String,
    val supportPhone: String,
    val langId: City.Language
) : AbstractFlexibleItem<Level3Item.Level3VH>() {

    var view: View? = null

    override fun getLayoutRes(): Int {
        return R.layout.list_item_region_level3
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): Level3VH {
        return Level3VH(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: Level3VH, position: Int, payloads: MutableList<Any>?) {
        this.view = holder.itemView
        // capitalize upper-cases only the first character, so "english" is shown as "English".
        holder.title.text = langId.lang_name.capitalize()
    }

    override fun unbindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?, holder: Level3VH?, position: Int) {
        super.unbindViewHolder(adapter, holder, position)
        this.view = null
    }

    inner class Level3VH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>?) : FlexibleViewHolder(view, adapter) {
        val title = view.findViewById<TextView>(R.id.item_title)
    }
}
