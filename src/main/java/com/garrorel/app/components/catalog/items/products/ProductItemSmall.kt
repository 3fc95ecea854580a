/*
 * Renders one catalog product as a compact expandable row in a FlexibleAdapter list whose
 * sub-items are CategorySubItem. createViewHolder builds a ProductSmallVH that looks up the row's
 * views once. bindViewHolder then fills those views from product: the name and bitmap, the price,
 * an optional struck-through old price, padding chosen by the bitmap's shape, and finally the
 * badges, which it passes to product.badgeUpdate. The bound row view is kept in view, and the
 * badge step reads its context from there, so that assignment has to come first.
 */
package com.garrorel.app.components.catalog.items.products

import android.graphics.Paint
import android.util.Log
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

data class ProductItemSmall(
    var product: CatalogProduct,
    var eventManager: EventManager
) : AbstractExpandableItem<ProductItemSmall.ProductSmallVH, CategorySubItem>() {

    /**
     * Holds the itemView of the most recently bound holder and is replaced on every bind; it is
     * null until the first bind.
     */
    var view: View? = null

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ProductSmallVH {
        return ProductSmallVH(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ProductSmallVH?,
        position: Int,
        payloads: MutableList<Any>
    ) {
        view = holder?.itemView

        holder?.title?.text = product.name
        holder?.image?.setImageBitmap(product.bitmap)

        holder?.priceDiscount?.gone()
        holder?.price?.text = product.price
        // The old price is shown only when price_discount has text, so null or empty leaves it
        // hidden, while a value such as "1 200" is shown struck through beside price.
        if (!product.price_discount.isNullOrEmpty()) {
            holder?.priceDiscount?.text = product.price_discount
            // Assigning the flags replaces every other paint flag with strike-through rather than
            // adding to them.
            holder?.priceDiscount?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            holder?.priceDiscount?.visible()
        } else {
            holder?.priceDiscount?.gone()
        }

        // With no bitmap this block is skipped and the image keeps the padding it already has.
        product.bitmap?.let {
            // Only landscape bitmaps are logged, with their name, identifier and pixel size.
            if (it.width > it.height) {
                Log.i("IMAGE", "name = ${product.name} id: ${product.identifier}: height = ${it.height} : width = ${it.width}")
            }
            // Portrait bitmaps get Metrics.dpToPx(8) above and below. Landscape and square ones
            // get it left and right.
            if (it.height > it.width) {
                holder?.image?.setPadding(0, Metrics.dpToPx(8), 0, Metrics.dpToPx(8))
            } else if (it.width > it.height) {
                holder?.image?.setPadding(Metrics.dpToPx(8), 0, Metrics.dpToPx(8), 0)
            } else {
                holder?.image?.setPadding(Metrics.dpToPx(8), 0, Metrics.dpToPx(8), 0)
            }
        }

        // The context and the first badge are force-unwrapped, so this step expects a bound holder
        // that has a badge view; the other badge views and exp are passed as they were found.
        product.badgeUpdate(
            view?.context!!,
            holder?.badge!!,
            holder.badge2,
            holder.badge3,
            holder.badge4,
            holder.badge5,
            holder.exp
        )
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_item_product_small
    }

    /**
     * Being an inner class, each holder also refers to the item that created it; the views are
     * looked up once here and reused across binds.
     */
    inner class ProductSmallVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        ExpandableViewHolder(view, adapter) {
        val title: TextView? = view.findViewById(R.id.title)
        var image: ImageView? = view.findViewById(R.id.preview)
        var price: TextView? = view.findViewById(R.id.price)
        var priceDiscount: TextView? = view.findViewById(R.id.price_discount)
        var badge: TextView? = view.findViewById(R.id.badge)
        var badge2 = view.findViewById<TextView>(R.id.badge2)
        var badge3 = view.findViewById<TextView>(R.id.badge3)
        var badge4 = view.findViewById<TextView>(R.id.badge4)
        var badge5 = view.findViewById<TextView>(R.id.badge5)
        var exp: TextView? = view.findViewById(R.id.exp)

    }
}
