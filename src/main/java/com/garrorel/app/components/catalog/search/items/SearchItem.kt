/*
 * Shows one catalog product as a search result row in a FlexibleAdapter list. The holder looks up
 * the preview, title and price views once when it is created. Each bind fills those views from the
 * product and sets the row's opacity from its availability.
 */
package com.garrorel.app.components.catalog.search.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.catalog.items.CategorySubItem
import com.garrorel.app.components.catalog.product.CatalogProduct

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class SearchItem(var product: CatalogProduct) :
    AbstractExpandableItem<SearchItem.SearchItemVH, CategorySubItem>() {

    /**
     * Set on each bind to the holder's row view; it stays null until the first bind and then holds
     * whichever row was bound last.
     */
    var view : View? = null

    override fun getLayoutRes(): Int {
        return R.layout.list_search_item_product
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): SearchItemVH {
        return SearchItemVH(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: SearchItemVH?,
        position: Int,
        payloads: MutableList<Any>
    ) {
        view = holder?.itemView

        holder?.preview?.setImageBitmap(product.bitmap)
        // Joins name and form with a comma, so name "Tea" and form "box" give "Tea, box".
        holder?.title?.text = product.name+", "+product.form
        holder?.price?.text = product.price

        // An isAvailable value of 0 dims the whole row to half opacity. Other values restore alpha
        // to full opacity.
        view?.alpha = if (product.isAvailable==0) 0.5f else 1f
    }

    /**
     * Child views are found in the row passed in, which is also the holder's itemView.
     */
    inner class SearchItemVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>) : ExpandableViewHolder(view, adapter) {
        var preview = view.findViewById<ImageView>(R.id.preview)
        var title = this.view.findViewById<TextView>(R.id.title)
        var price = this.view.findViewById<TextView>(R.id.price)
    }
}
