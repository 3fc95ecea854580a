/*
 * Shows one HeadsData entry as a list row in a FlexibleAdapter and passes presses on its copy
 * button to the listener the caller supplies. The adapter builds the row from getLayoutRes and
 * createViewHolder, then fills it in bindViewHolder; equals and hashCode both come from headsData.
 */
package com.garrorel.app.components.settings

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.models.data.HeadsData

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

import kotlinx.android.synthetic.main.item_assistant.view.*

class AssistantItem(val headsData: HeadsData, val click: View.OnClickListener) :
    AbstractFlexibleItem<AssistantItem.ViewHolder>() {

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: List<Any?>?
    ) {
        with(holder.itemView) {
            // The name is shown surname first: LAST_NAME "Smith" and NAME "Ann" give "Smith Ann".
            assistantName.text = "${headsData.LAST_NAME} ${headsData.NAME}"
            assistantNumber.text = headsData.MEMBER_ID
            // The listener is set again on every bind because the adapter reuses row views for
            // other items.
            btnAssistantCopy.setOnClickListener(click)
        }
    }

    // This compares hash codes, which come from headsData, so two items with equal data count as
    // equal.
    override fun equals(other: Any?): Boolean =
        other != null && other.hashCode() == hashCode()

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ) = ViewHolder(view, adapter)

    override fun hashCode(): Int = headsData.hashCode()


    override fun getLayoutRes(): Int = R.layout.item_assistant

    class ViewHolder(view: View?, adapter: FlexibleAdapter<*>?) : FlexibleViewHolder(view, adapter)
}
