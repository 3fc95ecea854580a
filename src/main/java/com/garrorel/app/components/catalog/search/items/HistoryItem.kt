/*
 * Shows one stored search query as a row in a FlexibleAdapter list, using the history item layout.
 * The adapter asks for the layout, builds a holder that looks up the title view, then binds by
 * writing the query text into that view.
 */
package com.garrorel.app.components.catalog.search.items

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.catalog.items.CategorySubItem
import com.garrorel.app.components.catalog.search.history.SearchHistoryQuery

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class HistoryItem(var query: SearchHistoryQuery) : AbstractExpandableItem<HistoryItem.HistoryItemVH, CategorySubItem>() {

    /**
     * Set on each bind to the holder's row view; it stays null until the first bind and then holds
     * whichever row was bound last.
     */
    var view : View? = null

    override fun getLayoutRes(): Int {
        return R.layout.list_search_history_item_product
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): HistoryItemVH {
        return HistoryItemVH(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: HistoryItemVH?,
        position: Int,
        payloads: MutableList<Any>
    ) {
        view = holder?.itemView

        holder?.title?.text = query.query
    }

    inner class HistoryItemVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>) : ExpandableViewHolder(view, adapter) {
        var title = view.findViewById<TextView>(R.id.title)
    }
}
