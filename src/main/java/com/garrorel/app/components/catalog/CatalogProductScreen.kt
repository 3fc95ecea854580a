/*
 * Shows one catalog product's detail page: price, bonus, images, description, expandable
 * characteristics, availability legend, recently viewed and similar products, and cart,
 * subscription and favorite buttons. Data arrives through the event bus: handleEvents takes each
 * loaded product, image, similar item or banner meant for this screen, stores it in product and
 * redraws the view with render, or with renderDummy when the product does not exist in the
 * country. A repeating timer task and the location observer set up in onViewCreated fill in the
 * availability legend and nearby offices once their data is there. The nested adapters list labels
 * and downloadable files, and the small backend classes run requests whose results come back
 * through handlers.
 */
package com.garrorel.app.components.catalog

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.backend.BackendCatalog
import com.garrorel.app.common.Metrics.Companion.dpToPx
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.catalog.items.products.CharacteristicItem
import com.garrorel.app.components.catalog.items.products.CharacteristicSubItem
import com.garrorel.app.components.catalog.items.products.ProductItemMiddle
import com.garrorel.app.components.catalog.items.products.ProductItemSmall
import com.garrorel.app.components.catalog.items.products.ShareAppItem
import com.garrorel.app.components.catalog.items.products.SliderPreviewAdapter
import com.garrorel.app.components.catalog.listeners.RecentlyListener
import com.garrorel.app.components.catalog.listeners.SimilarListener
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.catalog.product.CatalogProductAvailable
import com.garrorel.app.components.catalog.product.CatalogProductLabels
import com.garrorel.app.components.catalog.recently.CatalogRecentlyStorage
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.DataScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.copyToClipboard
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Offices
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.Translater
import com.garrorel.app.utils.service.CoralLocationLiveData
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.smarteist.autoimageslider.SliderView

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Fragment for a single product. product may be set before the view exists; onViewCreated and
 * onResume draw it then, and later events replace it and redraw. storage supplies the device
 * identifier, the e-mail for subscriptions and the banner-closed flag.
 */
class CatalogProductScreen(
        val storage: AppStorage) : BaseScreen(), FlexibleAdapter.OnItemClickListener {
    /**
     * Holds state kept at class level, shared by every instance of the screen.
     */
    companion object {
        /**
         * Request code given to the permission listeners, so that only grant or deny results for
         * this code reach handleEvents.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 5
        /**
         * Office list read whenever an availability event is built, whatever the device location.
         */
        var offices = Offices()
    }

    var product: CatalogProduct? = null
    /**
     * When true, onViewCreated draws the dummy "not available" layout even if product is null or
     * exists in the country.
     */
    var openDummy = false
    /**
     * Characteristic headers built by render; onItemClick maps adapter positions back to this
     * list, so its order must match what the adapter was last given.
     */
    private val categories = ArrayList<CharacteristicItem>()
    lateinit var categoriesAdapter: FlexibleAdapter<IFlexible<*>>
    lateinit var similarAdapter: FlexibleAdapter<IFlexible<*>>
    /**
     * Gets the similar items list each time a similar product arrives, so its clicks resolve
     * against the current contents.
     */
    private val similarListener = SimilarListener(storage, eventManager)
    lateinit var recentlyAdapter: FlexibleAdapter<IFlexible<*>>
    lateinit var shareAppAdapter: FlexibleAdapter<IFlexible<*>>
    /**
     * Gates the location observer: location updates are ignored until a PermissionGranted event
     * sets this.
     */
    private var isLocationPermissionGranted = false
    /**
     * Mirrors the subscription button state; set from the product on render and to true as soon as
     * the user subscribes, before the server answers.
     */
    private var isProductSubscribed: Boolean = false
    /**
     * Last fix taken from the location observer, fed to the geocoder.
     */
    private var deviceLastLocation: Location? = null

    internal val shareAppItems = ArrayList<ShareAppItem>()
    /**
     * Rebuilt in onViewCreated from the recently viewed store; also searched when product images
     * arrive, so items can be swapped in place.
     */
    private val recentlyItems = ArrayList<ProductItemSmall>()
    /**
     * Grows as similar products arrive; the similar adapter is given a copy of this list after
     * each addition.
     */
    private val similar = ArrayList<ProductItemMiddle>()

    /**
     * Builds but does not run the "notify when available" request for a product code and e-mail,
     * using the stored access token; renderSubscribedButton runs it through restApi.
     */
    private fun notAvailiable(code: String, email: String): Call<BackendCatalog.AvailableResult> {
        return CoralApp.instance.backend.catalog.notAvailiable(CoralApp.instance.storage.mobileAccessToken, code, email)
    }

    /**
     * Runs the subscription and file download requests started from this screen and its download
     * adapters.
     */
    private val restApi = RestApi()
    /**
     * Adapter for the image slider, used when a product has more than one detail picture.
     */
    private var sliderPreviewAdapter = SliderPreviewAdapter()
    /**
     * Requests the office list when the view is created.
     */
    private val officesRequest = OfficesComponent()

    /**
     * Drives the legend updates; cancelled in onDestroyView and replaced in onViewCreated.
     */
    private var timer = Timer()
    /**
     * The task is created again with each view, since a TimerTask cannot be scheduled again after
     * it is cancelled.
     */
    private var timerTask: TimerTask = ProductTimerTask(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both adapters start from lists that are still empty at this point; render and the
        // SimilarProductLoaded handler fill them later with updateDataSet.
        categoriesAdapter = FlexibleAdapter(categories.toList(), this)
        categoriesAdapter.mode = 2
        // Several characteristic sections may stay open at once; opening one does not close the
        // others.
        categoriesAdapter.isAutoCollapseOnExpand = false
        categoriesAdapter.isAutoScrollOnExpand = true
        // Similar item clicks go to similarListener, whose item list is kept in step with similar.
        similarAdapter = FlexibleAdapter(recentlyItems.toList(), similarListener)
        similarAdapter.mode = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catalog_product, container, false)
    }

    /**
     * Set once the first location fix after a permission grant has been handled, so later fixes
     * are ignored; reset by each new PermissionGranted event.
     */
    var bStop = false

    // Address for the last known location
    private fun getAddressFromLastLocation(): Address? {
        try {
            val geocoder = Geocoder(this.requireContext(), Locale.getDefault())
            val addresses: List<Address> = geocoder.getFromLocation(
                    deviceLastLocation?.latitude ?: 0.0,
                    deviceLastLocation?.longitude ?: 0.0, 1)
            if (addresses.isNotEmpty()) {
                return addresses[0]
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    // Strips the city prefixes from the text
    private fun replaceCity(text: String): String {
        return text.toLowerCase(Locale.ROOT).replace("город", "")
                .replace("г.", "").trim()
    }

    /**
     * Picks the product's offices whose city matches the device's sub-admin area. Each office's
     * short address is stripped of city prefixes and cut at the first comma, and it matches when
     * that city starts with the device area: "г. Москва, ул. ..." gives "москва", which matches an
     * area of "город Москва". An address with no sub-admin area gives an empty string, which every
     * city starts with, so all offices match. Returns an empty list when the address or product is
     * null, and null when the product's availability list is null.
     */
    private fun getNearCityOffices(address: Address?): List<CatalogProductAvailable>? {
        Log.e("MyLog", "getNearCityOffices")
        if (address != null &&
                product != null) {
            val current = replaceCity(address.subAdminArea ?: "")
            return product?.available?.filter {
                val addressShort = it?.addressShort ?: ""
                val city = replaceCity(addressShort).split(",")[0].trim()
                city.startsWith(current)
            }
        }
        return emptyList()
    }

    /**
     * Shows the green track and the "much" text; the green, yellow and red legend helpers differ
     * only in track and text.
     */
    private fun setMaxLegend() {
        visible(requireView().findViewById(R.id.progressTrackGreen))
        visible(requireView().findViewById(R.id.progressLayout))
        requireView().findViewById<TextView>(R.id.tvProgressDescribe).text = getString(R.string.progress_much)
        visible(requireView().findViewById(R.id.tvProgressDescribe))
    }

    private fun setMiddleLegend() {
        visible(requireView().findViewById(R.id.progressTrackYellow))
        visible(requireView().findViewById(R.id.progressLayout))
        requireView().findViewById<TextView>(R.id.tvProgressDescribe).text = getString(R.string.progress_less)
        visible(requireView().findViewById(R.id.tvProgressDescribe))
    }

    private fun setSmallLegend() {
        visible(requireView().findViewById(R.id.progressTrackRed))
        visible(requireView().findViewById(R.id.progressLayout))
        requireView().findViewById<TextView>(R.id.tvProgressDescribe).text = getString(R.string.progress_tiny)
        visible(requireView().findViewById(R.id.tvProgressDescribe))
    }

    /**
     * Shown for stock level "none": only the text is set here; updateLegend makes the surrounding
     * layout visible afterwards.
     */
    private fun setEndLegend() {
        requireView().findViewById<TextView>(R.id.tvProgressDescribe).text = getString(R.string.progress_end)
        visible(requireView().findViewById(R.id.tvProgressDescribe))
    }

    /**
     * Empty or null-like empty text is rejected before the platform e-mail pattern is tried.
     */
    private fun checkEmail(email: String): Boolean {
        return if (TextUtils.isEmpty(email))
            false
        else
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers for every event this screen handles. The two permission events take the
        // location request code as a filter, so grants for other requests do not start location
        // tracking here.
        setClosable(true)
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { onBackClick() }
        officesRequest.offices()
        requireView().findViewById<ImageView>(R.id.backDouble).setOnClickListener {
            // A screen opened from the profile closes the order screen and clears the flag;
            // otherwise the menu close event is dispatched twice in a row, each a separate close
            // request.
            if (CoralApp.instance.storage.openProductFromProfile) {
                CoralApp.instance.storage.openProductFromProfile = false
                eventManager.dispatch(OrdersEvents.CloseOrderScreen())
            } else {
                eventManager.dispatch(MainEvents.CloseScreenWithMenu())
                eventManager.dispatch(MainEvents.CloseScreenWithMenu())
            }
        }
        requireView().findViewById<ImageView>(R.id.toolbarBack).setOnClickListener { onBackClick() }
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(CatalogEvents.ProductInfoLoaded::class.java)
        eventManager.listen(CatalogEvents.ProductsImageLoaded::class.java)
        eventManager.listen(CartEvents.QuantityUpdated::class.java)
        eventManager.listen(CatalogEvents.SimilarProductLoaded::class.java)
        eventManager.listen(CartEvents.ProductAdded::class.java)
        eventManager.listen(CatalogEvents.BannerImageLoaded::class.java)
        eventManager.listen(CatalogEvents.UpdateProduct::class.java)
        eventManager.listen(CoreEvents.PermissionGranted::class.java, LOCATION_PERMISSION_REQUEST_CODE)
        eventManager.listen(CoreEvents.PermissionDenied::class.java, LOCATION_PERMISSION_REQUEST_CODE)
        requireView().findViewById<ImageView>(R.id.share).setOnClickListener(ShareClickListener(this))
        val context = requireContext()
        // Asks for the banner; the answer comes back as BannerImageLoaded and is shown only if its
        // code matches this product.
        eventManager.dispatch(CatalogEvents.Banner())
        recentlyItems.clear()
        (CatalogRecentlyStorage(context).all().reversed()).forEach {
            if (it.identifier != product?.identifier && this.context != null) {
                eventManager.dispatch(CatalogEvents.ProductImageLoad(it))
                recentlyItems.add(ProductItemSmall(it, eventManager))
            }
        }
        // Recently
        if (recentlyItems.isNotEmpty()) {
            visible(requireView().findViewById(R.id.recentlyLayout))
            requireView().findViewById<RecyclerView>(R.id.recently).itemAnimator = DefaultItemAnimator()
            requireView().findViewById<RecyclerView>(R.id.recently).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            recentlyAdapter = FlexibleAdapter(recentlyItems.toList(), RecentlyListener(storage, eventManager, recentlyItems.toList()))
            recentlyAdapter.mode = 1
            requireView().findViewById<RecyclerView>(R.id.recently).adapter = recentlyAdapter
        }
        // Similar
        requireView().findViewById<RecyclerView>(R.id.similarView).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.similarView).layoutManager = LinearLayoutManager(context,
                RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.similarView).adapter = similarAdapter
        // Address
        CoralLocationLiveData.rawLocationLiveData.observe(viewLifecycleOwner, Observer {
            if (isLocationPermissionGranted && !bStop) {
                bStop = true
                eventManager.dispatch(CoreEvents.StopLocationService())
                deviceLastLocation = it
                getNearCityOffices(getAddressFromLastLocation()).apply {
                    if (!this.isNullOrEmpty()) {
                        eventManager.dispatch(MainEvents.AvailableEvent(
                                this,
                                product?.available,
                                offices.OFFICES))
                    } else {
                        eventManager.dispatch(MainEvents.AvailableEvent(
                                null,
                                product?.available ?: emptyList(),
                                offices.OFFICES))
                    }
                }
            }
        })
        // Starts after 100 ms and repeats every 500 ms until updateLegend cancels the task or the
        // view goes (onDestroyView).
        timer.cancel()
        // A cancelled Timer accepts no new tasks, so a fresh Timer and task are built each time
        // the view is created.
        timer = Timer()
        timerTask = ProductTimerTask(this)
        timer.schedule(timerTask, 100, 500)
        // With no product and no dummy request, nothing is drawn yet; the screen waits for
        // ProductInfoLoaded.
        if (openDummy || product?.notExistInCountry == true) {
            renderDummy()
        } else if (product != null) {
            render()
        }
    }

    /**
     * Handles both back buttons: stops location tracking, then either closes the order screen for
     * a product opened from the profile (clearing that flag) or records the back action with the
     * product identifier and closes the screen.
     */
    private fun onBackClick() {
        eventManager.dispatch(CoreEvents.StopLocationService())
        if (CoralApp.instance.storage.openProductFromProfile) {
            CoralApp.instance.storage.openProductFromProfile = false
            eventManager.dispatch(OrdersEvents.CloseOrderScreen())
        } else {
            YandexMetrics.productBackFromHeader(storage.deviceImei, product?.identifier ?: "")
            eventManager.dispatch(MainEvents.CloseScreenWithMenu())
        }
    }

    /**
     * Converts density-independent pixels to pixels with the display metrics; 16 dp on a density
     * of 2.0 gives 32.0.
     */
    fun getValueInPx(context: Context, value: Int): Float {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value.toFloat(),
                context.resources.displayMetrics)
    }

    /**
     * Renders text as a width by height QR bitmap, one pixel per matrix cell. If encoding throws
     * WriterException the matrix stays null and every pixel is painted white.
     */
    fun encodeToQrCode(text: String?, width: Int, height: Int): Bitmap {
        val writer = QRCodeWriter()
        var matrix: BitMatrix? = null
        try {
            matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        (0 until width).forEach { x ->
            (0 until height).forEach { y ->
                bitmap.setPixel(x, y, if (matrix?.get(x, y) == true) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    /**
     * Makes the standard bottom sheet container transparent so the sheet's own layout shows its
     * shape. The dialog must be a BottomSheetDialog or the cast throws.
     */
    internal fun setupBottomSheet(dialogInterface: DialogInterface?) {
        val sheetDialog = dialogInterface as BottomSheetDialog
        val bottomSheet: View? = sheetDialog.findViewById(R.id.design_bottom_sheet)
        bottomSheet?.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Called by the repeating timer task. Nothing happens until availability is present; the
     * highest stock level found wins, so a list holding "min" and "max" shows the "much" legend.
     */
    internal fun updateLegend() {
        if (!product?.available.isNullOrEmpty()) {
            val available = product?.available
            when {
                available?.any { it?.count == "max" } == true -> setMaxLegend()
                available?.any { it?.count == "half" } == true -> setMiddleLegend()
                available?.any { it?.count == "min" } == true -> setSmallLegend()
                available?.any { it?.count == "none" } == true -> setEndLegend()
            }
            visible(requireView().findViewById(R.id.progressLayout))
            // The legend's layout is shown for every level, "none" (text alone) included. Once
            // availability is known the periodic task is cancelled, so the legend is not
            // recalculated again.
            timerTask.cancel()
        }
    }

    /**
     * Makes the similar products request go out only for the first matching product info, even if
     * the info is loaded again.
     */
    private var bFirstSimilar = true

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.PermissionGranted -> {
                // A new grant clears bStop and starts the location service, so the observer
                // handles exactly one more fix.
                isLocationPermissionGranted = true
                bStop = false
                eventManager.dispatch(CoreEvents.StartLocationService())
            }
            is CoreEvents.PermissionDenied -> {
                isLocationPermissionGranted = false
                // Without location the availability event still goes out, with no nearby offices
                // and the full availability list.
                eventManager.dispatch(MainEvents.AvailableEvent(
                        null,
                        product?.available,
                        offices.OFFICES))
            }
            is CoreEvents.RefreshData -> eventManager.dispatch(LoaderEvents.StartLoader(parentController))
            is CatalogEvents.ProductInfoLoaded -> {
                // Every product screen hears every product's info; this one takes only its own.
                if (product?.identifier != event.product.identifier) return
                if (bFirstSimilar) {
                    bFirstSimilar = false
                    eventManager.dispatch(CatalogEvents.Similar(event.product))
                }
                // Loading is finished for this product: progress and loader are stopped and the
                // loading overlay hidden before drawing.
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                eventManager.dispatch(LoaderEvents.StopLoader(parentController))
                product = event.product
                gone(requireView().findViewById(R.id.loadLayout))
                // A product that does not exist in the country gets the dummy layout.
                if (product?.notExistInCountry != true) {
                    render()
                } else {
                    renderDummy()
                }
            }
            is CatalogEvents.ProductsImageLoaded -> {
                // Image events also arrive for other products; the current product is redrawn only
                // on a match, while recently viewed and similar items holding the same identifier
                // get the new product in place.
                if (product?.identifier == event.product.identifier) {
                    product = event.product
                    if (product?.notExistInCountry == true) {
                        renderDummy()
                    } else {
                        render()
                    }
                }
                recentlyItems.forEach {
                    if (it.product.identifier == event.product.identifier) {
                        it.product = event.product
                        // Reached only for an item in recentlyItems, which is non-empty only after
                        // onViewCreated built recentlyAdapter.
                        recentlyAdapter.updateItem(it)
                    }
                }
                similar.forEach {
                    if (it.product.identifier == event.product.identifier) {
                        it.product = event.product
                        similarAdapter.updateItem(it)
                    }
                }
            }
            is CartEvents.ProductAdded -> {
                // The cart request has finished: the button comes back and the progress indicator
                // is hidden; the confirmation toast appears only for a product opened from the
                // profile.
                YandexMetrics.cartAddToCart(storage.deviceImei, product?.identifier ?: "")
                visible(requireView().findViewById(R.id.addToCart))
                gone(requireView().findViewById(R.id.progressAddToCart))
                if (CoralApp.instance.storage.openProductFromProfile) {
                    Toast.makeText(requireContext(), getString(R.string.catalog_detail_screen_product_added_to_cart), Toast.LENGTH_SHORT).show()
                }
            }
            is CartEvents.QuantityUpdated -> {
                // The quantity is read but nothing is done with it; this branch keeps the event
                // from reaching the base class.
                event.quantity
            }
            is CatalogEvents.SimilarProductLoaded -> {
                // Only the products similar to this one, as another product's screen hears its own.
                if (context != null && product?.similar?.contains(event.product.identifier) == true) {
                    // Each accepted product is appended, the listener gets the list, and the
                    // adapter gets a fresh copy so its data set is replaced as a whole.
                    similar.add(ProductItemMiddle(event.product, eventManager, context!!))
                    similarListener.items = similar
                    similarAdapter.updateDataSet(similar.toList())
                }
                // Runs for every similar product event, matching or not, to keep the similar
                // section hidden for a product missing in the country.
                if (product?.notExistInCountry == true) {
                    requireView().findViewById<ConstraintLayout>(R.id.similarLayout)?.let { gone(it) }
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.similarLayout)?.let { visible(it) }
                }
            }
            is CatalogEvents.BannerImageLoaded -> {
                // A banner is shown only while the user has not closed banners and only when its
                // code equals this product's identifier. Closing it stores the flag, so later
                // banner events on any product screen are skipped too.
                if (!storage.isBannerClosed && product?.identifier == event.banner.code) {
                    val fragment = BannerFragment()
                    fragment.banner = event.banner
                    fragment.isProductPage = true
                    fragment.onClickClose = View.OnClickListener {
                        storage.isBannerClosed = true
                        eventManager.dispatch(CatalogEvents.BannerClosed())
                    }
                    childFragmentManager.beginTransaction()
                            .replace(R.id.bannerFragmentContainer, fragment)
                            .commit()
                }
            }
            is CatalogEvents.UpdateProduct -> {
                // Unlike ProductInfoLoaded, this accepts any product, and a null product draws the
                // dummy layout.
                product = event.product
                if (product != null && product?.notExistInCountry != true) {
                    render()
                } else {
                    renderDummy()
                }
            }
            else -> super.handleEvents(event)
        }
    }

    /**
     * Draws the product into the view. The label and download adapters are built fresh per call
     * and handed to every click listener that needs them. Each call also records the product as
     * recently viewed and rebuilds the characteristic list from scratch, so calling it again after
     * any data change is expected.
     */
    private fun render() {
        val labelAdapter = LabelAdapter(this.requireContext())
        val certificatesAdapter = DownloadsAdapter(this.requireContext(), restApi)
        val materialsAdapter = DownloadsAdapter(this.requireContext(), restApi)
        product?.let { product ->
            if (context != null) {
                // Available products (isAvailable == 1) get the add-to-cart button; any other
                // value turns it into the subscribe or subscribed button.
                if (product.isAvailable == 1) {
                    requireView().findViewById<Button>(R.id.addToCart).background =
                            ContextCompat.getDrawable(this.requireContext(), R.drawable.add_to_order_button)
                    requireView().findViewById<Button>(R.id.addToCart).setTextColor(ContextCompat.getColor(this.requireContext(), R.color.colorPrimary))
                    requireView().findViewById<Button>(R.id.addToCart).text = getString(R.string.favorite_item_btn_to_cart)
                    requireView().findViewById<Button>(R.id.addToCart).setOnClickListener(AddToCartListener(product, this, labelAdapter, materialsAdapter, certificatesAdapter))
                } else {
                    requireView().findViewById<Button>(R.id.addToCart).setTextColor(ContextCompat.getColor(this.requireContext(), R.color.btnAvailableText))
                    this.isProductSubscribed = product.isSubscribed
                    renderSubscribedButton(isProductSubscribed)
                }
                CatalogRecentlyStorage(context!!).add(product)
                // Name
                requireView().findViewById<TextView>(R.id.title).text = product.name
                requireView().findViewById<TextView>(R.id.title).setOnClickListener {
                    requireContext().copyToClipboard(requireView().findViewById<TextView>(R.id.title).text, R.string.copy_title)
                }
                // Form
                if (product.form.isEmpty()) {
                    gone(requireView().findViewById(R.id.form))
                } else {
                    requireView().findViewById<TextView>(R.id.form).setText(product.form)
                    requireView().findViewById<TextView>(R.id.form).setOnClickListener {
                        requireContext().copyToClipboard(requireView().findViewById<TextView>(R.id.form).text, R.string.copy_form)
                    }
                }
                // Bonus
                val isInteger = (product.bb - product.bb.toInt()) == 0.0f
                requireView().findViewById<TextView>(R.id.bonus).text = if (isInteger) product.bb.toInt().toString() else product.bb.toString()
                // Price
                gone(requireView().findViewById(R.id.priceDiscount))
                gone(requireView().findViewById(R.id.discount))
                requireView().findViewById<TextView>(R.id.price)?.text = product.price
                requireView().findViewById<TextView>(R.id.price)?.setOnClickListener {
                    requireContext().copyToClipboard(requireView().findViewById<TextView>(R.id.price).text, R.string.copy_price)
                }
                // Price Discount
                product.price_discount.let {
                    if (product.price_discount.isNotEmpty()) {
                        requireView().findViewById<TextView>(R.id.discount)?.text = product.badgeSale
                        requireView().findViewById<TextView>(R.id.priceDiscount)?.text = product.price_discount
                        requireView().findViewById<TextView>(R.id.priceDiscount)?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                        requireView().findViewById<TextView>(R.id.priceDiscount)?.let { priceDiscount ->
                            visible(priceDiscount)
                        }
                        requireView().findViewById<TextView>(R.id.discount)?.let { discount ->
                            visible(discount)
                        }
                    } else {
                        gone(requireView().findViewById(R.id.priceDiscount))
                        gone(requireView().findViewById(R.id.discount))
                    }
                }
                // Description body
                when {
                    !product.previewText.isNullOrEmpty() -> visible(requireView().findViewById(R.id.moreLayout))
                    !product.text.isNullOrEmpty() -> gone(requireView().findViewById(R.id.moreLayout))
                    else -> invisible(requireView().findViewById(R.id.moreLayout))
                }
                requireView().findViewById<TextView>(R.id.more).setOnClickListener(MoreClickListener(product,
                        this,
                        labelAdapter,
                        materialsAdapter,
                        certificatesAdapter))
                updateDescription()
                // Image slider
                requireView().findViewById<SliderView>(R.id.sliderPreview).setScrollTimeInSec(0)
                requireView().findViewById<SliderView>(R.id.sliderPreview).isAutoCycle = false
                requireView().findViewById<SliderView>(R.id.sliderPreview).setCurrentPagePosition(0)
                requireView().findViewById<SliderView>(R.id.sliderPreview).sliderAdapter = sliderPreviewAdapter
                // Available
                requireView().findViewById<ConstraintLayout>(R.id.availableLayout).setOnClickListener(AvailableClickListener(product, this, labelAdapter, materialsAdapter, certificatesAdapter))
            }
            // Image
            if ((product.detailPictures?.size ?: 0) > 1) {
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.INVISIBLE
                sliderPreviewAdapter.addItems(product.detailPictures as ArrayList<String>)
                if (sliderPreviewAdapter.sliderList?.isNotEmpty() == true) {
                    requireView().findViewById<SliderView>(R.id.sliderPreview).sliderAdapter = sliderPreviewAdapter
                    requireView().findViewById<SliderView>(R.id.sliderPreview).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<SliderView>(R.id.sliderPreview).visibility = View.INVISIBLE
                }
            } else {
                requireView().findViewById<SliderView>(R.id.sliderPreview).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                // Padding follows the bitmap's shape: tall images get 16 dp above and below, wide
                // ones 16 dp left and right with 8 dp vertically, square ones 8 dp all round.
                product.bitmap?.let {
                    if (it.height > it.width)
                        requireView().findViewById<ImageView>(R.id.imagePreview).setPadding(0, dpToPx(16), 0, dpToPx(16))
                    else if (it.width > it.height)
                        requireView().findViewById<ImageView>(R.id.imagePreview).setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
                    else requireView().findViewById<ImageView>(R.id.imagePreview).setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
                }
                requireView().findViewById<ImageView>(R.id.imagePreview)?.setImageBitmap(product.bitmap)
            }
            // Category
            categories.clear()
            if (!product.stuff.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.product_card_title_stuff)
                item.addSubItem(CharacteristicSubItem(product.stuff ?: ""))
                categories.add(item)
            }
            if (!product.detailComponents.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.product_characteristic_detail_components)
                labelAdapter.setData(product.labels ?: arrayListOf())
                item.addSubItem(CharacteristicSubItem(product.detailComponents ?: "", null, null, labelAdapter))
                categories.add(item)
            }
            if (!product.detailRecommendations.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.product_characteristic_recommendation)
                item.addSubItem(CharacteristicSubItem(product.detailRecommendations ?: ""))
                categories.add(item)
            }
            if (!product.detailStorage.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.product_characteristic_detail_storage)
                item.addSubItem(CharacteristicSubItem(product.detailStorage ?: ""))
                categories.add(item)
            }
            if (!product.materials.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.material_title)
                val data = ArrayList<DownloadsData>()
                product.materials?.forEach {
                    data.add(DownloadsData(it.name, it.link))
                }
                materialsAdapter.setData(data)
                item.addSubItem(CharacteristicSubItem(materialsAdapter = materialsAdapter))
                categories.add(item)
            }
            if (!product.detailExp.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.product_characteristic_exp)
                item.addSubItem(CharacteristicSubItem(product.detailExp ?: ""))
                categories.add(item)
            }
            if (!product.madeIn.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.product_characteristic_country)
                item.addSubItem(CharacteristicSubItem(product.madeIn ?: ""))
                categories.add(item)
            }
            if (!product.cert.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.cert_title)
                val data = ArrayList<DownloadsData>()
                product.cert?.forEach {
                    // Certificate entries with a missing name or link are skipped.
                    if (it.name != null && it.link != null) {
                        data.add(DownloadsData(it.name!!, it.link!!))
                    }
                }
                certificatesAdapter.setData(data)
                item.addSubItem(CharacteristicSubItem(certificatesAdapter = certificatesAdapter))
                categories.add(item)
            }
            if (!product.detailContraindications.isNullOrEmpty()) {
                val item = CharacteristicItem(R.string.product_characteristic_detail_contraindications)
                item.addSubItem(CharacteristicSubItem(product.detailContraindications ?: ""))
                categories.add(item)
            }
            // Clearing the adapter before setting it again makes the RecyclerView drop its current
            // views and bind everything from the new data.
            requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter = null
            requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter = categoriesAdapter
            requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(false)
            requireView().findViewById<RecyclerView>(R.id.recycler)?.itemAnimator = DefaultItemAnimator()
            requireView().findViewById<RecyclerView>(R.id.recycler)?.layoutManager = LinearLayoutManager(context)
            categoriesAdapter.isAutoCollapseOnExpand = false
            categoriesAdapter.updateDataSet(categories.toList())
            // Label Update
            product.badgeUpdate(context!!,
                    requireView().findViewById(R.id.badge),
                    requireView().findViewById(R.id.badge2),
                    requireView().findViewById(R.id.badge3),
                    requireView().findViewById(R.id.badge4),
                    requireView().findViewById(R.id.badge5),
                    requireView().findViewById(R.id.exp))
            // Favorites
            updateFavoriteState()
            requireView().findViewById<ImageButton>(R.id.favoriteBtn).setOnClickListener(FavoriteClickListener(product,
                    this,
                    labelAdapter,
                    materialsAdapter,
                    certificatesAdapter))
            // Each redraw scrolls back to the top of the page.
            requireView().findViewById<ScrollView>(R.id.scrollProduct).smoothScrollTo(0, 0)
        }
        // Switches the page from the dummy layout to the product layout, whatever render drew
        // above.
        gone(requireView().findViewById(R.id.productNotExistLayout))
        gone(requireView().findViewById(R.id.toolbarWithBack))

        visible(requireView().findViewById(R.id.sliderPreview))
        visible(requireView().findViewById(R.id.imagePreview))
        visible(requireView().findViewById(R.id.cartLayout))
        visible(requireView().findViewById(R.id.productInfoLayout))
        visible(requireView().findViewById(R.id.similarLayout))
    }

    /**
     * Draws the "not available in the country" layout. With a product its name goes into the
     * message and its bitmap into the image; with none, the quoted placeholder and its trailing
     * space are cut from the text and the image is hidden. It also stops the loader, since this
     * layout can be the first thing shown.
     */
    private fun renderDummy() {
        if (product != null) {
            visible(requireView().findViewById(R.id.imageNotExistPreview))
            requireView().findViewById<TextView>(R.id.descriptionNotExist).text =
                    String.format(getString(R.string.product_unavailable_description), product!!.name)
            requireView().findViewById<ImageView>(R.id.imageNotExistPreview).setImageBitmap(product!!.bitmap)
        } else {
            gone(requireView().findViewById(R.id.imageNotExistPreview))
            requireView().findViewById<TextView>(R.id.descriptionNotExist).text =
                    getString(R.string.product_unavailable_description).replace("«%s» ", "")
        }
        visible(requireView().findViewById(R.id.productNotExistLayout))
        visible(requireView().findViewById(R.id.toolbarWithBack))

        gone(requireView().findViewById(R.id.sliderPreview))
        gone(requireView().findViewById(R.id.imagePreview))

        gone(requireView().findViewById(R.id.cartLayout))
        gone(requireView().findViewById(R.id.productInfoLayout))
        gone(requireView().findViewById(R.id.similarLayout))


        this.eventManager.dispatch(LoaderEvents.StopProgressBar())
        this.eventManager.dispatch(LoaderEvents.StopLoader(parentController))
        gone(requireView().findViewById(R.id.loadLayout))
    }

    /**
     * Subscribed products get a disabled button with a bell icon. Otherwise a click shows the
     * confirmation dialog, sends the request with the product identifier (or "0") and the stored
     * e-mail, and redraws the button as subscribed before the server answers.
     */
    private fun renderSubscribedButton(isSubscribed: Boolean) {
        if (isSubscribed) {
            requireView().findViewById<Button>(R.id.addToCart).apply {
                text = this@CatalogProductScreen.getString(R.string.goods_status)
                this.isEnabled = false
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_subscribe_notification, 0, 0, 0)
                compoundDrawablePadding = dpToPx(6)
                background = ContextCompat.getDrawable(requireContext(), R.color.colorAvailable)
            }
        } else {
            requireView().findViewById<Button>(R.id.addToCart).apply {
                text = this@CatalogProductScreen.getString(R.string.goods_report_admission)
                background = ContextCompat.getDrawable(requireContext(), R.color.colorNotAvailable)
                this.isEnabled = true
                setOnClickListener {
                    showAlertDialog()
                    this@CatalogProductScreen.isProductSubscribed = true
                    restApi.async(notAvailiable(product?.identifier ?: "0", storage.email), SubscribedResultHandler)
                    renderSubscribedButton(isProductSubscribed)
                }

            }
        }
    }

    /**
     * True shows only the preview text, labelled with the "normal" string; false shows preview and
     * full text together.
     */
    internal var moreLayoutVisible = true
    fun updateDescription() {
        if (product != null) {
            requireView().findViewById<TextView>(R.id.more).text = when {
                moreLayoutVisible -> getString(R.string.catalog_detail_screen_more_normal)
                else -> getString(R.string.catalog_detail_screen_more_active)
            }
            // With a preview of "<p>A</p>" and text "<p>B</p>", the collapsed state shows A and
            // the expanded state shows AB; with no preview the joined text is shown in both
            // states.
            val text = when {
                moreLayoutVisible && !product?.previewText.isNullOrEmpty() -> product?.previewText ?: ""
                else -> "${product?.previewText ?: ""}${product?.text ?: ""}"
            }
            // The HTML is parsed in compact mode where the platform supports it, and with the
            // older single-argument call below Android N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                requireView().findViewById<TextView>(R.id.description).text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
            else
                requireView().findViewById<TextView>(R.id.description).text = Html.fromHtml(text)
            requireView().findViewById<TextView>(R.id.description).requestLayout()
        }
    }

    /**
     * A favorite flag of 1 shows the filled icon and any other value the outline icon; nothing
     * changes while the fragment has no context.
     */
    fun updateFavoriteState() {
        context?.let { context ->
            if (product?.isFavorite == 1)
                requireView().findViewById<ImageButton>(R.id.favoriteBtn).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_outline_favorite_active_border_24px))
            else requireView().findViewById<ImageButton>(R.id.favoriteBtn).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_outline_favorite_border_24px))
        }
    }

    /**
     * Maps an adapter position to a header in categories. Open headers before the position each
     * add one sub item row, so their count is subtracted: with A open at 0, a click at position 2
     * finds one open header before it and picks categories[1]. Closing the recommendation section
     * stops its sub item's video; the locale is set again afterwards.
     */
    override fun onItemClick(view: View?, position: Int): Boolean {
        categoriesAdapter.expandedPositions.filter {
            it < position
        }.let {
            categories[position - it.size].apply {
                active = !active
                if (title == R.string.product_characteristic_recommendation)
                    subItems.first().stopVideo()
            }
        }
        categoriesAdapter.notifyItemChanged(position)
        Translater(requireContext()).setLocale(Translater.loc)
        CoralApp.instance.updateLocale()
        return true
    }

    /**
     * Redraws on every resume with the same rule as onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        if (product?.notExistInCountry == true) {
            renderDummy()
        } else if (product != null) {
            render()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Adapters are detached while the view still exists, and CloseProduct is dispatched, before
     * the base class tears the view down.
     */
    override fun onDestroyView() {
        requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter = null
        requireView().findViewById<RecyclerView>(R.id.recently)?.adapter = null
        requireView().findViewById<RecyclerView>(R.id.similarView)?.adapter = null
        eventManager.dispatch(CatalogEvents.CloseProduct())
        // The legend's timer updates this view: it stops with it.
        timer.cancel()
        super.onDestroyView()
    }

    /**
     * Shows the subscription confirmation at the top of the screen; the user can dismiss it with
     * back or a touch outside.
     */
    private fun showAlertDialog() {
        val builder = AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogGrey)
        val dialogView = layoutInflater.inflate(R.layout.dialog_alert_subscribe, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window?.setGravity(Gravity.TOP)
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Lists downloadable files for one characteristic section; setData replaces the content
     * without notifying, so it must be filled before the adapter is bound.
     */
    class DownloadsAdapter(val context: Context, val restApi: RestApi) : RecyclerView.Adapter<DownloadsAdapter.ViewHolder>() {
        val data = ArrayList<DownloadsData>()

        fun setData(arrayList: ArrayList<DownloadsData>) {
            this.data.clear()
            this.data.addAll(arrayList)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false)
            return ViewHolder(view, restApi)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.onBind(context, data[position])
        }

        override fun getItemCount(): Int = data.size

        /**
         * Holds the title and download button of one row; a tap starts the permission check and
         * then the download.
         */
        class ViewHolder(itemView: View, val restApi: RestApi) : RecyclerView.ViewHolder(itemView) {
            var title: TextView
            var btnDownload: TextView

            init {
                title = itemView.findViewById(R.id.fileTitle)
                btnDownload = itemView.findViewById(R.id.downloadBtn)
            }

            fun onBind(context: Context, data: DownloadsData) {
                title.text = data.title
                btnDownload.setOnClickListener {
                    checkForWriteExternalStoragePermission(data.title, data.link, context, restApi)
                }
            }

            /**
             * Checks for storage write permission with Dexter. When a rationale would be shown the
             * request simply continues, so the system dialog appears right away; a denial shows a
             * toast and downloads nothing.
             */
            private fun checkForWriteExternalStoragePermission(name: String, url: String, context: Context, restApi: RestApi) {
                Dexter.withContext(context).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(object : PermissionListener {
                            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                                saveFile(name, url, context, restApi)
                            }

                            override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                                Toast.makeText(context, context.getString(R.string.files_denied), Toast.LENGTH_SHORT).show()
                            }

                            override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?, token: PermissionToken?) {
                                token?.continuePermissionRequest()
                            }
                        }).check()
            }

            private fun saveFile(name: String, url: String, context: Context, restApi: RestApi) {
                // Shared between the download action and its result handler
                val filePath = Ref.ObjectRef<String>()
                filePath.element = ""
                val fileInfo = Ref.ObjectRef<String>()
                fileInfo.element = ""
                // Both objects get the same holder instances, so a path or info string stored by
                // the download action is what the result handler reads when it runs.
                restApi.async(DownloadSaveAction(url, filePath, name, fileInfo), DownloadResultHandler(url, filePath, context, fileInfo))
            }
        }

    }

    /**
     * Lists product labels, each a title and an image, for the components section; like
     * DownloadsAdapter it is filled before binding.
     */
    class LabelAdapter(val context: Context) : RecyclerView.Adapter<LabelAdapter.ViewHolder>() {
        val data = ArrayList<CatalogProductLabels>()

        fun setData(arrayList: ArrayList<CatalogProductLabels>) {
            this.data.clear()
            this.data.addAll(arrayList)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_lable, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: LabelAdapter.ViewHolder, position: Int) {
            holder.onBind(context, data[position])
        }

        override fun getItemCount(): Int = data.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var title: TextView
            var image: ImageView

            init {
                title = itemView.findViewById(R.id.labelTitle)
                image = itemView.findViewById(R.id.labelImage)
            }

            /**
             * Glide loads the label image with automatic disk caching; any exception thrown while
             * starting the load is caught and the image view is left as it was.
             */
            @SuppressLint("CheckResult")
            fun onBind(context: Context, data: CatalogProductLabels) {
                title.text = data.title
                try {
                    Glide.with(context).load(data.image).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(image)
                } catch (exception: Exception) {
                }
            }
        }
    }

    /**
     * Gives the screen access to the async request runner of DataScreen.
     */
    class RestApi : DataScreen() {}
    /**
     * Runs the office list request; results go to OfficesResultHandler and a 400 response to
     * OfficesErrorHandler.
     */
    class OfficesComponent : BackendComponent() {
        fun offices() {
            exec(CoralApp.instance.backend.offices.offices, null, OfficesResultHandler, null, null, null, null, onFail400 = OfficesErrorHandler)
        }
    }

    /**
     * One downloadable file: the title shown in the row and the link passed to the download
     * action.
     */
    data class DownloadsData(val title: String, val link: String)
}
