/*
 * Binds one short order to a row of the order list and supplies the matching expandable view
 * holder. The adapter creates the holder from the item_order layout, then calls bindViewHolder on
 * every (re)bind. Binding fills every field and sets the visibility of each status-dependent view
 * in all branches, so a recycled row never keeps state from the order it showed before. Item
 * equality and hash both come from the wrapped order.
 */
package com.garrorel.app.components.orders.list

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setOrderCreateDate
import com.garrorel.app.extentions.setOrderStatus
import com.garrorel.app.extentions.toggleVisibilityWithGone
import com.garrorel.app.extentions.toggleZeroDecimalToString
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.orders.OrderShort
import com.garrorel.app.models.enums.OrderStatus
import com.garrorel.app.utils.StringFormatter
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder
import java.util.Locale

class OrderItem(val order: OrderShort) : AbstractExpandableItem<OrderItem.ViewHolder, OrderItem>() {

	override fun getLayoutRes() = R.layout.item_order

	override fun createViewHolder(
		view: View,
		adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
	) = ViewHolder(view, adapter)

	/**
	 * Two items wrapping equal orders compare equal, and hashCode below agrees with this so hashed
	 * lookups stay consistent.
	 */
	override fun equals(other: Any?) = other is OrderItem && other.order == order

	override fun hashCode() = order.hashCode()

	override fun bindViewHolder(
		adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
		holder: ViewHolder,
		position: Int,
		payloads: MutableList<Any>?
	) {
		holder.itemView.findViewById<TextView>(R.id.tvOrderNumber).text = holder.itemView.resources.getString(
			R.string.order_number, order.orderId
		)
		holder.itemView.findViewById<TextView>(R.id.tvOrderStatus).setOrderStatus(order.status)

		// Each branch sets all three of the bonus container, the canceled overlay and the bonus
		// label, because a reused holder would otherwise keep them. A canceled order hides the
		// bonus block and label (invisible, so the row keeps its height) and shows the overlay. A
		// delivered order shows the bonus count with the "charged" label. Any other status shows
		// the count without the label.
		when(order.status){
			OrderStatus.CANCELED.statusName ->{
				holder.itemView.findViewById<ConstraintLayout>(R.id.orderBonusCountContainer).invisible()
				holder.itemView.findViewById<View>(R.id.orderCanceledBg).visible()
				holder.itemView.findViewById<TextView>(R.id.tvOrderBonusStatus).invisible()
			}
			OrderStatus.DELIVERED.statusName ->{
				holder.itemView.findViewById<TextView>(R.id.tvOrderBonusStatus).apply {
					text = holder.itemView.resources.getString(R.string.order_has_charged)
					visible()
				}
				holder.itemView.findViewById<ConstraintLayout>(R.id.orderBonusCountContainer).visible()
				holder.itemView.findViewById<View>(R.id.orderCanceledBg).gone()
			}
			else -> {
				holder.itemView.findViewById<ConstraintLayout>(R.id.orderBonusCountContainer).visible()
				holder.itemView.findViewById<TextView>(R.id.tvOrderBonusStatus).invisible()
				holder.itemView.findViewById<View>(R.id.orderCanceledBg).gone()
			}
		}

		holder.itemView.findViewById<TextView>(R.id.tvOrderCreateDate).setOrderCreateDate(order.createDate)

		// The price and currency are joined as "<price> <currency>" and put into the order_sum
		// resource before StringFormatter processes the whole string.
		holder.itemView.findViewById<TextView>(R.id.tvOrderSum).text = StringFormatter(holder.itemView.context).formatString(
			holder.itemView.resources.getString(R.string.order_sum, "${order.fullPriceFormatted} ${order.currency}"), true
		)

		// Only an exact "ONLINE" value shows the type label. Inside this branch createType equals
		// that literal, so the !! cannot throw and the label shows it lowercased. Any other value,
		// including null, hides the label but keeps its space.
		if (order.createType == "ONLINE") {
			holder.itemView.findViewById<TextView>(R.id.tvOrderType).text =
				holder.itemView.resources.getString(
					R.string.order_type,
					order.createType!!.toLowerCase(Locale.getDefault())
				)
			holder.itemView.findViewById<TextView>(R.id.tvOrderType).visible()
		} else {
			holder.itemView.findViewById<TextView>(R.id.tvOrderType).invisible()
		}

		holder.itemView.findViewById<TextView>(R.id.tvOrderProductsCount).text =
			order.productsCount.toString()
		// The plural form follows the count: for example, 1 and 5 can give different word forms.
		holder.itemView.findViewById<TextView>(R.id.tvOrderProductsText).text =
			holder.itemView.resources.getQuantityString(R.plurals.products, order.productsCount)
		holder.itemView.findViewById<TextView>(R.id.tvOrderTransfersCount).text =
			order.productsTCount.toString()
		holder.itemView.findViewById<TextView>(R.id.tvOrderTransfersText).text =
			holder.itemView.resources.getQuantityString(R.plurals.transfers, order.productsTCount)
		// With zero transfers, the whole transfers block is removed from the layout rather than
		// showing "0".
		holder.itemView.findViewById<ConstraintLayout>(R.id.orderTransfersCount)
			.toggleVisibilityWithGone(order.productsTCount != 0)
		holder.itemView.findViewById<TextView>(R.id.tvOrderBonusCount).text =
			order.bonus.toggleZeroDecimalToString()
	}

	class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) : ExpandableViewHolder(view, adapter, true)
}
