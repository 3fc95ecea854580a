/*
 * Shows a category's products in a RecyclerView driven by a FlexibleAdapter, first as two
 * placeholder rows and then as ProductItem rows once products arrive. onViewCreated picks the
 * banner or profile toolbar, builds the adapter and subscribes to events. handleEvents then sends
 * loaded or slider products into render, cart additions and product images into row refreshes, and
 * category images into updateImage. products holds the raw data and items the rows built from it;
 * render rebuilds items and hands fresh copies to the listener and the adapter.
 */
package com.garrorel.app.components.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.common.Metrics
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.catalog.items.products.ProductItem
import com.garrorel.app.components.catalog.items.products.ProductItemPlaceholder
import com.garrorel.app.components.catalog.listeners.CatalogProductsListener
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.setMargins
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.CatalogCategory
import com.garrorel.app.utils.AppStorage

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.SelectableAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.IFlexible

class CatalogProductsScreen(
	val storage: AppStorage
) : BaseScreen() {
	lateinit var adapter: FlexibleAdapter<IFlexible<*>>
	/**
	 * Raw products behind the rows: ProductsLoaded replaces its contents, while
	 * ProductsFromSliderLoaded appends to them.
	 */
	private var products = arrayListOf<CatalogProduct>()
	private val productsListener: CatalogProductsListener = CatalogProductsListener(eventManager, listOf())
	/**
	 * Rows rebuilt from products on each render(true); cart and image events find a row here by
	 * its product identifier.
	 */
	var items = mutableListOf<ProductItem>()

	var currentCategory: CatalogCategory? = null
	var mainCategory: CatalogCategory? = null
	/**
	 * When non-null, onViewCreated switches the screen to the banner toolbar and shows this text
	 * as its title.
	 */
	var titleFromBanner: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		eventManager.listen(CatalogEvents.CategoriesImageLoaded::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_catalog_products_list, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		setClosable(true)
		requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
			eventManager.dispatch(MainEvents.CloseScreenWithMenu())
		}

		requireView().findViewById<ImageView>(R.id.backBanner).setOnClickListener {
			eventManager.dispatch(MainEvents.CloseScreenWithMenu())
		}

		// Banner mode hides the profile toolbar and pushes the list 56dp down; otherwise the
		// profile toolbar is shown, the banner toolbar is hidden and the offset is 3dp.
		if(titleFromBanner!=null) {
			requireView().findViewById<ConstraintLayout>(R.id.toolbarProfile).gone()
			requireView().findViewById<RecyclerView>(R.id.recycler).setMargins(0, Metrics.dpToPx(56), 0, 0)
			requireView().findViewById<TextView>(R.id.titleBanner).setText(titleFromBanner)

		} else {

			requireView().findViewById<ConstraintLayout>(R.id.toolbarProfile).visible()
			requireView().findViewById<ConstraintLayout>(R.id.toolbarBanner).gone()
			requireView().findViewById<RecyclerView>(R.id.recycler).setMargins(0, Metrics.dpToPx(3), 0, 0)
		}

		// The listener and the adapter each get a copy of the current items, so later changes to
		// items need the items assignment and updateDataSet again.
		productsListener.items = items.toList()
		adapter = FlexibleAdapter(items.toList(), productsListener)

		eventManager.listen(CoreEvents.RefreshData::class.java)

		eventManager.listen(CatalogEvents.ProductsLoaded::class.java)
		eventManager.listen(CatalogEvents.ProductsImageLoaded::class.java)

		eventManager.listen(CatalogEvents.ProductsFromSliderLoaded::class.java)

		eventManager.listen(CartEvents.ProductAdded::class.java)

		requireView().findViewById<TextView>(R.id.title).setText(currentCategory?.name)

		// With no products yet, render(false) shows two placeholder rows until a products event
		// arrives.
		render(false)
		updateImage()
	}

	override fun handleEvents(event: EventBus.Event) {
		if (event is CoreEvents.RefreshData) {
			// Only starts the loader; fresh data shows up later as a ProductsLoaded event.
			eventManager.dispatch(LoaderEvents.StartLoader(parentController))
		} else if (event is CatalogEvents.ProductsLoaded) {
			eventManager.dispatch(LoaderEvents.StopProgressBar())
			eventManager.dispatch(LoaderEvents.StopLoader(parentController))
			products.clear()
			products.addAll(event.products)

			render(true)
		} else if (event is CatalogEvents.ProductsFromSliderLoaded){
			products.addAll(event.product)
			// Sorting a Boolean key descending puts available products (true) ahead of unavailable
			// ones; the sort is stable, so each group keeps its arrival order.
			if(products.size > 1){
				products.sortByDescending {
					it.isAvailable
				}
			}
			eventManager.dispatch(LoaderEvents.StopProgressBar())
			eventManager.dispatch(LoaderEvents.StopLoader(parentController))
			render(true)
		} else if (event is CartEvents.ProductAdded) {
			// Only the first row with a matching identifier is redrawn; if none matches, nothing
			// happens.
			items.firstOrNull { item -> item.product.identifier == event.identifier }?.let {
				adapter.updateItem(it)
			}
		} else if (event is CatalogEvents.ProductsImageLoaded){
			updateProduct(event.product)
		} else if (event is CatalogEvents.CategoriesImageLoaded){
			updateImage()
		} else {
			super.handleEvents(event)
		}
	}

	private fun updateProduct(product: CatalogProduct){
		items.firstOrNull { item -> item.product.identifier == product.identifier }?.let {
			// The new bitmap is copied into the row's own product before redrawing, because the
			// row does not hold the event's product object.
			it.product.bitmap = product.bitmap
			adapter.updateItem(it)
		}
	}

	private fun render(isProductsLoaded: Boolean) {

		if (isProductsLoaded) {
			items.clear()
			products.forEach {
				// Products are skipped while the screen has no context, so items can end up
				// shorter than products.
				if (context != null) {
					// Find the product's section among the category's children, or else among their subcategories
					var category: CatalogCategory? = null
					// Checks direct children and then their subcategories, and every match
					// overwrites category, so the last match wins. For example, a section equal to
					// a grandchild's identifier gives that grandchild. With no currentCategory or
					// no match, category stays null.
					currentCategory?.let { mCategory ->
						mCategory.children?.forEach { itCategory ->
							if(itCategory.identifier == it.section) {
								category = itCategory
							} else {
								itCategory.children?.forEach { itSubCategory ->
									if(itSubCategory.identifier == it.section) {
										category = itSubCategory
									}
								}
							}

						}
					}

					items.add(ProductItem(storage, it, eventManager, category))
				}
			}

			productsListener.items = items.toList()
			// The listener gets a copy, but the adapter is handed items itself through the cast.
			adapter.updateDataSet(items as List<IFlexible<*>>)
		} else {
			// A blank product feeds the placeholder, and the same placeholder instance is listed
			// twice to make two skeleton rows.
			val product = CatalogProduct("", "", 0f, "", "")
			val placeholder = ProductItemPlaceholder(product)

			adapter.updateDataSet(arrayListOf<IFlexible<*>>(placeholder, placeholder))
		}

		adapter.mode = SelectableAdapter.Mode.SINGLE

		requireView().findViewById<RecyclerView>(R.id.recycler).visible()
		requireView().findViewById<RecyclerView>(R.id.recycler).apply {
			setAdapter(this@CatalogProductsScreen.adapter)
			setHasFixedSize(true)
			setItemAnimator(DefaultItemAnimator())
			setLayoutManager(LinearLayoutManager(this@CatalogProductsScreen.context))
			// render runs on every load, so this check keeps decorations from stacking up.
			if (itemDecorationCount == 0) {
				addItemDecoration(FlexibleItemDecoration(requireContext()))
			}
		}

		requireView().findViewById<TextView>(R.id.title).setText(currentCategory?.name)

		updateImage()
	}

	private fun updateImage(){
		// Once mainCategory is set, its bitmap is used even if that bitmap is null; a null bitmap
		// clears the header image.
		val bitmap = if(mainCategory!=null){
			mainCategory?.bitmap
		} else {
			currentCategory?.bitmap
		}

		requireView().findViewById<ImageView>(R.id.headerBackground).setImageBitmap(bitmap)
	}
}
