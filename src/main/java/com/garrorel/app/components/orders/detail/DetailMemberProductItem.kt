/*
 * Shows one product of an order as a list row: bindViewHolder fills the code, name, quantity,
 * price, currency and bonus fields from the wrapped OrderProduct and shows or hides a transfer
 * icon. The product picture is fetched through Glide on the first bind, and the drawable is stored
 * on the OrderProduct for reuse on later binds. When the OrderProduct has no product info yet,
 * each bind dispatches a ProductInfoLoad request on the event bus. handleEvents receives the
 * matching ProductInfoLoaded reply and stores the product on the same OrderProduct, so the next
 * bind no longer asks.
 */
package com.garrorel.app.components.orders.detail

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.setImageUrlWithGlide
import com.garrorel.app.extentions.toggleZeroDecimalToString
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.orders.OrderProduct
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import kotlinx.android.synthetic.main.item_order_consist_product.view.*

class DetailMemberProductItem(val orderMemberItem: OrderProduct) : AbstractFlexibleItem<DetailMemberProductItem.ViewHolder>() {

    // Becomes true as soon as the first Glide load starts, before its callback has delivered a
    // drawable.
    private var pictureIsLoaded: Boolean = false

    // Lazily built, but the init block touches it, so it always exists once the item is
    // constructed.
    private val eventManager: EventManager by lazy {
        EventManager(this::handleEvents)
    }

    init {
        // Subscribes at construction, so every row item listens for product info replies for as
        // long as it is registered.
        eventManager.listen(CatalogEvents.ProductInfoLoaded::class.java)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        with(holder.itemView) {
            itemOrderProductInfo.setText(context.getString(
                    R.string.detail_order_product_info,
                    context.getString(R.string.detail_order_part_member_id, "${orderMemberItem.code}"),
                    orderMemberItem.name))

            itemOrderProductQuantity.setText(context.getString(R.string.detail_order_product_quantity, orderMemberItem.quantity))
            itemOrderProductPrice.setText(orderMemberItem.priceFormatted)
            itemOrderProductPriceCurrency.setText(orderMemberItem.currency)
            itemOrderProductBonus.setText(orderMemberItem.bonus.toggleZeroDecimalToString())

            // A positive transfer value shows the icon; zero or a negative value hides it with
            // gone, so it takes no layout space.
            if (orderMemberItem.transfer > 0) {
                itemOrderProductTransferIcon.visible()
            } else {
                itemOrderProductTransferIcon.gone()
            }

            // Later binds reuse the drawable that the first load's callback stored on the order
            // product.
            if (pictureIsLoaded) {
                itemOrderProductImage.setImageDrawable(orderMemberItem.pictureDrawable)
            } else if (!pictureIsLoaded) {
                pictureIsLoaded = true
                with(itemOrderProductImage) {
                    // Cache the loaded drawable on the order product
                    setImageUrlWithGlide(orderMemberItem.pictureLink) { drawable -> orderMemberItem.pictureDrawable = drawable }
                }
            }

            itemOrderProductImage.setImageUrlWithGlide(orderMemberItem.pictureLink)

            // Repeats on every bind until a matching ProductInfoLoaded reply fills in product.
            if (orderMemberItem.product == null) {
                eventManager.dispatch(CatalogEvents.ProductInfoLoad(orderMemberItem.code.toString()))
            }
        }
    }

    override fun getLayoutRes() = R.layout.item_order_consist_product
    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun equals(other: Any?): Boolean {
        // Two items are equal when their wrapped order products have the same hash code.
        return other is DetailMemberProductItem && other.hashCode() == hashCode()
    }

    override fun hashCode(): Int = orderMemberItem.hashCode()

    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) : FlexibleViewHolder(view, adapter)

    private fun handleEvents(message: EventBus.Event) {
        with(message) {
            when (this) {
                is CatalogEvents.ProductInfoLoaded -> {
                    // The product identifier is compared with the code as a string, so code 1234
                    // matches identifier "1234"; replies for other products are ignored.
                    if (product.identifier == orderMemberItem.code.toString()) {
                        orderMemberItem.product = product
                    }
                }
            }
        }
    }
}
