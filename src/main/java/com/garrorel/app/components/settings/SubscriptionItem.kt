/*
 * Wraps one Subscription as a FlexibleAdapter row, drawn through a SwitchView that shows its name
 * and subscribed state. The owner must assign click before the item is bound, because binding
 * reads that lateinit listener. startLoad and stopLoad start as no-ops; after binding they drive
 * the loading indicator of the view that was last bound.
 */
package com.garrorel.app.components.settings

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.models.data.Subscription
import com.garrorel.app.views.SwitchView
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class SubscriptionItem(private val subscription: Subscription) : AbstractFlexibleItem<SubscriptionItem.ViewHolder>() {
    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) : FlexibleViewHolder(view, adapter)
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException, which happens on
     * the first bind if the owner never set it.
     */
    lateinit var click: View.OnClickListener
    var startLoad: () -> Unit = {}
    var stopLoad: () -> Unit = {}

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        with(holder.itemView) {
            // Each call looks the switch up again by id, and the same view gets the title, the
            // checked state and the click listener.
            findViewById<SwitchView>(R.id.switchView).setTitle(subscription.name)
            findViewById<SwitchView>(R.id.switchView).setItemChecked(subscription.isSubscribed)
            findViewById<SwitchView>(R.id.switchView).setOnClickSwitch(click)
            // Loading indicators are bound to the currently shown view
            startLoad = { findViewById<SwitchView>(R.id.switchView).startLoad() }
            stopLoad = { findViewById<SwitchView>(R.id.switchView).stopLoad() }
        }
    }

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder = ViewHolder(view, adapter)

    // Items are considered equal when they wrap equal subscriptions
    override fun equals(other: Any?): Boolean = other is SubscriptionItem && other.subscription == subscription

    /**
     * Both equals and hashCode follow the wrapped subscription, so items built for
     * equal subscriptions compare as equal.
     */
    override fun hashCode(): Int = subscription.hashCode()

    /**
     * The inflated layout must contain a SwitchView with id switchView, since bindViewHolder calls
     * methods on it directly.
     */
    override fun getLayoutRes(): Int = R.layout.item_subscription
}
