/*
 * Shows one catalog product as an expandable row, with CategorySubItem children, in a
 * FlexibleAdapter list. The adapter inflates list_item_product_middle and calls createViewHolder,
 * which looks up the child views once. Each bindViewHolder then fills in the name, image, price
 * and any struck-through discount from the CatalogProduct, and passes the badge views to the
 * product's badgeUpdate. That last step takes its Context from the row view stored in the view
 * field.
 */
package com.garrorel.app.components.catalog.items.products

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.common.Metrics
import com.garrorel.app.components.catalog.items.CategorySubItem
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class ProductItemMiddle (
        var product: CatalogProduct,
        var eventManager: EventManager,
        var context: Context,
        ) : AbstractExpandableItem<ProductItemMiddle.ProductMiddleVH, CategorySubItem>() {

    /**
     * Set to the itemView of the holder last bound; stays null until a bind with a non-null
     * holder.
     */
    var view: View? = null

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ProductMiddleVH {
        return ProductMiddleVH(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
                                holder: ProductMiddleVH?, position: Int, payloads: MutableList<Any>?) {
        // Stored first because the badge step below reads its context.
        view = holder?.itemView
        holder?.title?.text = product.name
        holder?.image?.setImageBitmap(product.bitmap)
        holder?.priceDiscount?.gone()

        holder?.price?.text = product.price
        // A discount shows only when price_discount is non-null and non-empty; paintFlags is
        // assigned, so strike-through replaces any earlier flags.
        if (!product.price_discount.isNullOrEmpty()) {
            holder?.priceDiscount?.text = product.price_discount
            holder?.priceDiscount?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            holder?.priceDiscount?.visible()
        }else {
            holder?.priceDiscount?.gone()
        }
        // Padding goes on the sides of the shorter edge: a 100x200 bitmap gets 8dp top and bottom,
        // while a 200x100 or square one gets 8dp left and right.
        product.bitmap?.let { bitmap ->
            if (bitmap.height > bitmap.width) {
                holder?.image?.setPadding(0, Metrics.dpToPx(8), 0, Metrics.dpToPx(8))
            } else if (bitmap.width > bitmap.height) {
                holder?.image?.setPadding(Metrics.dpToPx(8), 0, Metrics.dpToPx(8), 0)
            } else {
                holder?.image?.setPadding(Metrics.dpToPx(8), 0, Metrics.dpToPx(8), 0)
            }
        }

        // The badge step runs only when the first four badge views exist in the layout.
        if (holder?.badge != null && holder?.badge2 != null && holder?.badge3 != null && holder?.badge4 != null) {

            // TODO перенести этот код в View или куда-лтибо


            if (view?.context != null) product.badgeUpdate(view!!.context, holder.badge!!, holder.badge2!!, holder.badge3!!, holder.badge4!!, holder.badge5!!, holder.exp)
        }
    }

    /**
     * Each field stays null if its id is absent from the inflated layout.
     */
    inner class ProductMiddleVH(view: View, adapter: FlexibleAdapter<*>?) : ExpandableViewHolder(view, adapter) {
        val view = view
        val title: TextView? = view.findViewById(R.id.title)
        var image: ImageView? = view.findViewById(R.id.preview)
        var price: TextView? = view.findViewById(R.id.price)
        var badge: TextView? = view.findViewById(R.id.badge)
        var badge2: TextView? = view.findViewById(R.id.badge2)
        var badge3: TextView? = view.findViewById(R.id.badge3)
        var badge4: TextView? = view.findViewById(R.id.badge4)
        var badge5: TextView? = view.findViewById(R.id.badge5)
        var exp: TextView? = view.findViewById(R.id.exp)
        var priceDiscount: TextView? = view.findViewById(R.id.price_discount)
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_item_product_middle
    }
}
