/*
 * Provides an expandable FlexibleAdapter row for a catalog category, whose children are
 * CategorySubItem rows. When isPlaceholder is set, getLayoutRes returns the placeholder layout
 * instead of the real one. bindViewHolder writes the upper-cased name and the bitmap, and stores
 * the bound itemView in view. updateExpanded later uses that stored view to clear the title's
 * icons without going through the adapter, so it has no effect until the item has been bound once.
 */
package com.garrorel.app.components.catalog.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.models.data.CatalogCategory

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class CategoryItem(
    var category: CatalogCategory,
    var isPlaceholder: Boolean = false
) : AbstractExpandableItem<CategoryItem.CategoryVH, CategorySubItem>() {

    var view: View? = null

    override fun getLayoutRes(): Int =
        if (isPlaceholder) R.layout.list_item_placeholder_category else R.layout.list_item_category

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): CategoryVH {
        return CategoryVH(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: CategoryVH?,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        // Holders are recycled, so this reference can end up pointing at a row that is now showing
        // a different item.
        view = holder?.itemView
        holder?.apply {
            // Throws if the category name is null, and upper-cases it with the default locale.
            this.title?.text = category.name!!.toUpperCase()
        }
        holder?.apply {
            this.image?.setImageBitmap(category.bitmap)
        }
    }

    inner class CategoryVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        ExpandableViewHolder(view, adapter) {
        val title = view.findViewById<TextView>(R.id.item_title)
        var image = view.findViewById<ImageView>(R.id.imageView)

    }

    fun updateExpanded() {
        view?.apply {
            // Passing 0 in every position removes all four compound drawables from the title.
            findViewById<TextView>(R.id.item_title)?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

}
