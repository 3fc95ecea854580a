/*
 * Shows per-office availability entries from lists that other code stores in the companion object
 * before the screen opens, and lets the user search and pick an office. On view creation it
 * chooses between the list with its search bar and a not-available message, builds a
 * FlexibleAdapter and fills it through updateAdapterList, which groups entries by stock level. A
 * search filters the full list when the keyboard action fires, and the close icon restores the
 * default list. Tapping an entry finds the matching SalesOffice by number, stores it in
 * SalesOfficesScreen.currentOffice and dispatches an event to open its detail.
 */
package com.garrorel.app.components.catalog.available

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.components.catalog.product.CatalogProductAvailable
import com.garrorel.app.components.offices.SalesOfficesEvents
import com.garrorel.app.components.offices.SalesOfficesScreen
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.SalesOffice
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.SelectableAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

class AvailableScreen : BaseScreen() {

    /**
     * Shared state read by this screen: allOfficess is the full list, officess is an optional
     * subset shown ahead of the rest, and salesOffices is searched when an entry is tapped.
     */
    companion object {
        var officess: List<CatalogProductAvailable?>? = null
        var allOfficess: List<CatalogProductAvailable?>? = null
        var salesOffices: List<SalesOffice?>? = null
    }

    lateinit var adapter: FlexibleAdapter<AvailableItem>
    /**
     * Matches the tapped entry's number against each office's NUMBER, ignoring case; when nothing
     * matches, the tap does nothing.
     */
    var onClickItem: AvailableItem.OnClickItem = object : AvailableItem.OnClickItem {
        override fun onClickItem(item: CatalogProductAvailable) {
            val number = item.number?.lowercase()
            val office = salesOffices?.firstOrNull {
                it?.NUMBER.toString().lowercase() == number
            }
            if (office != null) {
                SalesOfficesScreen.currentOffice = office
                eventManager.dispatch(SalesOfficesEvents.DetailOpenOffice())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.screen_available, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            closeSelf()
        }

        // Only a non-null, empty allOfficess shows the message; a null list still shows the search
        // bar and an empty recycler.
        if (allOfficess != null && allOfficess!!.isEmpty()) {
            gone(requireView().findViewById<ConstraintLayout>(R.id.searchLayout))
            gone(requireView().findViewById<RecyclerView>(R.id.recycler))
            visible(requireView().findViewById<TextView>(R.id.officesNotAvailableText))
        } else {
            visible(requireView().findViewById<ConstraintLayout>(R.id.searchLayout))
            visible(requireView().findViewById<RecyclerView>(R.id.recycler))
            gone(requireView().findViewById<TextView>(R.id.officesNotAvailableText))
        }

        // Clearing empties the query and the adapter, then rebuilds the default grouped list.
        requireView().findViewById<ImageView>(R.id.searchClose).setOnClickListener {
            requireView().findViewById<EditText>(R.id.searchQuery).setText("")
            adapter.clear()
            gone(requireView().findViewById<ImageView>(R.id.searchClose))
            updateAdapterList()
        }

        requireView().findViewById<EditText>(R.id.searchQuery).setOnEditorActionListener { _, _, _ ->
            adapter.clear()

            // The short address matches ignoring case, but the number is compared case-sensitively
            // with the trimmed query; results keep allOfficess order and are not grouped by stock
            // level.
            val filtered = allOfficess?.filter {
                (it?.addressShort?.lowercase()
                    ?.contains(requireView().findViewById<EditText>(R.id.searchQuery).text.toString()
                        .trim()
                        .lowercase()) == true ||
                        it?.number?.contains(requireView().findViewById<EditText>(R.id.searchQuery).text.toString()
                            .trim()) == true)
            }
            filtered?.forEachIndexed { index, product ->
                if (product != null) {
                    adapter.addItem(AvailableItem(product, index + 1 == filtered.size, onClickItem))
                }
            }

            hideKeyboard()
            return@setOnEditorActionListener true
        }


        requireView().findViewById<EditText>(R.id.searchQuery).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // The close icon is visible only while the field has text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.isNotEmpty()) {
                        visible(requireView().findViewById<ImageView>(R.id.searchClose))
                    } else {
                        gone(requireView().findViewById<ImageView>(R.id.searchClose))
                    }
                    (requireView().findViewById<EditText>(R.id.searchQuery)).imeOptions =
                        EditorInfo.IME_ACTION_SEARCH
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // The adapter must be assigned before updateAdapterList runs, because that method adds
        // items to it; the listeners above use it only later, on user input.
        adapter = FlexibleAdapter(mutableListOf(), this)

        adapter.clear()
        updateAdapterList()

        adapter.mode = SelectableAdapter.Mode.SINGLE

        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler)
            .addItemDecoration(FlexibleItemDecoration(requireContext()))

        // Focus is requested last, so the search field is ready for typing when the screen
        // appears.
        requireView().findViewById<EditText>(R.id.searchQuery).isFocusableInTouchMode = true
        requireView().findViewById<EditText>(R.id.searchQuery).requestFocus()

    }

    /**
     * Without officess, all entries are shown grouped by stock level. With officess, its entries
     * come first, then the remaining allOfficess entries. Example: officess = [B half] and
     * allOfficess = [A max, B half, C none] give the order B, A, C. B is flagged last in the first
     * group because its index + 1 equals officess.size, which is 1.
     */
    private fun updateAdapterList() {
        if (officess == null) {
            val allList = sortingListDec(allOfficess)
            allList.forEachIndexed { index, product ->
                adapter.addItem(
                    AvailableItem(
                        product, index + 1 == allList.size, onClickItem
                    )
                )
            }
        } else {
            val availableList = sortingListDec(officess)
            val allList = sortingListDec(allOfficess)
            availableList.forEachIndexed { index, product ->
                adapter.addItem(
                    AvailableItem(
                        product, index + 1 == officess?.size, onClickItem
                    )
                )
            }
            // Index in the sorted full list of the last entry that is not among availableList. In
            // the example that is C at index 2, so C is flagged last. The index is -1 when every
            // entry is already shown, so no entry of the rest is flagged.
            val lastRest = allList.indexOfLast { p -> availableList.none { it.number == p.number } }
            allList.forEachIndexed { index, product ->
                if (availableList.any { it.number == product.number }) return@forEachIndexed
                adapter.addItem(
                    AvailableItem(
                        product, index == lastRest, onClickItem
                    )
                )
            }
        }
    }

    /**
     * Builds a list in the group order max, half, min, none, keeping the input order within each
     * group. Null entries and entries with any other count value are dropped, and a null input
     * gives an empty list.
     */
    private fun sortingListDec(all: List<CatalogProductAvailable?>?): List<CatalogProductAvailable> {
        val list = mutableListOf<CatalogProductAvailable>()
        all?.let { list.addAll(it.filter { it?.count == "max" }.filterNotNull()) }
        all?.let { list.addAll(it.filter { it?.count == "half" }.filterNotNull()) }
        all?.let { list.addAll(it.filter { it?.count == "min" }.filterNotNull()) }
        all?.let { list.addAll(it.filter { it?.count == "none" }.filterNotNull()) }
        return list.toList()
    }
}
