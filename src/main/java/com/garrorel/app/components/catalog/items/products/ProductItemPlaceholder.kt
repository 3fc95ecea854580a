/*
 * Shows a shimmering loading row in the FlexibleAdapter list in place of catalog product content.
 * The adapter inflates list_item_product_placeholder and wraps it in a ProductPlaceholderVH. On
 * each bind, the item starts the shimmer animation on the row's shimmerLayout.
 */
package com.garrorel.app.components.catalog.items.products

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.facebook.shimmer.ShimmerFrameLayout

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class ProductItemPlaceholder (
    var product: CatalogProduct? = null,
) : AbstractFlexibleItem<ProductItemPlaceholder.ProductPlaceholderVH>() {

    /**
     * Set to the bound holder's itemView; null before the first bind.
     */
    var view: View? = null

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ProductPlaceholderVH {
        return ProductPlaceholderVH(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
                                holder: ProductPlaceholderVH?, position: Int, payloads: MutableList<Any>?) {
        view = holder?.itemView

        // Runs on every bind, so a recycled row starts animating again; if no shimmerLayout is
        // found, the call is skipped.
        view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)?.startShimmer()

    }

    inner class ProductPlaceholderVH(view: View, adapter: FlexibleAdapter<*>?) : ExpandableViewHolder(view, adapter) {
        val view = view

        val name: TextView? = view.findViewById(R.id.name)
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_item_product_placeholder
    }
}
