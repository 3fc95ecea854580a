/*
 * Renders one row of a product or order detail list as one of several layouts, picked by which
 * constructor data is set. Each bind first hides every sub-view, then shows only the views of the
 * first case that matches. The cases are an order member with a nested product list, preformatted
 * text, a downloads list, HTML in a web view, or plain text with an optional label grid. The item
 * also listens for clicks on its nested order-products adapter and turns a product tap into a
 * ProductSelected event. The web view from the latest bind is kept so that stopVideo can blank it.
 */
package com.garrorel.app.components.catalog.items.products

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.CatalogProductScreen
import com.garrorel.app.components.orders.detail.DetailMemberProductItem
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.copyToClipboard
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setFormattedString
import com.garrorel.app.extentions.toggleZeroDecimalToString
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.orders.OrderMember

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

import im.delight.android.webview.AdvancedWebView

import kotlinx.android.synthetic.main.list_characteristic_sub_item_product.view.*

data class CharacteristicSubItem(
    val text: String = "",
    val formattedText: SpannableStringBuilder? = null,
    val orderMember: OrderMember? = null,
    var labelAdaptor: CatalogProductScreen.LabelAdapter? = null,
    var materialsAdapter: CatalogProductScreen.DownloadsAdapter? = null,
    var certificatesAdapter: CatalogProductScreen.DownloadsAdapter? = null

) : AbstractFlexibleItem<CharacteristicSubItem.CharacteristicSubItemVH>(),
    FlexibleAdapter.OnItemClickListener, AdvancedWebView.Listener {
    // Built lazily, once per item instance, with this item passed as its listener, so taps on
    // nested product rows reach onItemClick. The same adapter is reused across rebinds of this
    // item.
    private val itemOrderMemberProductsAdapter: FlexibleAdapter<DetailMemberProductItem> by lazy {
        FlexibleAdapter<DetailMemberProductItem>(listOf(), this)
    }
    // Lazily created with handleEvents as its handler. Here it is only used to dispatch
    // ProductSelected, since handleEvents does nothing.
    private val eventManager: EventManager by lazy {
        EventManager(::handleEvents)
    }
    inner class CharacteristicSubItemVH(val view: View, adapter: FlexibleAdapter<*>) :
        FlexibleViewHolder(view, adapter) {

        /**
         * Caches the text view, though the binding code reaches textBody through the item view
         * instead.
         */
        val body: TextView = view.textBody
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_characteristic_sub_item_product
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): CharacteristicSubItemVH {
        return CharacteristicSubItemVH(view, adapter)
    }

    // Holds only the web view found in the most recent bindViewHolder call, overwritten on each
    // bind.
    private var advancedWebView: AdvancedWebView? = null
    var view: View? = null


    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: CharacteristicSubItemVH,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        with(holder.itemView) {
            advancedWebView = this.findViewById(R.id.webView)
            // A recycled holder may still show views from another item's layout, so everything is
            // hidden first and each branch below reveals only its own views.
            updateVisibility(this)
            this.isClickable = false
            // Branches are tried in order and the first match wins. For example, an item with both
            // orderMember and formattedText shows only the order view.
            when {
                orderMember != null -> {
                    // Clearing before re-adding keeps a rebind from listing the member's products
                    // twice.
                    itemOrderMemberProductsAdapter.clear()
                    orderMember.items.forEach {
                        // This writes into the shared OrderMember items themselves. A null member
                        // currency becomes an empty string on each product.
                        it.currency = orderMember.currency ?: ""
                        itemOrderMemberProductsAdapter.addItem(DetailMemberProductItem(it))
                    }
                    this.textBody.gone()
                    this.orderConsistView.visible()
                    orderConsistView.itemOrderMemberId.text =
                        orderConsistView.context.getString(
                            R.string.detail_order_part_member_id,
                            orderMember.memberId
                        )
                    orderConsistView.itemOrderMemberName.text = orderMember.name
                    // Fills the info template with the product count, the sum, and the two bonus
                    // values joined by a slash as "P/T".
                    orderConsistView.itemOrderMemberInfo.text =
                        this.orderConsistView.context.setFormattedString(
                            this.orderConsistView.context.getString(
                                R.string.detail_order_part_info,
                                orderMember.productsCount.toString(),
                                orderMember.sum.toggleZeroDecimalToString(),
                                "${orderMember.bonusP.toggleZeroDecimalToString()}/${orderMember.bonusT.toggleZeroDecimalToString()}"
                            )
                        )
                    // A fresh LinearLayoutManager is attached on every bind, together with the
                    // reused nested adapter.
                    with(orderConsistView.itemOrderRecycler) {
                        layoutManager = LinearLayoutManager(this.context)
                        this.adapter = itemOrderMemberProductsAdapter
                    }
                }
                formattedText != null -> {
                    this.textBody.visible()
                    this.textBody.text = formattedText
                    this.divider.gone()
                    this.orderConsistView.gone()
                }
                // Materials take priority over certificates. In both cases only the downloads
                // recycler is shown, and textBody stays hidden from updateVisibility.
                materialsAdapter != null -> {
                    downloadsRecycler.adapter = materialsAdapter
                    downloadsRecycler.visible()
                }
                certificatesAdapter != null -> {
                    downloadsRecycler.adapter = certificatesAdapter
                    downloadsRecycler.visible()
                }
                // The prefix checks ignore case, so "<TABLE" also routes the text to the web view
                // instead of textBody.
                text.startsWith("<table", true) ||
                        text.startsWith("<style", true) ||
                        text.startsWith("<br />", true) -> {
                    this.textBody.gone()
                    this.webView.visible()
                    // Mixed content and JavaScript are enabled before any HTML is loaded. Link
                    // taps go to MyWebViewClient, which opens them outside the web view.
                    this.webView.setMixedContentAllowed(true)
                    this.webView.settings.javaScriptEnabled = true
                    this.webView.webViewClient = MyWebViewClient(this.webView.context)
                    // Only content starting with "<br />" gets a loading indicator and a fixed
                    // height. Table and style content loads unchanged.
                    if (text.startsWith("<br />", true)) {
                        this.webView.webChromeClient =
                            MyWebChromeClient(this.webView.context) {
                                this.progressView?.invisible()
                            }
                        this.progressView?.visible()
                        // The height is half the system screen width converted to dp. For example,
                        // 1080 px wide gives 540 px, and at density 3.0 that is 180, so
                        // height="100%" becomes height="180".
                        val halfScreenWidth = Resources.getSystem().displayMetrics.widthPixels / 2
                        val heightDp =
                            (halfScreenWidth.toFloat() / this.context.resources.displayMetrics.density).toInt()
                        val newData = text.replace("height=\"100%\"", "height=\"$heightDp\"")
                        this.webView.loadHtml(newData)
                    } else {
                        this.webView.loadHtml(text)
                    }
                    this.recyclerLabel.gone()
                }
                else -> {
                    this.textBody.visible()
                    // Tapping copies the body as the plain text already shown.
                    this.textBody.setOnClickListener {
                        (holder.itemView.context)?.apply {
                            copyToClipboard(
                                holder.itemView.textBody.text.toString(),
                                R.string.copy_any
                            )
                        }
                    }
                    this.webView.gone()
                    // fromHtml returns a plain String, so tags are stripped and no styling spans
                    // reach the text view. The copy action therefore copies this same plain text.
                    this.textBody.text = fromHtml(text)
                    // Labels are laid out in a two-column grid when a label adapter is supplied.
                    // Without one, the label list is hidden.
                    labelAdaptor?.let { adapterLabel ->
                        recyclerLabel?.let {
                            it.layoutManager = GridLayoutManager(context, 2)
                            it.setHasFixedSize(true)
                            it.adapter = adapterLabel
                            it.visible()
                        }
                    } ?: this.recyclerLabel.gone()
                }
            }
        }
    }

    private fun updateVisibility(itemView: View) {
        with(itemView) {
            this.recyclerLabel.gone()
            this.divider.gone()
            this.orderConsistView.gone()
            this.webView.gone()
            this.textBody.gone()
            this.downloadsRecycler.gone()
        }
    }

    // Calls hideProgressBar only when loading reports 100, so the indicator stays up while
    // progress is partial.
    class MyWebChromeClient(
        var context: Context,
        private val hideProgressBar: () -> Unit
    ) : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (newProgress == 100) {
                hideProgressBar()
            }
        }
    }

    class MyWebViewClient(var context: Context) : WebViewClient() {

        /**
         * Every link the page tries to open is handed to an ACTION_VIEW intent. Returning true
         * keeps the web view from loading it itself. If no activity can handle the URI, the
         * link is ignored.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).also {
                try {
                    context.startActivity(it)
                } catch (e: ActivityNotFoundException) {
                }
            }
            return true
        }
    }

    // Both branches convert the HTML to a Spanned and then call toString, keeping only the visible
    // text. Devices below API 24 use the older single-argument overload.
    private fun fromHtml(text: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_MODE_LEGACY)
                .toString()
        } else {
            // noinspection deprecation
            Html.fromHtml(text).toString()
        }
    }

    // The position indexes the nested order-products adapter, not the outer list. A tapped product
    // with no linked product shows a "not found" toast instead of navigating.
    override fun onItemClick(view: View?, position: Int): Boolean {
        if (view != null) {
            val orderPart =
                itemOrderMemberProductsAdapter.getItem(position) as? DetailMemberProductItem
            // Reaching this means the safe cast above succeeded. Any other item type is consumed
            // without action.
            if (orderPart is DetailMemberProductItem) {
                orderPart.orderMemberItem.product?.let {
                    CoralApp.instance.storage.codePassword.let { pass ->
                        CoralApp.instance.storage.openProductFromProfile = true
                        eventManager.dispatch(CatalogEvents.ProductSelected(it))
                    }
                } ?: Toast.makeText(
                    view.context,
                    view.context.getString(R.string.detail_order_product_not_fount),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Any tap with a non-null view counts as handled, even when nothing was found. Only a
            // null view returns false.
            return true
        }
        return false
    }

    // Detaching removes the nested adapter from the recycler, and onViewAttached restores it. The
    // adapter is therefore set on the view only while the row is attached.
    override fun onViewDetached(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: CharacteristicSubItemVH?,
        position: Int
    ) {
        holder?.let {
            it.itemView.itemOrderRecycler.adapter = null
        }
        super.onViewDetached(adapter, holder, position)
    }

    override fun onViewAttached(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: CharacteristicSubItemVH?,
        position: Int
    ) {
        super.onViewAttached(adapter, holder, position)
        // The adapter is restored only for order-member rows, the only case that uses this
        // recycler.
        if (orderMember != null) {
            holder?.itemView?.itemOrderRecycler?.adapter = itemOrderMemberProductsAdapter
        }
    }


    // The AdvancedWebView.Listener callbacks have empty bodies, so page, error and download events
    // cause no action here.
    override fun onPageStarted(url: String?, favicon: Bitmap?) {
    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
    }

    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
    }

    override fun onPageFinished(url: String?) {
    }

    override fun onExternalPageRequest(url: String?) {
    }

    // This blanks and hides the web view from the last bind. Earlier bound rows are not affected.
    fun stopVideo() {
        if (advancedWebView != null) {
            advancedWebView?.let {
                it.loadUrl("about:blank")
                it.gone()
            }
        }
    }

    // Events routed to eventManager end here with no effect.
    internal fun handleEvents(event: EventBus.Event) {
    }
}
