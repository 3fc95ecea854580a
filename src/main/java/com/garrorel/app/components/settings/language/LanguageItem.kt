/*
 * Shows one Language as a FlexibleAdapter row: a checkbox whose label and checked state come from
 * the language, with clicks sent to the listener passed in. Item identity follows the wrapped
 * language, so the adapter treats items with equal languages as the same row.
 */
package com.garrorel.app.components.settings.language

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.models.data.Language
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class LanguageItem(
    val language: Language,
    val click: View.OnClickListener
) : AbstractFlexibleItem<LanguageItem.ViewHolder>() {

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) = holder.itemView.run {
        // All three values are set on every bind, so a recycled row shows this item's name and
        // state and calls this item's listener, not the previous item's.
        findViewById<CheckBox>(R.id.checkboxLanguage).text = language.name
        findViewById<CheckBox>(R.id.checkboxLanguage).isChecked = language.isSelected
        findViewById<CheckBox>(R.id.checkboxLanguage).setOnClickListener(click)
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    /**
     * Items are equal when they wrap equal languages.
     */
    override fun equals(other: Any?): Boolean = other is LanguageItem && other.language == language

    /**
     * Agrees with equals, which compares only the language, so equal items produce equal hashes.
     */
    override fun hashCode(): Int {
        return language.hashCode()
    }

    override fun getLayoutRes(): Int = R.layout.item_language

    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) : FlexibleViewHolder(view, adapter)

}
