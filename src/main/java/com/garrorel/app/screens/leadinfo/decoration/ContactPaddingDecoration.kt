/*
 * Adds a top gap of topMargin pixels above a non-e-mail contact row that directly follows an
 * e-mail contact row in the lead-info list. RecyclerView asks for offsets child by child. The
 * decoration looks up the row and the row above it in the FlexibleAdapter, and compares contact
 * types only when both are ItemLeadInfoContact.
 */
package com.garrorel.app.screens.leadinfo.decoration

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.screens.leadinfo.adapter.ItemLeadInfoContact

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

class ContactPaddingDecoration(val topMargin: Int) : RecyclerView.ItemDecoration() {

    // Separates the e-mail contacts from the contacts of other types that follow them
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val adapter = parent.adapter as FlexibleAdapter<IFlexible<*>>
        val itemPosition = parent.getChildAdapterPosition(view)
        val item = adapter.getItem(itemPosition)
        // Position 0 and NO_POSITION are excluded first, so the previous-item lookup never uses a
        // negative index.
        if (itemPosition != 0 && itemPosition != RecyclerView.NO_POSITION && item is ItemLeadInfoContact && adapter.getItem(itemPosition - 1) is ItemLeadInfoContact) {
            val itemAbove = adapter.getItem(itemPosition - 1) as ItemLeadInfoContact
            // Example: e-mail then phone gets the gap, while e-mail then e-mail or phone then
            // phone keeps zero.
            if (itemAbove.contactEntry.type == ContactType.EMAIL && item.contactEntry.type != ContactType.EMAIL) {
                outRect.top =topMargin
            }
        }
    }

}
