/*
 * Shows the favorites list and keeps it in step with bus events. When the view is created it
 * requests a load; each FavoritesLoaded rebuilds the product rows, asks for their images and
 * renders. Image, cart and removal events patch single rows, while a toggle from anywhere triggers
 * a fresh load. Rendering needs a resumed page, so earlier calls set renderPending and onResume
 * finishes them. The adapter and the products listener must both receive each new list.
 */
package com.garrorel.app.components.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.catalog.items.products.ProductItem
import com.garrorel.app.components.catalog.items.products.ProductItemPlaceholder
import com.garrorel.app.components.catalog.listeners.CatalogProductsListener
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.AppStorage

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.IFlexible

class FavoritesPage(
    val storage: AppStorage
) : MainPage() {

    /**
     * Current product rows; the list is replaced on each load, so lookups after that see only the
     * latest products.
     */
    var items = mutableListOf<ProductItem>()
    private lateinit var adapter: FlexibleAdapter<IFlexible<*>>
    private lateinit var catalogProductListener: CatalogProductsListener
    /**
     * Set when render is asked for while the page is not resumed; cleared once a render runs.
     */
    private var renderPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Local list shadowing the field: the adapter starts with a single placeholder row until
        // the first load is rendered.
        val items = mutableListOf<IFlexible<*>>()
        items.add(ProductItemPlaceholder())
        // The listener gets a copy of the field, which is still empty here. It is refreshed
        // through its items property.
        catalogProductListener = CatalogProductsListener(eventManager, this.items.toList())

        eventManager.listen(FavoritesEvents.FavoritesLoaded::class.java)
        eventManager.listen(CatalogEvents.ProductsImageLoaded::class.java)
        eventManager.listen(CartEvents.ProductAdded::class.java)
        eventManager.listen(FavoritesEvents.FavoritesRemoved::class.java)
        eventManager.listen(FavoritesEvents.FavoritesAdded::class.java)

        adapter = FlexibleAdapter(items.toList(), catalogProductListener)

        // Single selection mode
        adapter.mode = 1

        YandexMetrics.favoritesScreen(storage.deviceImei)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorites_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requested before the recycler is wired; if the reply comes before the page is resumed,
        // render defers it to onResume.
        eventManager.dispatch(FavoritesEvents.FavoritesLoad())

        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(
            FlexibleItemDecoration(context!!)
        )

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            eventManager.dispatch(MainEvents.ClosePage())
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is FavoritesEvents.FavoritesLoaded) {
            // A new list instance rather than a clear, so rows from a previous load never linger.
            items = mutableListOf()

            for (p in event.favorites) {
                // Products are skipped while the page is detached, so a late reply can yield an
                // empty list; each kept product also has its image requested.
                if (context != null) {
                    eventManager.dispatch(CatalogEvents.ProductImageLoad(p))
                    items.add(ProductItem(storage, p, eventManager))
                }
            }

            // The listener gets a snapshot here and the field itself again in render.
            catalogProductListener.items = this.items.toList()

            render()
        } else if (event is CatalogEvents.ProductsImageLoaded) {
            updateProduct(event.product)
        } else if (event is CartEvents.ProductAdded) {

            // Matched by identifier, since the cart event carries only that; the toast shows even
            // when no row matches.
            val productItem = items.find {
                it.product.identifier == event.identifier
            }

            if (productItem != null) {
                adapter.updateItem(productItem)
            }

            Toast.makeText(
                context!!,
                getString(R.string.catalog_detail_screen_product_added_to_cart), Toast.LENGTH_SHORT
            ).show()
        } else if (event is FavoritesEvents.FavoritesAdded) {
            // A toggle the server took, from this page or a product page: the list is reloaded.
            eventManager.dispatch(FavoritesEvents.FavoritesLoad())
        } else if (event is FavoritesEvents.FavoritesRemoved) {

            // Removal is local only: the row is dropped and metrics are logged, with no backend
            // call or reload.
            val item = items.find {
                it.product.identifier == event.product.identifier
            }

            item?.let {
                YandexMetrics.favoritesRemoveProduct(
                    storage.deviceImei,
                    it.product.identifier
                )
                items.remove(it)
            }

            // Renders even when nothing matched, which refreshes the count and the empty state.
            render()
        }
    }

    override fun onResume() {
        super.onResume()
        if (renderPending) {
            render()
        }
    }

    private fun render() {

        // The view is not touched before resume; the flag lets onResume redo the latest state,
        // since render always reads the current items field.
        if (!isResumed) {
            renderPending = true
            return
        }
        renderPending = false

        // FavoritesUpdated mirrors what is shown: true with rows, false when the empty block
        // appears.
        if (items.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recycler).visible()
            requireView().findViewById<ConstraintLayout>(R.id.emptyBlock).gone()
            eventManager.dispatch(FavoritesEvents.FavoritesUpdated(true))
        } else {
            eventManager.dispatch(FavoritesEvents.FavoritesUpdated(false))
            requireView().findViewById<ConstraintLayout>(R.id.emptyBlock).visible()
        }

        adapter.updateDataSet(items.toList())
        catalogProductListener.items = items
        // The count is appended to the title, so three rows give the title followed by " (3)".
        requireView().findViewById<TextView>(R.id.title).text =
            getString(R.string.favorite_screen_title) + " (${items.size})"
    }

    private fun updateProduct(product: CatalogProduct) {
        // Swaps in the fresh product, carrying its bitmap, and redraws only that row; products
        // with no matching row are ignored.
        val productItem = items.find {
            it.product.identifier == product.identifier
        }

        productItem?.let {
            it.product = product
            it.product.bitmap = product.bitmap
            adapter.updateItem(it)
        }
    }

}
