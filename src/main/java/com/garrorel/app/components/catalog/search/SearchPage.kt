/*
 * Runs a product search screen whose list is filled from events on the shared event bus rather
 * than from direct calls. onCreate registers the event types this page handles, creates the
 * history repository and asks for search hints. onViewCreated then wires the query field, the
 * result list and the history list. Every query of three or more characters dispatches a find
 * request, and handleEvents turns the replies into list contents and visibility changes. The
 * mutable items list backs the result adapter, and click positions index into it, so the two must
 * be updated together.
 */
package com.garrorel.app.components.catalog.search

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.common.Metrics
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.catalog.items.products.ProductItem
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.catalog.search.history.SearchHistoryQuery
import com.garrorel.app.components.catalog.search.history.SearchHistoryRepository
import com.garrorel.app.components.catalog.search.items.HistoryItem
import com.garrorel.app.components.catalog.search.listeners.HistoryListener
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.AppStorage
import com.nex3z.flowlayout.FlowLayout
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.IFlexible
import java.util.Date

/**
 * Uses storage for the device identifier passed to analytics calls and to each ProductItem it
 * builds.
 */
class SearchPage(val storage: AppStorage) : MainPage(), FlexibleAdapter.OnItemClickListener {

    /**
     * Always handed a fresh copy made with items.toList(), so it never shares the items list
     * itself.
     */
    lateinit var adapter: FlexibleAdapter<IFlexible<*>>
    private lateinit var historyAdapter: FlexibleAdapter<IFlexible<*>>
    private var hints: List<String> = emptyList()
    /**
     * Kept in the same order as the adapter's data, because onItemClick and updateProduct index
     * into it directly.
     */
    var items: MutableList<ProductItem> = mutableListOf()
    /**
     * Assigned in onCreate only when a context exists, and must be set before the history views
     * are configured.
     */
    private lateinit var history: SearchHistoryRepository


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            history = SearchHistoryRepository(it)
        }

        // Only event types registered here reach handleEvents.
        eventManager.listen(SearchUIEvents.UIFound::class.java)
        eventManager.listen(SearchEvents.SearchHintsLoaded::class.java)
        eventManager.listen(CatalogEvents.ProductsImageLoaded::class.java)
        eventManager.listen(SearchEvents.SearchHistoryAdd::class.java)
        eventManager.listen(CatalogEvents.NoFoundProducts::class.java)
        eventManager.listen(CartEvents.ProductAdded::class.java)

        // The reply arrives as SearchHintsLoaded and is rendered by updateHints.
        val event = SearchEvents.SearchHintsLoad()
        eventManager.dispatch(event)

        YandexMetrics.homeOpenSearch(storage.deviceImei)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catalog_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.searchClose).setOnClickListener {
            // Clearing the text fires onTextChanged with an empty string, which resets the list
            // state before the button is hidden.
            requireView().findViewById<EditText>(R.id.searchQuery).setText("")
            requireView().findViewById<ImageView>(R.id.searchClose).gone()
        }

        // Returning true consumes the action so the keyboard only closes; searching already
        // happens on each text change.
        requireView().findViewById<EditText>(R.id.searchQuery).setOnEditorActionListener { _, _, _ ->
            hideKeyboard()
            true
        }

        requireView().findViewById<EditText>(R.id.searchQuery).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Typing "ab" to "abc" has length 3, so it dispatches a find request. Deleting from
            // "abc" to "ab" gives before 1 and count 0, so the result list is emptied instead.
            // Typing "a" to "ab" changes nothing in the list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length > 2) {

                        val event = SearchUIEvents.UIFind(s.toString())
                        eventManager.dispatch(event)

                        YandexMetrics.searchProduct(storage.deviceImei, s.toString());
                    } else if (before > count) {
                        items.clear()
                        adapter.updateDataSet(items.toList())
                    }
                    if (s.isNotEmpty()) {
                        requireView().findViewById<ImageView>(R.id.searchClose).visible()
                    } else {
                        requireView().findViewById<ImageView>(R.id.searchClose).gone()
                    }

                    // Below three characters, the empty-result block is hidden and the hint tags
                    // replace the list.
                    if (s.length < 3) {
                        requireView().findViewById<ConstraintLayout>(R.id.emptyBlock).gone()
                        updateState(false)
                    }

                    requireView().findViewById<EditText>(R.id.searchQuery).imeOptions = EditorInfo.IME_ACTION_SEARCH
                }
            }

        })

        // This page is the click listener, so taps on result rows come back through onItemClick.
        adapter = FlexibleAdapter(items.toList(), this)
        // single selection mode
        adapter.mode = 1
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(
            FlexibleItemDecoration(requireContext())
        )

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            val event = MainEvents.ClosePage()
            eventManager.dispatch(event)
        }

        // configureHistoryView creates historyAdapter, which updateHistoryView needs, so it has to
        // run first.
        configureHistoryView()

        updateHistoryView()

        // Hints are shown by default until a query returns results.
        updateState(false)

        requireView().findViewById<EditText>(R.id.searchQuery).isFocusableInTouchMode = true
        requireView().findViewById<EditText>(R.id.searchQuery).requestFocus()

        // Focus is requested first so the soft keyboard has a target when it is shown.
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager.showSoftInput(requireView().findViewById(R.id.searchQuery), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Each branch matches one of the event types registered in onCreate.
     */
    override fun handleEvents(event: EventBus.Event) {

        if (event is CatalogEvents.NoFoundProducts) {
            requireView().findViewById<ConstraintLayout>(R.id.emptyBlock).visible()
            requireView().findViewById<TextView>(R.id.contentTitle).gone()
            YandexMetrics.searchProductResult(storage.deviceImei, requireView().findViewById<EditText>(R.id.searchQuery).text.toString(), "0");
        } else if (event is SearchUIEvents.UIFound) {
            if (event.products.isEmpty()) {
                if (requireView().findViewById<EditText>(R.id.searchQuery).text.length < 2) {
                    requireView().findViewById<ConstraintLayout>(R.id.emptyBlock).gone()
                    updateState(true)
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.emptyBlock).visible()
                    requireView().findViewById<TextView>(R.id.contentTitle).gone()
                    updateState(false)
                }

                // The result count is reported as zero for both empty-result cases above.
                YandexMetrics.searchProductResult(storage.deviceImei, requireView().findViewById<EditText>(R.id.searchQuery).text.toString(), "0");

            } else {
                // Non-empty results are applied only while the query still has three or more
                // characters, so replies to a query that has since been shortened are ignored.
                if (requireView().findViewById<EditText>(R.id.searchQuery).text.length > 2) {
                    requireView().findViewById<ConstraintLayout>(R.id.emptyBlock).gone()
                    items.clear()
                    requireView().findViewById<TextView>(R.id.contentTitle).visible()
                    // The count is used both to choose the plural form and as the format argument,
                    // giving for example five results with a matching plural title.
                    requireView().findViewById<TextView>(R.id.contentTitle).text = resources.getQuantityString(R.plurals.search_result_title, event.products.size, event.products.size)
                    event.products.forEach{
                        items.add(ProductItem(storage, it, eventManager))
                    }
                    adapter.updateDataSet(items.toList())
                    updateState(true)

                    YandexMetrics.searchProductResult(storage.deviceImei, requireView().findViewById<EditText>(R.id.searchQuery).text.toString(), items.size.toString());
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.emptyBlock).gone()
                }
            }

        } else if (event is SearchEvents.SearchHintsLoaded) {
            updateHints(event.hints)
        } else if (event is CatalogEvents.ProductsImageLoaded) {
            // Image updates are applied only while a search query is active.
            if (requireView().findViewById<EditText>(R.id.searchQuery) != null && requireView().findViewById<EditText>(R.id.searchQuery).text.length > 2) {
                updateProduct(event.product)
            }
        } else if (event is SearchEvents.SearchHistoryAdd) {
            // Setting the text fires onTextChanged, so a history entry re-runs the search. The
            // cursor is then moved to the end.
            requireView().findViewById<EditText>(R.id.searchQuery).setText(event.query)
            requireView().findViewById<EditText>(R.id.searchQuery).setSelection(event.query.length)
        } else if (event is CartEvents.ProductAdded) {
            // The matching row is rebound so it can reflect the cart change. The toast is shown
            // even when no row matches.
            items.find { product -> product.product.identifier == event.identifier }?.let {
                adapter.updateItem(it)
            }

            Toast.makeText(requireContext(), getString(R.string.catalog_detail_screen_product_added_to_cart), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A query is saved only if it differs from the last saved entry. Tapping A then A saves once,
     * while tapping A, B, A saves three times.
     */
    override fun onItemClick(view: View?, position: Int): Boolean {
        val product = items[position]
        val identifier = product.product.identifier
        val last = history.all().lastOrNull()
        if (last == null || (last.identifier != identifier)) {
            history.save(SearchHistoryQuery(product.product.name, identifier, Date()))
            updateHistoryView()
        }
        hideKeyboard()

        val event = CatalogEvents.ProductSelected(product.product)
        eventManager.dispatch(event)

        YandexMetrics.searchProductSelected(storage.deviceImei, product.product.identifier);

        return true
    }

    private fun configureHistoryView() {
        // HistoryListener receives the history list as it stands when this runs.
        historyAdapter = FlexibleAdapter(emptyList(), HistoryListener(eventManager, history.all()))
        // single selection mode
        historyAdapter.mode = 1
        requireView().findViewById<RecyclerView>(R.id.historyRecycler).adapter = historyAdapter
        requireView().findViewById<RecyclerView>(R.id.historyRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.historyRecycler).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.historyRecycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.historyRecycler).addItemDecoration(
            FlexibleItemDecoration(
                requireContext()
            )
        )
    }

    /**
     * Rebuilds every history row from the repository, and hides the history section when there is
     * none.
     */
    private fun updateHistoryView() {
        val queries: MutableList<IFlexible<*>> = mutableListOf()

        var i = 0
        for (_query in history.all()) {
            i += 1
            queries.add(HistoryItem(_query))
        }
        historyAdapter.updateDataSet(queries.toList())
        if (queries.size > 0) {
            requireView().findViewById<ConstraintLayout>(R.id.historyLayout).visible()
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.historyLayout).gone()
        }
    }

    /**
     * true shows the results and hides the hints; false does the reverse. invisible() is used on
     * this pair rather than gone().
     */
    private fun updateState(input: Boolean) {
        if (input) {
            requireView().findViewById<RecyclerView>(R.id.recycler).visible()
            requireView().findViewById<ConstraintLayout>(R.id.hintsLayout).invisible()
        } else{
            requireView().findViewById<RecyclerView>(R.id.recycler).invisible()
            requireView().findViewById<ConstraintLayout>(R.id.hintsLayout).visible()
        }
    }

    /**
     * Clears the tag layout and adds one tappable TextView per hint, in the order the hints are
     * given.
     */
    private fun updateHints(hints: List<String>) {
        this.hints = hints

        requireView().findViewById<FlowLayout>(R.id.tagsList)?.removeAllViews()

        hints.forEach() {
            val item: TextView = TextView(context)
            // Height and padding are converted from dp with Metrics.dpToPx, and text size is set
            // in sp.
            item.height = Metrics.dpToPx(40)
            item.setBackgroundColor(Color.parseColor("#0d36424c"))
            item.setTextColor(Color.parseColor("#36424c"))
            item.setPadding(Metrics.dpToPx(24), Metrics.dpToPx(11), Metrics.dpToPx(24), 0)
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
            item.text = it

            requireView().findViewById<FlowLayout>(R.id.tagsList)?.addView(item)
            item.setOnClickListener { view ->
                hintSelected(view as TextView)
            }
        }

    }

    /**
     * Copying the hint into the field triggers onTextChanged, which searches once the text has
     * three or more characters.
     */
    private fun hintSelected(view: TextView) {
        val string = view.text

        requireView().findViewById<EditText>(R.id.searchQuery).setText(string)
        requireView().findViewById<EditText>(R.id.searchQuery).setSelection(string.length)
    }

    private fun updateProduct(product: CatalogProduct) {
        // indexOfFirst gives -1 when the product is not in the current results, and the guard
        // below skips that case.
        var index = items.indexOfFirst { item -> product.identifier == item.product.identifier }

        if (items.size > index && index >= 0) {
            // The row keeps its position and is rebound in place rather than rebuilt.
            items[index].product = product
            items[index].product.bitmap = product.bitmap
            adapter.updateItem(index, items[index], null);
        }
    }

    override fun onPause() {
        // Focus is dropped before the page pauses.
        requireView().findViewById<EditText>(R.id.searchQuery).clearFocus()

        super.onPause()
    }
}
