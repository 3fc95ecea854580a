/*
 * Binds one CatalogProduct to a FlexibleAdapter row inflated from list_favorite_item_product, as
 * an expandable item whose children are CategorySubItem rows. createViewHolder builds a holder
 * that looks up the row's views once, and bindViewHolder fills them from the product on every
 * bind. Each bind also keeps the row's view in the item, and hides the badge and bonus labels when
 * the product has nothing to show in them.
 */
package com.garrorel.app.components.favorites.items

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.common.Metrics
import com.garrorel.app.components.catalog.items.CategorySubItem
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class FavoriteProductItem(var product: CatalogProduct) : AbstractExpandableItem<FavoriteProductItem.FavoriteProductItemVH, CategorySubItem>() {


    /**
     * Row view from the most recent bind; it stays null until the item is first bound and is
     * replaced on each rebind.
     */
    var view: View? = null

    override fun getLayoutRes(): Int {
        return R.layout.list_favorite_item_product
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): FavoriteProductItem.FavoriteProductItemVH {
        return FavoriteProductItemVH(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?, holder: FavoriteProductItem.FavoriteProductItemVH?, position: Int, payloads: MutableList<Any>?) {

        view = holder?.itemView
        holder?.name?.text = product.name
        holder?.image?.setImageBitmap(product.bitmap)
        holder?.price?.text = product.price
        // Padding follows the bitmap's shape: a 300x400 bitmap is taller than wide and gets 19dp
        // top and bottom, while 400x300 or a square one gets 39dp left and right.
        if (product.bitmap != null) {
            if (product.bitmap!!.height > product.bitmap!!.width) {
                holder?.image?.setPadding(0, Metrics.dpToPx(19), 0, Metrics.dpToPx(19))
            } else {
                holder?.image?.setPadding(Metrics.dpToPx(39), 0, Metrics.dpToPx(39),0)
            }
        }

        // The badge shows only for non-null, non-empty text; otherwise it is set to gone, so it
        // takes no layout space.
        if (product.badge != null && product.badge!!.isNotEmpty()) {
            holder?.badge?.text = product.badge
            holder?.badge?.visible()
        } else {
            holder?.badge?.gone()
        }

        // Bonus shows only for positive values: bb = 15 displays "15", while 0 or a negative value
        // hides the label.
        if (product.bb > 0) {
            holder?.bonus?.text = product.bb.toString()
            holder?.bonus?.visible()
        } else {
            holder?.bonus?.gone()
        }
    }

    /**
     * Fields are nullable because findViewById returns null when the inflated layout lacks the id,
     * and the binding uses safe calls on each of them.
     */
    inner class FavoriteProductItemVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>?) : ExpandableViewHolder(view, adapter) {
        val name: TextView? = view.findViewById(R.id.name)
        var image: ImageView? = view.findViewById(R.id.preview)
        var price: TextView? = view.findViewById(R.id.price)
        var addToCard: Button? = view.findViewById(R.id.addToCart)
        var favoriteBtn: ImageButton? = view.findViewById(R.id.favoriteBtn)


        var badge: TextView? = view.findViewById(R.id.badge)
        var bonus: TextView? = view.findViewById(R.id.bonus)
    }


}
