/*
 * Provides a flat, non-expandable row for a subcategory shown under an expandable CategoryItem,
 * using the list_subitem_category layout. bindViewHolder keeps the bound itemView in view and sets
 * the title to the category name as it stands. Each CategorySubItemVH looks up its title TextView
 * once, when the holder is created.
 */
package com.garrorel.app.components.catalog.items

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.models.data.CatalogCategory

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

data class CategorySubItem(
    var category: CatalogCategory
) : AbstractFlexibleItem<CategorySubItem.CategorySubItemVH>() {

    var view: View? = null

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): CategorySubItemVH {
        return CategorySubItemVH(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: CategorySubItemVH?,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        view = holder?.itemView
        holder?.apply {
            // Unlike the parent row, this text is not upper-cased and the name is not forced
            // non-null, so a null name shows an empty title.
            this.title?.text = category.name
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_subitem_category
    }

    inner class CategorySubItemVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        FlexibleViewHolder(view, adapter) {
        val title = view.findViewById<TextView>(R.id.item_title)
    }
}
