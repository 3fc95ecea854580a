/*
 * Drives the catalog home screen: a promo carousel that advances on its own and wraps around, an
 * optional banner, a recently viewed strip, and one shared list that shows either categories or a
 * product feed chosen by tabs. The page sends load requests over the event manager and reacts to
 * the replies in handleEvents. Those replies fill the categories, products, promos and
 * recentlyItems lists, then call render or renderRecently to push the lists into their adapters.
 * tabSelected decides which adapter the shared recycler holds, so selectTab, render and the tab
 * listeners all read it. Slides are counted from SliderLoaded and shown only once every slide
 * image has arrived; after that, onPageSelected runs a one-shot timer per slide.
 */
package com.garrorel.app.components.catalog

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.catalog.items.CategoryItem
import com.garrorel.app.components.catalog.items.CategorySubItem
import com.garrorel.app.components.catalog.items.products.ProductItem
import com.garrorel.app.components.catalog.items.products.ProductItemPlaceholder
import com.garrorel.app.components.catalog.items.products.ProductItemSmall
import com.garrorel.app.components.catalog.listeners.CatalogProductsListener
import com.garrorel.app.components.catalog.listeners.RecentlyListener
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.catalog.recently.CatalogRecentlyStorage
import com.garrorel.app.components.catalog.slider.Slide
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.BottomMenuItem
import com.garrorel.app.models.data.CatalogCategory
import com.garrorel.app.utils.AppStorage

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.SelectableAdapter
import eu.davidea.flexibleadapter.items.IFlexible

import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask


/**
 * Serves as the item click listener for the categories adapter only, and as the page change
 * listener of the promo pager; the products adapter gets productsListener instead.
 */
class CatalogCategoriesPage : MainPage(),
    FlexibleAdapter.OnItemClickListener, ViewPager.OnPageChangeListener {
    /**
     * Current feed for the top, sale or new tab. ProductsLoaded clears and refills it, and the tab
     * listeners check it to decide whether a fresh load is needed.
     */
    private val products = arrayListOf<ProductItem>()

    /**
     * Built from a copy of the still empty products list. render hands it the live list on each
     * product render, so its clicks see current items only after that first render.
     */
    private val productsListener = CatalogProductsListener(eventManager, products.toList())

    /**
     * Slides in carousel order once complete. With more than one slide it holds N+2 entries: the
     * real slides sit at positions 1 to N, framed by copies of the last and first slide.
     */
    private val promos = arrayListOf<Slide>()
    /**
     * Slide count taken from SliderLoaded. Images are collected until promos reaches this size,
     * and the wrap logic treats promosSize + 1 as the position of the trailing copy.
     */
    private var promosSize: Int = 0

    /**
     * Must be assigned from outside before slide clicks, product loading, banner events or
     * category clicks run, since all of these read it directly.
     */
    lateinit var storage: AppStorage

    private lateinit var pagerAdapter: CatalogPromoAdapter
    /**
     * One-shot timer for the slide on screen. It is replaced on every page selection and cancelled
     * on pause and on view destruction.
     */
    private var timer: Timer? = null
    /**
     * Last position passed to onPageSelected. onResume reuses it to restart the timer, and the
     * drag wrap logic reuses it for the trailing edge.
     */
    private var currentPosition: Int = 0
    /**
     * Last scroll state reported by the pager; the wrap jumps in onPageScrolled run only while it
     * equals the dragging state.
     */
    private var myState: Int = 0

    enum class Direction {
        START, LEFT, RIGHT
    }

    /**
     * Set from the page offset on each scroll callback; it stays START only until the first
     * scroll.
     */
    private var currentDirection: Direction = Direction.START

    /**
     * Run once at the end of onViewCreated, after the first render.
     */
    var notificationIntentAction: (() -> Unit)? = null

    /**
     * Button of the selected tab, compared by identity with the tab buttons. It is null before the
     * first selection and after onDestroyView.
     */
    private var tabSelected: View? = null

    /**
     * Starts with five placeholder rows; CategoriesLoaded replaces the contents wholesale.
     */
    protected var categories: MutableList<CategoryItem> = arrayListOf()
    /**
     * Filled only by RecentlyProductsUpdated and emptied only by updateRecently.
     */
    private val recentlyItems: ArrayList<ProductItemSmall> = arrayListOf()

    lateinit var recentlyAdapter: FlexibleAdapter<IFlexible<*>>
    lateinit var categoriesAdapter: FlexibleAdapter<IFlexible<*>>
    lateinit var productsAdapter: FlexibleAdapter<IFlexible<*>>

    /**
     * Builds both list adapters and the promo adapter before any view exists, so onViewCreated can
     * attach them at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The range 0..4 is inclusive, so five placeholder rows keep the list from looking empty
        // until CategoriesLoaded replaces them.
        for (i in 0..4) {
            this.categories.add(CategoryItem(CatalogCategory(0, "", "Placeholder", 0, ""), true))
        }

        this.categoriesAdapter = FlexibleAdapter(categories.toList(), this)
        this.categoriesAdapter.setMode(SelectableAdapter.Mode.SINGLE)
        // With single selection and auto collapse, expanding one category collapses the one that
        // was open before it.
        this.categoriesAdapter.setAutoCollapseOnExpand(true)
        this.categoriesAdapter.setAutoScrollOnExpand(true)

        this.productsAdapter = FlexibleAdapter(products.toList(), productsListener)
        this.productsAdapter.setMode(SelectableAdapter.Mode.SINGLE)

        // The promo adapter is built only when a fragment manager is present. Its slide callback
        // picks an action by which field is filled: the link is checked first, then the offer;
        // with neither, the click does nothing.
        fragmentManager?.let { fm ->
            pagerAdapter =
                CatalogPromoAdapter(fm) { slide ->
                    if (slide.link.isNotEmpty()) {
                        val link = slide.link
                        val desc = slide.format.main.text
                        // Country and language come from storage and are lowercased for the host
                        // name and the language parameter. Both must be set, or the non-null
                        // assertions throw.
                        val countryId = storage.countryId!!.toLowerCase()
                        val locale = storage.langId!!.toLowerCase()
                        // The link and its language parameter are URL encoded together as one
                        // value, so link /a with locale en becomes %2Fa%3Flanguage%3Den.
                        val sliderUrl =
                            "https://$countryId.catalog.example/restApi/webview/link/?link=${
                                URLEncoder.encode("$link?language=$locale", "UTF-8")
                            }"

                        eventManager.dispatch(
                            WebEvents.OpenSliderProductScreen(
                                sliderUrl,
                                desc
                            )
                        )
                    } else if (slide.offer.isNotEmpty()) {
                        val productId = slide.offer

                        // An offer containing ampersands names a set of products. For example,
                        // 12&34 becomes 12-34 and is sent with the slide text as SliderClicked.
                        if (productId.contains("&")) {
                            val set =
                                productId.replace("&", "-")
                            eventManager.dispatch(
                                CatalogEvents.SliderClicked(
                                    set,
                                    slide.format.main.text
                                )
                            )
                        } else {
                            // A single offer id becomes a product carrying only that id. It is
                            // reported to metrics with the device id before the product is opened.
                            val product = CatalogProduct("", productId, 0f, "", "")
                            YandexMetrics.homeBanner(
                                storage.deviceImei,
                                product.identifier
                            )
                            eventManager.dispatch(CatalogEvents.ProductSelected(product))
                        }
                    }
                }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catalog_categories_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Subscriptions are registered before the requests below are dispatched, so replies to
        // those requests can reach handleEvents.
        this.eventManager.listen(CoreEvents.RefreshData::class.java)
        this.eventManager.listen(CatalogEvents.CategoriesLoaded::class.java)
        this.eventManager.listen(CatalogEvents.CategoriesImageLoaded::class.java)
        this.eventManager.listen(CatalogEvents.ProductsLoaded::class.java)
        this.eventManager.listen(CatalogEvents.ProductsImageLoaded::class.java)
        this.eventManager.listen(CatalogEvents.ProductInfoLoaded::class.java)
        this.eventManager.listen(CatalogEvents.SliderLoaded::class.java)
        this.eventManager.listen(CatalogEvents.SliderImageLoaded::class.java)
        this.eventManager.listen(CatalogEvents.BannerImageLoaded::class.java)
        this.eventManager.listen(CatalogEvents.BannerClosed::class.java)
        this.eventManager.listen(CatalogEvents.RecentlyProductsUpdated::class.java)
        this.eventManager.listen(CartEvents.ProductAdded::class.java)
        this.eventManager.listen(CoreEvents.Error::class.java)

        // Requests slider, banner and cart quantity data once each time the view is created.
        this.eventManager.dispatch(CatalogEvents.Slider())
        this.eventManager.dispatch(CatalogEvents.Banner())
        this.eventManager.dispatch(CartEvents.GetQuantityProducts())

        // The products tab is selected first, so the render call at the end shows the categories
        // list.
        this.selectTab(requireView().findViewById(R.id.tab_products))
        // Shows the category list. No load is requested here, because categories arrive only
        // through CategoriesLoaded.
        requireView().findViewById<Button>(R.id.tab_products).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                recyclerView.adapter = categoriesAdapter

                selectTab(view as Button)
            }
        })

        requireView().findViewById<Button>(R.id.tab_top).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // tabSelected still holds the previous tab here, because selectTab runs last. A
                // load is therefore sent on a switch from another tab or when no products are
                // held; a re-tap with products kept sends none.
                if (tabSelected != view || products.isEmpty()) {
                    eventManager.dispatch(CatalogEvents.ProductsLoad("top"))
                }

                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                recyclerView.adapter = productsAdapter

                selectTab(view as Button)
            }
        })

        requireView().findViewById<Button>(R.id.tab_promo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Same rule as the top tab, using the sale key.
                if (tabSelected != view || products.isEmpty()) {
                    eventManager.dispatch(CatalogEvents.ProductsLoad("sale"))
                }

                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                recyclerView.adapter = productsAdapter

                selectTab(view as Button)
            }
        })

        requireView().findViewById<Button>(R.id.tab_new).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Same rule as the top tab, using the new key.
                if (tabSelected != view || products.isEmpty()) {
                    eventManager.dispatch(CatalogEvents.ProductsLoad("new"))
                }

                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                recyclerView.adapter = productsAdapter

                selectTab(view as Button)
            }
        })

        // The search field acts only as a button that moves to the search menu item.
        requireView().findViewById<EditText>(R.id.searchBar)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    eventManager.dispatch(MainEvents.MoveToMenuItem(BottomMenuItem.Type.SEARCH))
                }
            })

        // The page change listener is this page, which feeds the wrap and auto-advance logic
        // below.
        requireView().findViewById<ViewPager>(R.id.promoView).adapter = pagerAdapter
        requireView().findViewById<ViewPager>(R.id.promoView).addOnPageChangeListener(this)

        // Starts the recently viewed request before the first render; its reply later fills the
        // horizontal strip.
        updateRecently()

        this.render()
        this.notificationIntentAction?.invoke()
    }

    override fun handleEvents(event: EventBus.Event) {
        // Any exception thrown while handling an event is logged and the event is skipped.
        try {
            when (event) {
                is CoreEvents.RefreshData -> {
                    // Shows the loader, then requests categories; the CategoriesLoaded branch
                    // stops the loader again.
                    this.eventManager.dispatch(LoaderEvents.StartLoader(this.controller))
                    this.eventManager.dispatch(CatalogEvents.CategoriesLoad())
                }
                is CatalogEvents.CategoriesLoaded -> {
                    this.eventManager.dispatch(LoaderEvents.StopProgressBar())
                    this.eventManager.dispatch(LoaderEvents.StopLoader(this.controller))

                    // Placeholder rows and any earlier categories are dropped before the new set
                    // is built.
                    this.categories.clear()

                    // Categories with identifier 102 are skipped at the top level. Every other
                    // category becomes an expandable item with one sub item per child.
                    for (category in event.categories.filter { it.identifier != 102 }) {
                        val item = CategoryItem(category)
                        category.children?.let {
                            for (child in it) item.addSubItem(CategorySubItem(child))
                        }

                        this.categories.add(item)
                    }

                    // An extra All products entry with identifier 1 and a bundled thumbnail is
                    // appended last. Its children are every loaded category, including the ones
                    // skipped above, but no sub items are added to its item.
                    val thumb = BitmapFactory.decodeResource(resources, R.drawable.all_products)
                    val all =
                        CatalogCategory(1, "all", getString(R.string.category_all_products_title), 0, "")
                    all.bitmap = thumb
                    event.categories.toMutableList().let { all.children = it }
                    this.categories.add(CategoryItem(all))

                    this.render()
                }
                is CatalogEvents.CategoriesImageLoaded -> {
                    this.updateCategory(event.category)
                }
                is CatalogEvents.RecentlyProductsUpdated -> {
                    // Items are appended rather than replaced; updateRecently clears the list
                    // before each request, so one reply fills it once.
                    for (recently in event.products) {
                        this.recentlyItems.add(
                            ProductItemSmall(
                                recently,
                                this.eventManager
                            )
                        )
                    }

                    // The received products are written back to recently storage before the strip
                    // is rebuilt.
                    CatalogRecentlyStorage(this.requireContext()).updateAll(event.products)
                    this.renderRecently()
                }
                is CatalogEvents.ProductsLoaded -> {
                    this.eventManager.dispatch(LoaderEvents.StopProgressBar())
                    this.eventManager.dispatch(LoaderEvents.StopLoader(this.controller))

                    this.products.clear()

                    // A product's category is the top-level category or child whose identifier
                    // equals the product section. The loop does not stop at a match, so the last
                    // match in list order wins; with no match the category stays null.
                    for (product in event.products) {
                        var category: CatalogCategory? = null

                        for (parent in this.categories) {
                            if (parent.category.identifier == product.section) {
                                category = parent.category
                            } else parent.category.children?.let {
                                for (child in it) {
                                    if (child.identifier == product.section) category = child
                                }
                            }
                        }

                        // Products are wrapped only while the page is attached to a context;
                        // otherwise they are dropped from this load.
                        if (this.getContext() != null) {
                            this.products.add(
                                ProductItem(
                                    this.storage,
                                    product,
                                    this.eventManager,
                                    category
                                )
                            )
                        }
                    }

                    // On a product tab, render clears every item's category again before the list
                    // is shown.
                    this.render()
                }
                is CatalogEvents.ProductsImageLoaded -> {
                    // Only the first product and the first recently item with the same identifier
                    // are redrawn, and either may be missing.
                    val productItem = this.products
                        .firstOrNull {
                            it.product.identifier == event.product.identifier
                        }
                    if (productItem != null) {
                        this.productsAdapter.updateItem(productItem)
                    }

                    val recentlyItem: ProductItemSmall? = this.recentlyItems
                        .firstOrNull {
                            it.product.identifier == event.product.identifier
                        }
                    recentlyItem?.let {
                        this.recentlyAdapter.updateItem(it)
                    }
                }
                is CatalogEvents.SliderImageLoaded -> {
                    // Slide images arrive one at a time and are appended until their count matches
                    // promosSize.
                    this.promos.add(event.slider)

                    if (this.promos.size == this.promosSize) {
                        // Duplicate the edge slides so the pager can wrap around.
                        if (promosSize > 1) {
                            // Example with slides a, b, c: inserting the last slide gives c, a, b,
                            // c, and then appending the entry at index 1 gives c, a, b, c, a.
                            this.promos.add(0, this?.promos?.last()!!)
                            this.promos.add(this?.promos?.get(1)!!)
                        }
                        this.pagerAdapter.slides = this.promos

                        if (requireView().findViewById<ViewPager>(R.id.promoView) != null) {
                            this.pagerAdapter.notifyDataSetChanged()
                        }

                        // Selects the first real slide so its timer starts: position 1 when edge
                        // copies were added, 0 for a single slide.
                        this.onPageSelected(if (promos.size <= 1) 0 else 1)
                    }
                }
                is CatalogEvents.SliderLoaded -> {
                    // Only the count is kept; the slides themselves come in through
                    // SliderImageLoaded.
                    this.promosSize = event.slides.size
                }
                is CartEvents.ProductAdded -> {
                    // Redraws the matching product when it is in the feed, and shows the
                    // added-to-cart toast in every case.
                    val item = this.products
                        .firstOrNull {
                            it.product.identifier == event.identifier
                        }
                    if (item != null) this.productsAdapter.updateItem(item)
                    Toast.makeText(
                        this.requireContext(),
                        getString(R.string.catalog_detail_screen_product_added_to_cart),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                is CatalogEvents.BannerImageLoaded -> {
                    // Once storage records that the banner was closed, later banner images are
                    // ignored.
                    if (!storage.isBannerClosed) {
                        val frameLayout = requireView().findViewById<FrameLayout>(R.id.bannerFragmentContainer)
                        frameLayout.visibility = View.VISIBLE
                        val bannerFragment = BannerFragment()
                        bannerFragment.banner = event.banner
                        // The close callback only records the flag; the container is hidden in the
                        // BannerClosed branch.
                        bannerFragment.onClickClose = object : View.OnClickListener {
                            override fun onClick(p0: View?) {
                                storage.isBannerClosed = true
                            }

                        }

                        var listener: View.OnClickListener? = null;

                        // A banner click opens a product only when the banner carries a non-empty
                        // code, which is used as the product id. Otherwise the click listener
                        // stays null.
                        if (bannerFragment.banner.code != null && bannerFragment.banner.code != "") {
                            listener = object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val productId = bannerFragment.banner.code.toString()
                                    val product = CatalogProduct("", productId, 0f, "", "")
                                    eventManager.dispatch(CatalogEvents.ProductSelected(product))
                                }
                            }
                        }

                        bannerFragment.onClickBanner = listener
                        // Replacing rather than adding keeps at most one banner fragment in the
                        // container.
                        this.childFragmentManager.beginTransaction()
                            .replace(R.id.bannerFragmentContainer, bannerFragment)
                            .commit()
                    }
                }
                is CatalogEvents.BannerClosed -> {
                    // Only the container is hidden; the banner fragment stays attached inside it.
                    val frameLayout = requireView().findViewById<FrameLayout>(R.id.bannerFragmentContainer)
                    frameLayout.visibility = View.GONE
                }
                is CoreEvents.Error -> this.productsAdapter.updateDataSet(this.products.toList())
                else -> super.handleEvents(event)
            }
        } catch (e: Exception) {
            Log.e("CatalogCategoriesPage", "Event handling failed", e)
        }
    }

    /**
     * Copies a newly loaded bitmap onto the shown category item and redraws it. When no held
     * category has that identifier, the position is -1, and the update runs only if the adapter
     * returns a CategoryItem there.
     */
    private fun updateCategory(category: CatalogCategory) {
        // The adapter position of the matching category item is looked up in the adapter.
        val index =
            this.categories.firstOrNull {
                it.category.identifier == category.identifier
            }?.let { this.categoriesAdapter.getGlobalPositionOf(it) } ?: -1

        val item = this.categoriesAdapter.getItem(index)

        if (item is CategoryItem && item != null) {
            item.category.bitmap = category.bitmap
            categoriesAdapter.updateItem(index, item, null)
        }
    }

    /**
     * Pushes the list the selected tab needs into its adapter and reattaches that adapter to the
     * shared recycler. It then sets a new layout manager and animator, and rebuilds the recently
     * strip.
     */
    private fun render() {
        // Nothing is drawn unless the view exists. The data stays in the lists until the
        // next render call.
        if (this.view != null) {
            if (this.tabSelected == requireView().findViewById<Button>(R.id.tab_products)) {
                this.categoriesAdapter.updateDataSet(this.categories as List<IFlexible<*>>)
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                recyclerView.adapter = this.categoriesAdapter
            } else {
                // Categories are cleared on every product item before display, so rendered items
                // never keep the category found in ProductsLoaded.
                for (it in this.products) {
                    it.category = null
                }

                this.productsAdapter.updateDataSet(this.products as List<IFlexible<*>>)
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                recyclerView.adapter = this.productsAdapter
                // The listener receives the live list, so its clicks stay in step with what the
                // adapter shows.
                this.productsListener.items = products
            }

            requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
            requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(context)

            renderRecently()
        }
    }

    /**
     * Shows the strip only when it has items, building a fresh adapter and listener from list
     * copies on each call. With no items, the layout is left as it was.
     */
    private fun renderRecently() {
        if (recentlyItems.isNotEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.recentlyLayout).visible()

            requireView().findViewById<RecyclerView>(R.id.recently).itemAnimator = DefaultItemAnimator()
            requireView().findViewById<RecyclerView>(R.id.recently).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            this.recentlyAdapter = FlexibleAdapter(
                this.recentlyItems.toList(),
                RecentlyListener(this.storage, this.eventManager, this.recentlyItems.toList())
            )
            this.recentlyAdapter.setMode(SelectableAdapter.Mode.SINGLE)
            requireView().findViewById<RecyclerView>(R.id.recently).adapter = this.recentlyAdapter
        }
    }

    /**
     * Leaf categories open their category. Categories with sub items only scroll the page, and
     * placeholder rows do nothing. Every path returns true.
     */
    override fun onItemClick(view: View?, position: Int): Boolean {
        val item = this.categoriesAdapter.getItem(position)

        if (item is CategoryItem) {
            if (!item.isPlaceholder) {
                if (item.subItemsCount == 0) {
                    YandexMetrics.homeOpenChapter(storage.deviceImei, item.category.name)
                    this.eventManager.dispatch(CatalogEvents.CategorySelected(item.category))
                    return true
                } else {
                    this.requireView().findViewById<RecyclerView>(R.id.recycler).requestLayout()
                    this.requireView().findViewById<NestedScrollView>(R.id.baseScroll).requestLayout()
                    // The scroll target is the header height plus the tabs height plus position
                    // times the root view height. With a 200 px header, 100 px tabs, position 2
                    // and a 1500 px root, it scrolls to 3300.
                    this.requireView().findViewById<NestedScrollView>(R.id.baseScroll)
                        .scrollTo(0, this.requireView().findViewById<ConstraintLayout>(R.id.header).height + this.requireView().findViewById<LinearLayout>(R.id.tabs).height + (position * this.requireView().height))
                    return true
                }
            }
        }

        if (item is CategorySubItem) {
            // Sub items open their own category and report it to metrics.
            YandexMetrics.homeOpenChapter(storage.deviceImei, item.category.name)
            this.eventManager.dispatch(CatalogEvents.CategorySelected(item.category))
        }

        return true
    }

    private fun selectTab(tab: Button) {
        // Checked before tabSelected changes, so it is true only when the same button is tapped
        // again.
        val retap = tab == this.tabSelected
        this.tabSelected?.isSelected = false
        tab.isSelected = true
        this.tabSelected = tab

        // The products tab lists categories. The other tabs show two placeholder rows until
        // ProductsLoaded arrives; a re-tap of the selected tab with products held keeps them.
        if (this.tabSelected == requireView().findViewById<Button>(R.id.tab_products)) {
            this.categoriesAdapter.updateDataSet(this.categories as List<IFlexible<*>>)
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
            recyclerView.adapter = this.categoriesAdapter
        } else if (!retap || this.products.isEmpty()) {
            val product = CatalogProduct("", "", 0f, "", "")
            val placeholder = ProductItemPlaceholder(product)
            val placeholders = arrayListOf<IFlexible<*>>(placeholder, placeholder)
            this.productsAdapter.updateDataSet(placeholders)
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
            recyclerView.adapter = this.productsAdapter
        }

        // Each selection scrolls the page so the tab row sits at the top.
        this.requireView().findViewById<NestedScrollView>(R.id.baseScroll)
            .scrollTo(0, this.requireView().findViewById<LinearLayout>(R.id.tabs).y.toInt())
    }

    /**
     * Asks for fresh data on the stored recently viewed products. The stored order is reversed, so
     * stored a, b, c is sent as c-b-a; with nothing stored, the request carries an empty id list.
     */
    private fun updateRecently() {
        this.recentlyItems.clear()

        val storage = CatalogRecentlyStorage(this.requireContext())
        val ids: List<String> = storage.all().reversed().map { it.identifier }
        val recently: String = ids.joinToString("-")

        this.eventManager.dispatch(CatalogEvents.UpdateRecentlyProducts(recently))
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Keeps the carousel looping while the user drags across one of the edge copies.
        setScrollingDirection(positionOffset)

        // Jump between the duplicated edge slides and the real ones while dragging.
        if (myState == ViewPager.SCROLL_STATE_DRAGGING && position == 0) {
            if (currentDirection == Direction.LEFT) {
                // From the leading copy, LEFT jumps without animation to position promosSize + 1,
                // and RIGHT scrolls to the first real slide at position 1.
                requireView().findViewById<ViewPager>(R.id.promoView).setCurrentItem(promosSize + 1, false)
            } else if (currentDirection == Direction.RIGHT) {
                requireView().findViewById<ViewPager>(R.id.promoView).setCurrentItem(1, true)
            }
        } else if (myState == ViewPager.SCROLL_STATE_DRAGGING && position == promosSize + 1) {
            // At the trailing copy, LEFT scrolls to one before the last selected position, and
            // RIGHT jumps without animation to position 1.
            if (currentDirection == Direction.LEFT) {
                requireView().findViewById<ViewPager>(R.id.promoView).setCurrentItem(currentPosition - 1, true)
            } else if (currentDirection == Direction.RIGHT) {
                requireView().findViewById<ViewPager>(R.id.promoView).setCurrentItem(1, false)
            }
        }
    }

    /**
     * An offset at or below 0.5 gives RIGHT and above it gives LEFT. For example, 0.2 gives RIGHT
     * and 0.7 gives LEFT, while exactly 0.5 is caught by the first branch.
     */
    private fun setScrollingDirection(positionOffset: Float) {
        if ((1 - positionOffset) >= 0.5) {
            currentDirection = Direction.RIGHT
        } else if ((1 - positionOffset) <= 0.5) {
            currentDirection = Direction.LEFT
        }
    }

    /**
     * Restarts the auto-advance timer for the slide at position, using that slide's delay in
     * seconds; a delay of 5 moves the pager 5000 ms later.
     */
    override fun onPageSelected(position: Int) {
        currentPosition = position
        val current: Slide = promos[position]
        val delay = current.delay

        this.killTimer()
        this.timer = Timer()
        this.timer?.schedule(object : TimerTask() {
            override fun run() {
                // The timer runs on its own thread, so the page move is posted to the main looper.
                Handler(Looper.getMainLooper()).post {
                    // From the last real slide the pager returns to position 1; otherwise it moves
                    // one forward. With three slides, position 3 goes to 1 and position 2 goes to
                    // 3.
                    if (promosSize == position) {
                        val pager =
                            requireView().findViewById<ViewPager>(R.id.promoView)
                        pager?.setCurrentItem(1)
                    } else {
                        val pager =
                            requireView().findViewById<ViewPager>(R.id.promoView)
                        pager?.setCurrentItem(position + 1)
                    }
                }
            }
        }, delay * 1000L)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Recorded for onPageScrolled, which wraps only while dragging.
        this.myState = state
    }

    private fun askUseFingerprintForAuth() {
        this.eventManager.dispatch(
            CoreEvents.ShowAlert(
                this.getString(R.string.auth_title),
                this.getString(R.string.auth_fingerprint_ask_user),
                this.getString(R.string.auth_fingerprint_ask_user_positive_action),
                true,
                this.getString(R.string.auth_fingerprint_ask_user_negative_action),
                {
                    this.eventManager.dispatch(CoreEvents.UseFingerprint(false))
                },
                {
                    this.eventManager.dispatch(CoreEvents.UseFingerprint(true))
                }
            )
        )
    }

    /**
     * Cancels the pending advance and drops the timer; with no timer set, nothing is cancelled.
     */
    private fun killTimer() {
        this.timer?.cancel()
        this.timer = null
        Runtime.getRuntime().gc()
    }

    override fun onPause() {
        super.onPause()
        // Auto-advance stops while paused and starts again on resume.
        this.killTimer()
    }

    override fun onResume() {
        super.onResume()
        // The timer restarts at the last selected position only once every slide image has
        // arrived.
        if (promosSize > 0 && promos.size >= promosSize) onPageSelected(currentPosition)
    }

    /**
     * Detaches both recyclers and stops the timer before the view is destroyed. tabSelected is
     * reset, so the next selectTab treats the products tab as a new choice.
     */
    override fun onDestroyView() {

        this.categoriesAdapter.clear()
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = null
        this.tabSelected = null
        this.killTimer()

        requireView().findViewById<RecyclerView>(R.id.recently).adapter = null

        super.onDestroyView()
    }
}
