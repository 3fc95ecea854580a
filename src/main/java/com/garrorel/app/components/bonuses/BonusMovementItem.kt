/*
 * Renders one bonus movement as a row in a FlexibleAdapter list. Binding fills in the amount, the
 * info text and a formatted date from the Bonus. It then picks the arrow, the text colour and the
 * icon by whether the entry counts as income or spending. Equality and hash code follow the
 * wrapped Bonus, so items compare by their data.
 */
package com.garrorel.app.components.bonuses

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.models.data.bonuses.Bonus

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

class BonusMovementItem(
    val bonus: Bonus
) : AbstractExpandableItem<BonusMovementItem.ViewHolder, BonusMovementItem>() {

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        with(holder.itemView) {

            findViewById<TextView>(R.id.bonusValue).text = setBonusValue()
            findViewById<TextView>(R.id.bonusInfo).text = bonus.info
            // The date string resource is filled with day, month and year, in that order.
            findViewById<TextView>(R.id.bonusDate).text = resources.getString(
                R.string.bonuses_movement_date,
                bonus.date.day,
                bonus.date.month,
                bonus.date.year
            )

            // A non-null sumSpent without a sumIncome styles the row as spending, with a down arrow
            // and red. Otherwise it is styled as income.
            if (bonus.sumIncome == null && bonus.sumSpent != null) {
                findViewById<ImageView>(R.id.bonusArrow)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_arrow_down_bonuses
                        )
                    )
                findViewById<TextView>(R.id.bonusValue).setTextColor(
                    ContextCompat.getColor(context, R.color.leadInfoStateBg)
                )
                findViewById<ImageView>(R.id.bonusIcon).apply {
                    setBackgroundResource(R.drawable.circle_bonus_negative)
                    setImageResource(R.drawable.ic_bonus_red)
                }
            } else {
                // This branch is also reached when both sums are null, so such rows get income
                // styling with empty amount text.
                findViewById<ImageView>(R.id.bonusArrow)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_arrow_up_bonuses
                        )
                    )
                findViewById<TextView>(R.id.bonusValue).setTextColor(
                    ContextCompat.getColor(context, R.color.colorPrimaryGreen2)
                )
                findViewById<ImageView>(R.id.bonusIcon).apply {
                    setBackgroundResource(R.drawable.circle_bonus_positive)
                    setImageResource(R.drawable.ic_bonus_green)
                }

            }
        }
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?) =
        ViewHolder(view, adapter)

    /**
     * The row layout must contain every view id looked up in bindViewHolder, or findViewById
     * returns null and binding fails.
     */
    override fun getLayoutRes(): Int = R.layout.item_bonuses_movement

    /**
     * Keep equals and hashCode in step: both rely on bonus, so changing only one of them breaks
     * hashed lookups.
     */
    override fun equals(other: Any?): Boolean = other is BonusMovementItem && other.bonus == bonus

    override fun hashCode(): Int = bonus.hashCode()

    /**
     * Builds the amount text. sumIncome wins when both sums are set, otherwise sumSpent is used,
     * and either is followed by a space and the currency. With neither sum set the text is empty.
     * For example, sumIncome "50" with currency "EUR" gives "50 EUR".
     */
    private fun setBonusValue(): String {
        return when {
            bonus.sumIncome != null -> {
                bonus.sumIncome + " " + bonus.currency
            }
            bonus.sumSpent != null -> {
                bonus.sumSpent + " " + bonus.currency
            }
            else -> ""
        }
    }

    /**
     * Passes true as the library's third constructor flag and adds nothing else.
     */
    class ViewHolder(
        view: View,
        adapter: FlexibleAdapter<out IFlexible<*>>?
    ) : ExpandableViewHolder(
        view,
        adapter,
        true
    )
}
