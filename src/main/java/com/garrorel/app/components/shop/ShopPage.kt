/*
 * Shows the catalog's category tree in a list where each category row expands to show its
 * subcategories. A RefreshData event starts the loader and requests categories. The
 * CategoriesLoaded reply stops the loader and rebuilds the list, and later per-category image
 * events patch single rows. Tapping a subcategory sends CategorySelected, while tapping a category
 * only toggles it open or shut.
 */
package com.garrorel.app.components.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrorel.app.R
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.items.CategoryItem
import com.garrorel.app.components.catalog.items.CategorySubItem
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.CatalogCategory
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.SelectableAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.IFlexible
import kotlinx.android.synthetic.main.fragment_catalog_categories_list.*

class ShopPage : MainPage(), FlexibleAdapter.OnItemClickListener {

    lateinit var adapter: FlexibleAdapter<IFlexible<*>>
    // Top-level rows from the latest render; updateCategory searches these to find the row for an
    // incoming image.
    var items: MutableList<CategoryItem> = mutableListOf()
    var cc = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_catalog_categories_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers for the three events handled below; anything else falls through to the
        // parent's handler.
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(CatalogEvents.CategoriesLoaded::class.java)
        eventManager.listen(CatalogEvents.CategoriesImageLoaded::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.RefreshData -> {
                // Starts a round trip in which the loader stays on until CategoriesLoaded arrives
                // and stops it.
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(CatalogEvents.CategoriesLoad())
            }
            is CatalogEvents.CategoriesLoaded -> {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                eventManager.dispatch(LoaderEvents.StopLoader(this))
                render(event.categories)
            }
            is CatalogEvents.CategoriesImageLoaded -> {
                updateCategory(event.category)
            }
            else -> super.handleEvents(event)
        }
    }

    fun updateCategory(category: CatalogCategory) {
        // The index is the adapter position of the row from items. It is -1 for an unknown category, and getItem returns null
        // for that. The cast skips any position that holds no CategoryItem, so in both cases
        // nothing is updated.
        val row = items.firstOrNull { it.category.identifier == category.identifier }
        val index = if (row == null) -1 else adapter.getGlobalPositionOf(row)
        (adapter.getItem(index) as? CategoryItem)?.let {
            // Only the bitmap is copied onto the row's existing category, and updateItem then
            // redraws that one position.
            it.category.bitmap = category.bitmap
            adapter.updateItem(index, it, null)
        }
    }

    fun render(categories: List<CatalogCategory>) {
        // Each render discards the old rows and builds a fresh adapter from a copy of them, so a
        // reload replaces the whole list. For example, three categories with two children each
        // yield three top rows holding two sub-items apiece.
        items.clear()
        for (category in categories) {
            val item = CategoryItem(category)
            category.children?.forEach { c ->
                item.addSubItem(CategorySubItem(c))
            }
            items.add(item)
        }
        adapter = FlexibleAdapter(items.toList(), this)
        // Single mode lets at most one row be selected at a time.
        adapter.mode = SelectableAdapter.Mode.SINGLE
        recycler.visible()
        recycler.adapter = adapter
        recycler.setHasFixedSize(true)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.layoutManager = LinearLayoutManager(context)
        // Render runs on every reload, so the divider decoration is added only the first time to
        // keep spacing from stacking up.
        if (recycler.itemDecorationCount == 0)
            recycler.addItemDecoration(FlexibleItemDecoration(requireContext()))
    }

    override fun onItemClick(view: View, position: Int): Boolean {
        // Positions without an item are ignored, and the click is always reported as handled by
        // returning true.
        adapter.getItem(position)?.let {
            if (it is CategoryItem)
                it.updateExpanded()
            else if (it is CategorySubItem)
                eventManager.dispatch(CatalogEvents.CategorySelected(it.category))
        }
        return true
    }
}
