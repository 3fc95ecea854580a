/*
 * Binds one bottom navigation entry from a BottomMenuItem into a FlexibleAdapter list. Binding
 * sets the icon and its selected state, an overlay and click lock for unavailable entries, a
 * numeric badge and a notification dot. Icon taps go to the listener with the bound position. Each
 * visibility and clickable flag is set in both branches, because the same views are recycled
 * across entries.
 */
package com.garrorel.app.common.adapters

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.BottomMenuItem
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class BottomMenuAdapterItem(
    val menuItem: BottomMenuItem,
    val listener: OnBottomMenuItemClickListener
) : AbstractFlexibleItem<BottomMenuAdapterItem.ViewHolder>() {

    class ViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter) {
    }

    /**
     * Two items are equal when their hash codes match, which here means when their menuItem hash
     * codes match.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return menuItem.hashCode()
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_bottom_menu
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    @SuppressLint("SetTextI18n")
    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        holder.itemView.apply {
            val image = findViewById<ImageView>(R.id.ivBottomMenuItem)

            // Only an Int icon resource is loaded; otherwise the ImageView keeps whatever drawable
            // it already has.
            if (menuItem.iconResource is Int) {
                image.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        menuItem.iconResource
                    )
                )
            }

            // Marks the icon selected for the active entry, which selector-based drawables can
            // render differently.
            image.isSelected = menuItem.isActive
            // The position is captured at bind time, so the listener receives the position this
            // item had when it was last bound.
            image.setOnClickListener {
                listener.onMenuItemClick(position)
            }
            // setOnClickListener above makes the icon clickable again, so the clickable flag has
            // to be set after it. With isClickable false, taps on an unavailable entry never reach
            // the listener.
            if (!menuItem.isAvailable) {
                findViewById<View>(R.id.availableView).apply {
                    visible()
                }
                findViewById<ImageView>(R.id.ivBottomMenuItem).apply {
                    isClickable = false
                }
            } else {
                findViewById<View>(R.id.availableView).apply {
                    gone()
                }
                findViewById<ImageView>(R.id.ivBottomMenuItem).apply {
                    isClickable = true
                }
            }

            // The badge shows only when the entry counts items and the count is nonzero: items = 3
            // shows "3", while items = 0 hides it.
            if (menuItem.isItemCount && menuItem.items != 0) {
                findViewById<TextView>(R.id.cartItemsCounter).apply {
                    text = "${menuItem.items}"
                    visible()
                }
            } else {
                findViewById<TextView>(R.id.cartItemsCounter).apply {
                    gone()
                }
            }

            // The notification dot follows isNotify on every bind.
            findViewById<View>(R.id.favoritesNotification).apply {
                if (menuItem.isNotify) {
                    visible()
                } else {
                    gone()
                }
            }
        }
    }

    /**
     * Receives the position of the tapped icon.
     */
    interface OnBottomMenuItemClickListener {
        fun onMenuItemClick(position: Int)
    }
}
