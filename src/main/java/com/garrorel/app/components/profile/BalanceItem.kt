/*
 * Renders one balance card in a FlexibleAdapter list and sizes it by how many items the adapter
 * holds. bindViewHolder first picks the width and margins from the adapter's item count and the
 * card's position. It then picks the card's look from the wrapped Balance: a transferBonus with
 * text gives the transfer style and shows the bonus, and any other value gives the current style
 * with amount and currency.
 */
package com.garrorel.app.components.profile

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.common.Metrics
import com.garrorel.app.components.profile.entity.Balance
import com.garrorel.app.extentions.convertDpToPx
import com.garrorel.app.extentions.setMargins
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import kotlinx.android.synthetic.main.item_balance.view.*

class BalanceItem(
    private val balance: Balance
) : AbstractFlexibleItem<BalanceItem.ViewHolder>() {

    lateinit var click: View.OnClickListener

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) = holder.itemView.run {
        val layoutMargin = 0
        // Two balances share the screen width, a single one spans it
        if (adapter?.itemCount == 2) {
            // Half the screen width less 20dp in pixels. For example, a 1080px screen where 20dp
            // is 60px gives 540 - 60 = 480px per card.
            val itemWidth = (resources.displayMetrics.widthPixels / 2) - context.convertDpToPx(20F)
            profileItemBalance.layoutParams.width = itemWidth

            // Position 1 is the right-hand card and gets a 4dp gap on its left. Position 0 mirrors
            // this with 4dp on its right, so the two cards sit 8dp apart. Both get 6dp above and
            // 16dp below.
            if (position == 1) {
                profileItemBalance.setMargins(Metrics.dpToPx(4), Metrics.dpToPx(6), layoutMargin, Metrics.dpToPx(16))
            } else {
                profileItemBalance.setMargins(layoutMargin, Metrics.dpToPx(6), Metrics.dpToPx(4), Metrics.dpToPx(16))
            }
        } else if (adapter?.itemCount == 1) {
            // A single card spans the screen width less 32dp. Its margins go on balanceLayout
            // rather than on the outer card, with no side margins.
            val itemWidth = resources.displayMetrics.widthPixels - context.convertDpToPx(32F)
            profileItemBalance.layoutParams.width = itemWidth
            balanceLayout.setMargins(layoutMargin, Metrics.dpToPx(6), layoutMargin, Metrics.dpToPx(16))
        } else {
            // Any other count, such as zero or three or more, or a null adapter, leaves the width
            // as the layout defines it. Only 4dp side margins are applied here.
            balanceLayout.setMargins(Metrics.dpToPx(4), Metrics.dpToPx(6), Metrics.dpToPx(4), Metrics.dpToPx(16))
        }

        // Null, empty and whitespace-only bonuses all count as absent and give the current-balance
        // style.
        if (balance.transferBonus.isNullOrBlank()) {
            balanceLayout.background = context.getDrawable(R.drawable.current_balance_corner)
            balanceTitle.text = context.getString(R.string.balance_current)
            balanceValue.text = "${balance.amount} ${balance.currency}"
            balanceIconLayout.background = context.getDrawable(R.drawable.circle_current_bonus)
        } else {
            balanceLayout.background = context.getDrawable(R.drawable.transfer_balance_corner)
            balanceTitle.text = context.getString(R.string.balance_transfer)
            balanceValue.text = "${balance.transferBonus}"
            balanceIconLayout.background = context.getDrawable(R.drawable.circle_transfer_bonus)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_balance
    }

    // Items are considered equal when they wrap equal balances
    override fun equals(other: Any?): Boolean = other is BalanceItem && other.balance == balance

    // Equality and the hash are delegated entirely to Balance.
    override fun hashCode(): Int = balance.hashCode()

    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        FlexibleViewHolder(view, adapter)
}
