/*
 * Renders one Index as a grid cell with a title, a description, a type-colored bar and the value.
 * The description is built from the type's title and a pluralized day word. When minIndexList has
 * an entry of the same type, the first such entry's value follows the value in a muted color.
 * Equality and hashing both go through the wrapped index.
 */
package com.garrorel.app.common.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.extentions.spannable
import com.garrorel.app.models.data.Index
import com.garrorel.app.models.enums.IndexType
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class IndexAdapterItem constructor(val index: Index, val minIndexList: List<Index>) :
    AbstractFlexibleItem<IndexAdapterItem.ViewHolder>() {

    class ViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter)

    /**
     * Parsed once per item instead of on every bind.
     */
    private val alphaColor = Color.parseColor("#ADBFBF")

    override fun equals(other: Any?): Boolean {
        return other != null && other.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return index.hashCode()
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_profile_index
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    @SuppressLint("SetTextI18n")
    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        holder.itemView.apply {

            // CANDIDATE entries show their own value as the title. Other types show the type's
            // short title, and the text is null when the type is null.
            findViewById<TextView>(R.id.tvTitle).text = when (index.type) {
                IndexType.CANDIDATE -> {
                    index.value
                }
                else -> {
                    index.type?.shortTitle
                }
            }

            // The plural form is chosen from the value parsed as Float and truncated to Int, so
            // "12.7" selects the form for 12. A value that does not parse throws
            // NumberFormatException.
            val quantityString = resources.getQuantityString(
                R.plurals.days,
                index.value.toFloat().toInt()
            )
            // The lowercased type title serves as a format string with the plural word as its
            // argument. With a null type, the description is null.
            findViewById<TextView>(R.id.tvDescription).text =
                index.type?.title?.toLowerCase()?.format(quantityString)

            // Four types have their own bar color, and every other type, null included, gets the
            // fallback color.
            findViewById<View>(R.id.bar).setBackgroundColor(
                Color.parseColor(
                    when (index.type) {
                        IndexType.NET_VOLUME -> {
                            "#FED76D"
                        }
                        IndexType.CUMULATIVE_NET_VOLUME -> {
                            "#957CC9"
                        }
                        IndexType.BALANCED_SOP -> {
                            "#69B4FD"
                        }
                        IndexType.GROUP_VOLUME -> {
                            "#90BF63"
                        }
                        else -> {
                            "#FE4F4E"
                        }
                    }
                )
            )

            // Value, followed by the minimum of the same type in a muted color
            findViewById<TextView>(R.id.tvValue).text = spannable {
                +index.value
                // Only the first entry of the matching type is used. A null type matches another
                // null type.
                val minIndex = minIndexList.firstOrNull { it.type == index.type }
                if (minIndex != null) {
                    color(alphaColor) {
                        +" — ${minIndex.value}"
                    }
                }
            }.toCharSequence()

        }
    }
}
