/*
 * Top-level expandable row of a three-level FlexibleAdapter list that shows a continent and holds
 * Level2Item children. The `view` field is set in bindViewHolder and cleared in unbindViewHolder.
 * While it is set, updateExpanded can restyle the row. Binding sets the title, logs the row state
 * and then calls updateExpanded, so every bind reflects the current expansion.
 */
package com.garrorel.app.components.regions.items

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.utils.StringFormatter

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

import timber.log.Timber

data class Level1Item(val continent: String) : AbstractExpandableItem<Level1Item.Level1VH, Level2Item>() {

    /**
     * Null while the item is unbound, which makes updateExpanded do nothing.
     */
    var view: View? = null

    override fun getLayoutRes(): Int {
        return R.layout.list_item_region_level1
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): Level1VH {
        return Level1VH(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: Level1VH, position: Int, payloads: MutableList<Any>?) {
        this.view = holder.itemView
        holder.title.text = continent

        holder.itemView.apply {
            Timber.d("$continent $isSelected $isActivated ${isExpanded()}")
        }

        updateExpanded()
    }

    override fun unbindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?, holder: Level1VH?, position: Int) {
        super.unbindViewHolder(adapter, holder, position)
        this.view = null
    }

    inner class Level1VH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>?) : ExpandableViewHolder(view, adapter) {
        val title = view.findViewById<TextView>(R.id.item_title)
    }


    /**
     * Styling follows the expansion state, not the adapter's selection.
     */
    fun updateExpanded() {
        view?.let {
            val titleTextView = it.findViewById<TextView>(R.id.item_title)
            titleTextView?.let {
                val items = StringFormatter(titleTextView.context)
                if (this.isExpanded()) {
                    // Wraps the title's current text as plain characters, for example "Europe"
                    // becomes "[BB]Europe[BB]" before going to the formatter.
                    val wrapped = String.format("[BB]%s[BB]", titleTextView.text.toString())
                    it.text = items.formatString(wrapped)
                    it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_triangle_down__green, 0)
                } else {
                    // Keeps only the characters of the current text, so any styling from the
                    // expanded branch is dropped.
                    it.text = titleTextView.text.toString()
                    it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_triangle_down__black, 0)
                }
            }
        }
    }
}
