/*
 * Shows one order's details from the `order` property, which must be set before the view is
 * created because every label and list row is filled from it once in onViewCreated. A
 * FlexibleAdapter shows two expandable groups, delivery parameters and ordered products, and a
 * status-driven block decides which of the pay, repeat and cancel buttons are shown. Paying and
 * repeating open an in-screen WebView through reload(), and the WebViewClient there re-issues
 * every navigation with headers. Cancellation and the nested product screen go through the event
 * bus: onViewCreated registers the event types, and handleEvents updates the view when they
 * arrive.
 */
package com.garrorel.app.components.orders.detail

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.catalog.items.products.CharacteristicItem
import com.garrorel.app.components.catalog.items.products.CharacteristicSubItem
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.notifications.NotificationInfoScreen
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.clearCookies
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.isVisible
import com.garrorel.app.extentions.setFormattedString
import com.garrorel.app.extentions.setOrderCreateDate
import com.garrorel.app.extentions.setOrderStatus
import com.garrorel.app.extentions.toggleVisibilityWithGone
import com.garrorel.app.extentions.toggleZeroDecimalToString
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.orders.OrderFull
import com.garrorel.app.models.enums.OrderStatus
import com.garrorel.app.utils.AppStorage

import eu.davidea.flexibleadapter.FlexibleAdapter

import kotlinx.android.synthetic.main.screen_order_detail.view.*

import java.net.URLEncoder
import java.util.Locale

class DetailOrderScreen : BaseScreen(), FlexibleAdapter.OnItemClickListener {

    /**
     * The order being shown. It is read once when the view is built, and later only its status is
     * changed, by handleEvents after a cancellation.
     */
    var order: OrderFull = OrderFull()

    /**
     * Created once per fragment and kept across view recreations, with this screen as the click
     * listener, so onDestroyView detaches it from the RecyclerView.
     */
    private val infoAdapter = FlexibleAdapter<CharacteristicItem>(listOf(), this)
    /**
     * Holds the top-level groups. It is cleared before each rebuild so a recreated view does not
     * show the groups twice.
     */
    private val infoItems: MutableList<CharacteristicItem> = mutableListOf()

    /**
     * Built from the "Base" shared preferences on first access. Kotlin's lazy computes the value
     * once, including a null from a fragment with no context, and then reuses it.
     */
    val storage: AppStorage? by lazy {
        context?.getSharedPreferences("Base", Context.MODE_PRIVATE)
            ?.let { AppStorage(it) }
    }

    /**
     * Only inflates the layout; all binding happens in onViewCreated, where the view already
     * exists for requireView().
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.screen_order_detail, container, false)
    }

    /**
     * Replaces whatever sits in the child product container, so only one nested product screen is
     * kept at a time. handleEvents makes the container visible first.
     */
    private fun openCatalogProductScreen(screen: Fragment) {
        safe {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragmentProductContainer, screen)
                ?.commit()
        }
    }

    /**
     * Removes the fragment currently in the product container, if any; with an empty container
     * nothing is committed.
     */
    private fun closeCatalogProductScreen() {
        val currentFragment =
            childFragmentManager.findFragmentById(R.id.fragmentProductContainer)
        safe {
            currentFragment?.let {
                childFragmentManager.beginTransaction().remove(it).commit()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each of these event types reaches handleEvents; an event type not registered here would
        // never be delivered to this screen.
        eventManager.listen(OrdersEvents.CloseOrderDetailScreen::class.java)
        eventManager.listen(OrdersEvents.OrderCanceled::class.java)
        eventManager.listen(OrdersEvents.OrderCancelError::class.java)
        eventManager.listen(OrdersEvents.OpenOrderScreen::class.java)
        eventManager.listen(OrdersEvents.CloseOrderScreen::class.java)

        // The toolbar color depends on the stored back-office flag. If storage is null, the
        // toolbar keeps its layout background.
        storage?.let {
            if (it.isInBackOffice)
                requireView().ordersToolbar.setBackgroundResource(NotificationInfoScreen.TOOLBAR_COLOR_BACK_OFFICE)
            else
                requireView().ordersToolbar.setBackgroundResource(NotificationInfoScreen.TOOLBAR_COLOR_SHOP)
        }

        setClosable(true)

        // параметры доставки
        val deliveryParamsTitle = CharacteristicItem(
            R.string.detail_order_pay_delivery_title,
            true,
            true
        )
        deliveryParamsTitle.isExpanded = true

        // Each delivery line puts an empty string into the resource template when the order field
        // is null, so the row still shows its label.
        val addressSubItem = CharacteristicSubItem(
            formattedText = context?.setFormattedString(
                resources.getString(
                    R.string.detail_order_delivery_address,
                    order.address ?: ""
                )
            )
        )

        val deliveryTypeSubItem = CharacteristicSubItem(
            formattedText = context?.setFormattedString(
                resources.getString(
                    R.string.detail_order_delivery_type,
                    order.delivery
                        ?: ""
                )
            )
        )

        val receiverSubItem = CharacteristicSubItem(
            formattedText = context?.setFormattedString(
                resources.getString(
                    R.string.detail_order_receiver,
                    order.memberName ?: ""
                )
            )
        )

        deliveryParamsTitle.apply {
            addSubItem(addressSubItem)
            addSubItem(deliveryTypeSubItem)
            addSubItem(receiverSubItem)
        }

        val productsTitle = CharacteristicItem(R.string.detail_order_list, true, true)
        productsTitle.isExpanded = true

        // The order's currency is copied onto each basket member before it is wrapped, because
        // each product row is built from the member alone.
        order.basket.forEach {
            it.currency = order.currency ?: ""
            productsTitle.addSubItem(CharacteristicSubItem(orderMember = it))
        }

        infoItems.clear()
        infoItems.add(deliveryParamsTitle)
        infoItems.add(productsTitle)
        // The adapter is cleared and given the fresh list so it shows exactly the two groups built
        // above.
        infoAdapter.clear()
        infoAdapter.updateDataSet(infoItems)
        requireView().orderDescriptionRecycler.run {
            layoutManager = LinearLayoutManager(context)
            adapter = infoAdapter
        }

        // клики по кнопкам
        requireView().back.setOnClickListener { backButtonClick() }
        requireView().tvDetailOrderNumber.text =
            resources.getString(R.string.order_detail_number, order.orderId)
        updateScreenWithOrderStatus()
        requireView().tvDetailOrderCreateDate.setOrderCreateDate(order.createDate ?: "")
        requireView().tvDetailOrderSum.text = requireContext().setFormattedString(
            resources.getString(R.string.order_sum, "${order.fullPriceFormatted} ${order.currency ?: ""}")
        )
            // The type label is shown only for "ONLINE" orders, in lowercase using the device
            // locale. For any other value, including null, the view is gone.
            if (order.createType == "ONLINE") {
                requireView().tvDetailOrderType.text =
                    resources.getString(
                        R.string.order_type,
                        "${order.createType ?: ""}".toLowerCase(Locale.getDefault())
                    )
            } else {
                requireView().tvDetailOrderType.gone()
            }
            requireView().tvOrderProductsCount.text = order.productsCount.toString()
        // getQuantityString picks the plural form from the count, so counts like 1 and 5 can get
        // different word forms depending on the locale's plural rules.
        requireView().tvOrderProductsText.text =
            resources.getQuantityString(
                R.plurals.products,
                order.productsCount
            )

        requireView().tvOrderTransfersCount.text = order.productsTCount.toString()
        requireView().tvOrderTransfersText.text =
            resources.getQuantityString(R.plurals.transfers, order.productsTCount)

        // The transfers row is removed from the layout entirely when the order has no transfers.
        requireView().orderTransfersCount toggleVisibilityWithGone (order.productsTCount != 0)

        requireView().tvOrderBonusCount.text = order.bonus.toggleZeroDecimalToString()

        // Pay and repeat both set up the WebView and show the progress indicator before loading.
        // The indicator is hidden again in onPageFinished.
        requireView().btnPayOrder.setOnClickListener {
            YandexMetrics.ordersCardPay(CoralApp.instance.storage.deviceImei)
            configureWebView()
            requireView().progress_indicator.visible()
            reload(order.linkPay ?: "")
        }

        requireView().btnRepeat.setOnClickListener {
            YandexMetrics.ordersCardRepeat(CoralApp.instance.storage.deviceImei)
            showCartWebView()
        }

        // The cancel request, its metric and the non-blocking progress bar are all dispatched from
        // the alert's negativeAction. The server's answer comes back as OrderCanceled or
        // OrderCancelError, and both stop that progress bar in handleEvents.
        requireView().btnCancel.setOnClickListener {
            eventManager.dispatch(
                CoreEvents.ShowAlert(
                    getString(R.string.detail_order_cancel_alert_title),
                    getString(R.string.detail_order_cancel_alert_text),
                    getString(R.string.detail_order_cancel_alert_positive),
                    negativeButton = getString(R.string.detail_order_cancel_alert_negative),
                    action = {

                    },
                    negativeAction = {
                        YandexMetrics.ordersCardCancel(CoralApp.instance.storage.deviceImei)
                        eventManager.dispatch(OrdersEvents.CancelOrderRequest(order.orderId.toString()))
                        eventManager.dispatch(LoaderEvents.StartNotFreezingProgressBar())
                    }
                )
            )
        }

    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is OrdersEvents.OpenOrderScreen -> {
                requireView().fragmentProductContainer.visibility = View.VISIBLE
                openCatalogProductScreen(event.screen)
            }
            is OrdersEvents.CloseOrderScreen -> {
                requireView().fragmentProductContainer.visibility = View.GONE
                closeCatalogProductScreen()
            }
            is OrdersEvents.CloseOrderDetailScreen -> backButtonClick()
            is OrdersEvents.OrderCanceled -> {
                // The status is changed on the local copy and the buttons are refreshed without
                // reloading the order, so the screen changes to the cancelled layout at once.
                eventManager.dispatch(LoaderEvents.StopNotFreezingProgressBar)
                order.status = OrderStatus.CANCELED.statusName
                updateScreenWithOrderStatus()
            }
            is OrdersEvents.OrderCancelError -> {
                eventManager.dispatch(LoaderEvents.StopNotFreezingProgressBar)
                // The alert text comes straight from the error event.
                eventManager.dispatch(
                    CoreEvents.ShowAlert(
                        title = getString(R.string.detail_order_cancel_error_title),
                        text = event.error,
                        positiveButton = getString(R.string.btn_ok)
                    )
                )
            }
        }
    }

    /**
     * Back first closes the WebView overlay, stopping any load in progress, and keeps the detail
     * screen open. Only when the overlay is hidden does it close the screen.
     * CloseOrderDetailScreen goes through the same path.
     */
    private fun backButtonClick() {
        if (requireView().webViewContainer.isVisible) {
            requireView().webview.stopLoading()
            requireView().webViewContainer.gone()
        } else
            closeSelf()
    }

    /**
     * Only three statuses change visibility here. Any other status, or null, leaves the buttons as
     * the layout defines them. CANCELED uses invisible for the bonus block, so its space is kept,
     * and hides pay and cancel.
     */
    private fun updateScreenWithOrderStatus() {
        requireView().tvDetailOrderStatus.setOrderStatus(order.status ?: "")
        when (order.status) {
            OrderStatus.CANCELED.statusName -> {
                requireView().orderBonusCountContainer.invisible()
                requireView().btnRepeat.visible()
                requireView().btnCancel.gone()
                requireView().btnPayOrder.gone()
            }
            OrderStatus.DELIVERED.statusName -> {
                requireView().tvOrderBonusInfo.text =
                    resources.getString(R.string.order_has_charged)
                requireView().btnRepeat.visible()
                requireView().btnCancel.gone()
            }
            OrderStatus.UNPAID.statusName -> {
                requireView().btnPayOrder.visible()
            }
        }
    }

    private fun showCartWebView() {
        configureWebView()
        requireView().progress_indicator.visible()

        reload(order.linkCopyOrder ?: "")
    }

    /**
     * Cache, history and cookies are cleared before each load. The target link is passed as a
     * query parameter to the portal's link endpoint, URL-encoded as UTF-8, so "a b&c" becomes
     * "a+b%26c". The SystemOS and X-Access-Token headers go with it.
     */
    private fun reload(url: String) {
        requireView().webview.clearCache(true)
        requireView().webview.clearHistory()
        requireView().webview.clearCookies(requireContext())
        requireView().webview.loadUrl(
            "https://${storage?.countryId?.toLowerCase()}.shop-portal.example/restApi/webview/link/?link=${
            URLEncoder.encode(url, "UTF-8")
            }",
            hashMapOf(
                "SystemOS" to "Android",
                "X-Access-Token" to storage?.mobileAccessToken
            )
        )
    }

    /**
     * Calling this again on each button press replaces the clients with new ones, which is
     * harmless, and makes the overlay container visible.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        requireView().webview.settings.javaScriptEnabled = true
        requireView().webview.settings.domStorageEnabled = true
        requireView().webViewContainer.visible()
        requireView().webview.webViewClient = object : WebViewClient() {
            // Every navigation is loaded again here with headers, and true is returned so the
            // WebView does not also load it on its own. The access token is added only for URLs
            // that isPortalUrl accepts, so other sites never receive it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val headers = hashMapOf<String, String?>("SystemOS" to "Android")
                if (isPortalUrl(url)) {
                    headers["X-Access-Token"] = storage?.mobileAccessToken
                }
                view.loadUrl(url, headers)
                isRedirected = true
                return true
            }

            // A new page start clears the redirect flag, so only a finish that has no later
            // override counts as the real end of loading.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isRedirected = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (!isRedirected) {
                    Handler().postDelayed(
                        {
                        },
                        2000
                    )
                    // The isResumed check keeps requireView() from running after the screen has
                    // left the resumed state.
                    if (isResumed)
                        requireView().progress_indicator.invisible()
                }
            }
        }
        requireView().webview.webChromeClient = object : WebChromeClient() {}
    }

    /**
     * Both checks ignore case and must pass: an http link to the portal host, a different host, or
     * a URL with no host all return false.
     */
    private fun isPortalUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val portalHost = "${storage?.countryId?.toLowerCase()}.shop-portal.example"
        return uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals(portalHost, ignoreCase = true)
    }

    /**
     * Toggles `active` on the clicked item and refreshes only that row. Returning true tells the
     * adapter the click was handled.
     */
    override fun onItemClick(view: View?, position: Int): Boolean {
        if (infoAdapter.getItem(position) is CharacteristicItem) {
            infoAdapter.getItem(position)?.apply {
                active = !active
                infoAdapter.updateItem(this)
            }
        }
        return true
    }

    /**
     * Set when shouldOverrideUrlLoading takes over a navigation and reset on the next page start,
     * so the progress indicator stays visible through intermediate pages.
     */
    private var isRedirected = false

    override fun onDestroyView() {
        // Detaching the adapter before the view is destroyed stops the fragment-scoped adapter
        // from holding on to the destroyed RecyclerView.
        requireView().orderDescriptionRecycler.adapter = null
        super.onDestroyView()
    }

}
