package com.garrorel.app.components.catalog.available

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.catalog.product.CatalogProductAvailable
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * One sales office row of the availability list: its address and how much of the product it has,
 * in the product screen's words and colours. The last row has no divider; a click passes the
 * office on.
 */
class AvailableItem(
    val product: CatalogProductAvailable,
    private val isLast: Boolean,
    private val onClickItem: OnClickItem
) : AbstractFlexibleItem<AvailableItem.ViewHolder>() {

    interface OnClickItem {
        fun onClickItem(item: CatalogProductAvailable)
    }

    override fun getLayoutRes(): Int = R.layout.item_available

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) =
        ViewHolder(view, adapter)

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.address).text = product.addressShort ?: product.addressFull
            val (text, color) = when (product.count) {
                "max" -> R.string.progress_much to Color.parseColor("#43A047")
                "half" -> R.string.progress_less to Color.parseColor("#FDD835")
                "min" -> R.string.progress_tiny to Color.parseColor("#E53935")
                else -> R.string.progress_end to Color.GRAY
            }
            findViewById<TextView>(R.id.count).text = context.getString(text)
            findViewById<View>(R.id.countIndicator).setBackgroundColor(color)
            // Set on every bind because a reused row may have been the last one before.
            if (isLast) findViewById<View>(R.id.divider).gone() else findViewById<View>(R.id.divider).visible()
            setOnClickListener { onClickItem.onClickItem(product) }
        }
    }

    // Items are considered equal when they wrap equal products
    override fun equals(other: Any?) = other is AvailableItem && other.product == product

    override fun hashCode() = product.hashCode()

    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        FlexibleViewHolder(view, adapter)
}
