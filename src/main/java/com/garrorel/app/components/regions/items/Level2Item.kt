/*
 * Middle expandable row that shows a country with a Glide-loaded image and holds Level3Item
 * children. As in the continent row, `view` is set in bindViewHolder and cleared in
 * unbindViewHolder. Only while it is set can updateExpanded swap the arrow. The title's formatting
 * comes from whether the adapter reports this position as selected. The arrow colour comes from
 * the expansion state, green when expanded and white when collapsed.
 */
package com.garrorel.app.components.regions.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.extentions.setImageUrlWithGlide
import com.garrorel.app.utils.StringFormatter

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class Level2Item(val countryName: String, val imageUrl: String) :
    AbstractExpandableItem<Level2Item.Level2VH, Level3Item>() {

    var view: View? = null

    /**
     * Places this row one level below the continent rows, which do not override this method.
     */
    override fun getExpansionLevel(): Int {
        return 1
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_item_region_level2
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): Level2VH {
        return Level2VH(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: Level2VH, position: Int, payloads: MutableList<Any>?) {
        this.view = holder.itemView
        holder.cityImage.setImageUrlWithGlide(imageUrl)
        val items = StringFormatter(holder.itemView.context)
        // Selection is read by adapter position: a selected "Spain" row sends "[BB]Spain[BB]" to
        // the formatter, and an unselected one shows the name unchanged.
        holder.title.text = if (adapter.isSelected(position)) {
            items.formatString(String.format("[BB]%s[BB]", countryName))
        } else
            countryName
        // Runs after the title is set so that each rebind also refreshes the arrow.
        updateExpanded()
    }

    override fun unbindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?, holder: Level2VH?, position: Int) {
        super.unbindViewHolder(adapter, holder, position)
        this.view = null
    }

    inner class Level2VH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>?) : ExpandableViewHolder(view, adapter) {
        val title = view.findViewById<TextView>(R.id.item_title)
        val cityImage = view.findViewById<ImageView>(R.id.city_image)
    }

    /**
     * Changes only the end drawable and leaves the title text alone, unlike the continent row.
     */
    fun updateExpanded() {
        val drawable = if (this.isExpanded())
            R.drawable.ic_triangle_down__green
        else
            R.drawable.ic_triangle_down__white

        view?.let {
            val titleTextView = it.findViewById<TextView>(R.id.item_title)
            titleTextView?.let {
                it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0)
            }
        }
    }
}
