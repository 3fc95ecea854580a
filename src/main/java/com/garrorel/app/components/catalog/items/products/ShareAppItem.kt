/*
 * Shows one app that a product can be shared to as an icon and name row, and sends the share when
 * the row is tapped. bindViewHolder fills the row from appItem and sets a click handler that calls
 * shareApp with appItem.packageName and then notifies the listener shared by all items. shareApp
 * builds a plain-text ACTION_SEND aimed at that one package, carrying the product name and link
 * from shareProductData.
 */
package com.garrorel.app.components.catalog.items.products

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.components.catalog.items.CategorySubItem
import com.garrorel.app.components.catalog.product.ShareAppItemData
import com.garrorel.app.components.catalog.product.ShareProductData
import com.garrorel.app.core.events.EventManager
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class ShareAppItem(
    var appItem: ShareAppItemData,
    var shareProductData: ShareProductData,
    var eventManager: EventManager
) : AbstractExpandableItem<ShareAppItem.ShareAppItemVH, CategorySubItem>() {

    companion object {
        /**
         * Kept in the companion, so one listener serves every ShareAppItem; setting it replaces
         * the previous one, and while it is null a click only shares.
         */
        var listener: OnClickListener? = null

        interface OnClickListener {
            fun clickListener()
        }
    }

    /**
     * Holds the last bound itemView; the click handler reads its context when the click happens,
     * not at bind time.
     */
    private var view: View? = null

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ShareAppItemVH {
        return ShareAppItemVH(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ShareAppItemVH?,
        position: Int,
        payloads: MutableList<Any>
    ) {
        this.view = holder?.itemView

        holder?.image?.setImageDrawable(appItem.image)

        holder?.text?.text = appItem.appName

        // The listener is notified after shareApp returns, which includes the case where no
        // activity was found, because shareApp catches that error itself.
        holder?.layout?.setOnClickListener {
            shareApp(view?.context!!, appItem.packageName)
            listener?.clickListener()
        }
    }

    fun shareApp(context: Context, appPackageName: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // Restricting the intent to one package means only that app can receive it, and no chooser
        // is shown.
        intent.setPackage(appPackageName)
        // Name and link are joined by a single space; for example, name "Chair" and link "L" give
        // "Chair L".
        intent.putExtra(Intent.EXTRA_TEXT, shareProductData.name + " " + shareProductData.link)

        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // When the target app can't be started, the exception message is shown as a short
            // toast, or an empty toast if the exception has no message.
            Toast.makeText(context, ex.localizedMessage?.toString() ?: "", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_item_share
    }

    inner class ShareAppItemVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        ExpandableViewHolder(view, adapter) {
        var layout: ConstraintLayout? = view.findViewById(R.id.layout)
        var image: ImageView? = view.findViewById(R.id.ivImage)
        var text: TextView? = view.findViewById(R.id.tvText)
    }
}
