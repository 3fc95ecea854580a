/*
 * Shows one bonus level as a card in a FlexibleAdapter list, switching between a level view and a
 * description view according to the level's state. The adapter inflates item_bonus_level, builds
 * the holder through createViewHolder and then calls bindViewHolder. bindViewHolder reads
 * bonusLevel on every bind, so changing bonusLevel.state and rebinding flips the card between its
 * two forms.
 */
package com.garrorel.app.components.indexes.old

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class ItemBonusLevel(var bonusLevel: BonusLevel) :
    AbstractFlexibleItem<ItemBonusLevel.ViewHolder>() {

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder, position: Int, payloads: MutableList<Any>?
    ) {
        holder.itemView.apply {
            // The card width is three quarters of the screen width, so a 1080 px wide screen gives
            // 810 px; it is set again on every bind.
            findViewById<FrameLayout>(R.id.container).layoutParams.width =
                (resources.displayMetrics.widthPixels * 0.75).toInt()
            // The two states show disjoint sets of views, and each branch hides the views of the
            // other. Any other state leaves the views exactly as the previous bind set them.
            when (bonusLevel.state) {
                CurrentState.STATE_LEVEL -> {
                    findViewById<LinearLayout>(R.id.clickedState).gone()
                    findViewById<View>(R.id.view).visible()
                    findViewById<TextView>(R.id.level).visible()
                    findViewById<ImageView>(R.id.ivBonusPhoto).visible()
                    findViewById<TextView>(R.id.level).text = "Уровень ${bonusLevel.level}"
                }
                CurrentState.STATE_DESCRIPTION -> {
                    findViewById<LinearLayout>(R.id.clickedState).visible()
                    findViewById<View>(R.id.view).gone()
                    findViewById<ImageView>(R.id.ivBonusPhoto).gone()
                    findViewById<TextView>(R.id.level).gone()
                    findViewById<TextView>(R.id.descr).text = bonusLevel.text
                    findViewById<TextView>(R.id.points).text = bonusLevel.points.toString()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Items are equal when their level numbers match, regardless of state, text or points, so a
     * level still matches itself after its state changes.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is ItemBonusLevel) {
            other.bonusLevel.level == bonusLevel.level
        } else false
    }

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun getLayoutRes(): Int = R.layout.item_bonus_level

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter)

    companion object Payload
}
