/*
 * Shows one catalog product as a list row in a FlexibleAdapter list. The adapter inflates the row
 * layout, builds a ProductVH that caches the row's child views, then calls bindViewHolder on every
 * bind. Binding fills the name, price, discount, image padding, badges, bonus points, favorite
 * icon, cart button and category label from the CatalogProduct, and resets visibility each time so
 * a recycled row shows this product's state. Favorite, add-to-cart and category clicks become
 * events sent through the shared EventManager, and favorite and cart actions also log a metrics
 * call.
 */
package com.garrorel.app.components.catalog.items.products

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.common.Metrics
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.catalog.items.CategorySubItem
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.favorites.FavoritesEvents
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.addToCardSplits
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.CatalogCategory
import com.garrorel.app.utils.AppStorage

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

import kotlin.math.roundToInt

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/**
 * Equality and hashCode come only from the four constructor properties, so view and screenLogged,
 * declared in the body, play no part in them.
 */
data class ProductItem(
    val storage: AppStorage,
    var product: CatalogProduct,
    var eventManager: EventManager,
    var category: CatalogCategory? = null
) : AbstractExpandableItem<ProductItem.ProductVH, CategorySubItem>() {

    override fun getLayoutRes(): Int {
        return R.layout.list_item_product
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): ProductVH {
        return ProductVH(view, adapter)
    }

    /**
     * Set to the row view on every bind, so it points at the row this item was last bound to, and
     * bind reads its context through it.
     */
    var view: View? = null

    /**
     * Kept per item instance, so a new ProductItem built for the same product logs its screen
     * again.
     */
    private var screenLogged = false

    @SuppressLint("SetTextI18n")
    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ProductVH?,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        holder?.run {

            // This fires once per item, on its first bind, not on rebinds while scrolling.
            if (!screenLogged) {
                screenLogged = true
                YandexMetrics.productScreen(storage.deviceImei, product.name)
            }

            this@ProductItem.view = holder.itemView
            // The form is appended after a comma only when it is non-empty, and both parts are
            // trimmed: name "Tea " and form " 20 bags" give "Tea, 20 bags".
            this.name?.text = "${product.name.trim()}${if (product.form.isNotEmpty()) ", ${product.form.trim()}" else ""}"
            this.tagName.text = "#${product.identifier}"
            this.price.text = product.price

            val hasDiscount = product.price_discount.isNotEmpty()

            if (hasDiscount) {
                // The discount price is greyed, set to 14sp and struck through; assigning
                // paintFlags leaves exactly the strike-through flag set.
                this.priceDiscount.let {
                    it.text = product.price_discount
                    it.setTextColor(
                        ContextCompat.getColor(this@ProductItem.view!!.context, R.color.colorRadioOff)
                    )
                    it.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    it.textSize = 14F
                    it.visible()
                }

                this.discount.let {
                    it.text = product.badgeSale
                    it.visible()
                }

            } else {
                // Hides both discount views, clears only the strike-through bit on the price while
                // keeping its other paint flags, and sets the price back to 18sp.
                this.discount.gone()
                this.priceDiscount.gone()
                this.price.let {
                    it.paintFlags = (this.price.paintFlags.and(Paint.STRIKE_THRU_TEXT_FLAG.inv()))
                    it.textSize = 18F
                    it.visible()
                }
            }

            // Padding is chosen only when a bitmap exists. Portrait and square images get 19dp at
            // top and bottom, and landscape images get 39dp at left and right as well; for
            // example, 300x200 counts as landscape.
            product.bitmap?.let { bitmap ->
                when {
                    bitmap.height > bitmap.width -> image?.setPadding(0, Metrics.dpToPx(19), 0, Metrics.dpToPx(19))
                    bitmap.width > bitmap.height -> image?.setPadding(Metrics.dpToPx(39), Metrics.dpToPx(19), Metrics.dpToPx(39), Metrics.dpToPx(19))
                    else -> image?.setPadding(0, Metrics.dpToPx(19), 0, Metrics.dpToPx(19))
                }
            }

            this.image?.setImageBitmap(product.bitmap)
            // badge must be non-null here or the !! throws, while badge2 to badge5 and exp are
            // passed as found.
            product.badgeUpdate(
                this@ProductItem.view!!.context, this.badge!!, this.badge2,
                this.badge3, this.badge4, this.badge5, this.exp
            )

            // When bb is zero or negative, the text becomes "0" and the view's visibility is left
            // unchanged.
            if (product.bb > 0) {
                // This is the fractional part of bb, used to drop a trailing .0: bb 5.0 shows "5"
                // and bb 2.5 shows "2.5".
                val number3digits: Float = product.bb - product.bb.toInt()

                val resultBB = when (number3digits) {
                    0.0f -> "${product.bb.toInt()}"
                    else -> "${product.bb}"
                }
                this.bonus?.text = resultBB
                this.bonus?.let { it.visible() }
            } else
                this.bonus?.text = "0"

            updateFavoriteButton(
                holder.view.context,
                holder.favoriteBtn,
                product.isFavorite == 1
            )

            // When the product is a favorite, FavoritesRemoved is sent before the flag flips.
            // FavoritesAdd is then sent on every click, carrying the flipped product, so listeners
            // read the new state from isFavorite.
            this.favoriteBtn?.setOnClickListener {
                if (product.isFavorite == 1)
                    eventManager.dispatch(FavoritesEvents.FavoritesRemoved(product))

                product.isFavorite = if (product.isFavorite == 1) 0 else 1
                if (product.isFavorite == 1)
                    YandexMetrics.homeAddProductInFavorites(storage.deviceImei, product.name)
                else
                    YandexMetrics.homeRemoveProductFromFavorites(storage.deviceImei, product.name)

                updateFavoriteButton(it.context, holder.favoriteBtn, product.isFavorite == 1)
                eventManager.dispatch(FavoritesEvents.FavoritesAdd(product))
            }

            this.addToCard?.visible()
            // Every bind shows the button again and hides the progress bar, undoing the click
            // state set below. The button is enabled only when isAvailable is 1.
            this.addToCard?.isEnabled = product.isAvailable == 1
            this.progressAddTOCart?.gone()
            this.addToCard.text =
                if (product.isAvailable == 1) this@ProductItem.view?.context?.getString(R.string.favorite_item_btn_to_cart)
                else this@ProductItem.view?.context?.getString(R.string.btn_pay_not_available)
            // The chosen label is passed through addToCardSplits after it has been set.
            this.addToCard?.text = this.addToCard?.text?.toString()?.addToCardSplits()
            this.addToCard?.setOnClickListener {
                YandexMetrics.productAddToCart(storage.deviceImei, product.name)
                // invisible keeps the button's space in the layout, and each click requests one
                // unit of this product.
                this.addToCard?.invisible()
                this.progressAddTOCart?.visible()
                eventManager.dispatch(CartEvents.ProductAdd(product.identifier, 1))
            }
            category?.let { category ->
                this.categoryName.text = category.name
                this.categoryName.setOnClickListener {
                    eventManager.dispatch(CatalogEvents.CategorySelected(category))
                }
            }
            // With no category the label is hidden but still keeps its space in the layout.
            if (category == null)
                this.categoryName.invisible()
            else
                this.categoryName.visible()
        }
    }

    /**
     * Uses the filled drawable for favorites and the outline drawable otherwise; a null button
     * makes this a no-op.
     */
    private fun updateFavoriteButton(context: Context, button: ImageButton?, isFavorite: Boolean) = if (isFavorite) {
        button?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ic_outline_favorite_active_border_24px
            )
        )

    } else {
        button?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ic_outline_favorite_border_24px
            )
        )
    }

    /**
     * Converts dp to whole pixels with the display density, rounding to the nearest integer: 19dp
     * at density 2.0 gives 38px.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
            .roundToInt()
    }

    /**
     * As an inner class, each holder keeps a reference to the ProductItem that created it. Child
     * views are looked up once here and reused on every bind.
     */
    inner class ProductVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>?) : ExpandableViewHolder(view, adapter) {
        /**
         * findViewById returns null for an id missing from the layout, which is why bind reaches
         * several of these fields through ?.
         */
        val name = view.findViewById<TextView>(R.id.name)
        val tagName = view.findViewById<TextView>(R.id.tagName)
        var image = view.findViewById<ImageView>(R.id.imagePreview)
        var price = view.findViewById<TextView>(R.id.price)
        var priceDiscount = view.findViewById<TextView>(R.id.price_discount)
        var discount = view.findViewById<TextView>(R.id.discount)
        var addToCard = view.findViewById<Button>(R.id.addToCart)
        var favoriteBtn = view.findViewById<ImageButton>(R.id.favoriteBtn)
        var badge = view.findViewById<TextView>(R.id.badge)
        var badge2 = view.findViewById<TextView>(R.id.badge2)
        var badge3 = view.findViewById<TextView>(R.id.badge3)
        var badge4 = view.findViewById<TextView>(R.id.badge4)
        var badge5 = view.findViewById<TextView>(R.id.badge5)
        var exp = view.findViewById<TextView>(R.id.exp)
        var bonus = view.findViewById<TextView>(R.id.bonus)
        var categoryName = view.findViewById<TextView>(R.id.categoryName)
        var progressAddTOCart = view.findViewById<MaterialProgressBar>(R.id.progressAddToCart)
    }
}
