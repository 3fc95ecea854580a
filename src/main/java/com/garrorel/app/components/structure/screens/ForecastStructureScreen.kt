/*
 * Shows a forecast structure tree for the current calculation: a profile header, a collapsible
 * list of entries below it, a search mode and a placeholder list that covers the screen while
 * loading. Everything runs through the event manager. onViewCreated dispatches the profile and
 * filter requests and registers listeners. handleEvents then fills the header from the profile
 * reply and rebuilds the adapter from list or search replies. Data and progress state are shared
 * across callbacks through the fields below. The placeholder is hidden only after two data
 * callbacks have called hideStab, because isDataReceived is toggled by each of them.
 */
package com.garrorel.app.components.structure.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import com.garrorel.app.R
import com.garrorel.app.common.ScrollLayoutManager
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.components.structure.items.BaseStructureEntryItem
import com.garrorel.app.components.structure.items.ForecastStructureEntryItem
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.components.structure.search.BaseStructureSearch
import com.garrorel.app.components.structure.search.ForecastStructureSearch
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setChangeColor
import com.garrorel.app.extentions.setImageUrlWithGlide
import com.garrorel.app.extentions.setIndexes
import com.garrorel.app.extentions.toPx
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.structure.ForecastStructureEntry
import com.garrorel.app.models.enums.IndexType
import com.garrorel.app.views.StickyDecoration
import com.garrorel.app.views.StructureExpansionLevelItemDecoration
import com.garrorel.app.views.sticky.StickyFlexibleAdapter
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import kotlinx.android.synthetic.main.screen_structure_markup.*
import kotlinx.android.synthetic.main.screen_structure_markup.view.*

class ForecastStructureScreen : BaseStructureScreen(), FlexibleAdapter.OnItemClickListener, BaseStructureSearch.OnStructureSearch {

    private lateinit var structureAdapter: StickyFlexibleAdapter<ForecastStructureEntryItem>
    private lateinit var structureSearch: ForecastStructureSearch
    // Height of the header in pixels. It stays 0 until the header's first pre-draw after
    // setUserInfo. The scroll listener compares scrollY against it, and search mode scrolls past
    // it.
    private var userInfoHeight = 0
    // Set when a member update touches the profile's own cc. Stopping the progress bar is then
    // deferred to setUserInfo, after the fresh profile arrives.
    private var isNeedToUpdateUserInfo = false

    // Acts as a two-call gate for hideStab. The first call only sets it to true; the second hides
    // the placeholder and resets it to false.
    private var isDataReceived = false

    private lateinit var profile: ForecastStructureEntry
    // Entries the user has expanded, matched by entry equality. When the root list is rebuilt,
    // rows whose entry is in this set are expanded again.
    private val savedExpandedItems = mutableSetOf<ForecastStructureEntry>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.screen_structure_markup, container, false)

    // Sets up the adapter, the list and the button handlers, then shows the placeholder and
    // registers the event types that handleEvents receives.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both requests go out before the listeners are registered below. Their replies are
        // therefore expected to arrive asynchronously, after this method returns.
        eventManager.dispatch(StructureEvents.RequestForecastUserProfile(currentCalculation.id))
        eventManager.dispatch(StructureEvents.RequestFilter())

        view.toolbarTitle.text = getString(if (isMarkupMode) R.string.structure_toolbar_forecast_title else R.string.structure_toolbar_title)

        // The adapter starts with no items and takes this screen as its click listener, so row
        // taps reach onItemClick.
        structureAdapter = StickyFlexibleAdapter(emptyList(), this)

        with(list) {
            adapter = structureAdapter
            layoutManager = ScrollLayoutManager(context)
            // Indentation comes from StructureExpansionLevelItemDecoration, with 8 converted
            // through toPx. StickyDecoration reads the same adapter to draw its sticky rows.
            addItemDecoration(StructureExpansionLevelItemDecoration(8.toPx(resources)))
            addItemDecoration(StickyDecoration(this, structureAdapter))
            addOnItemTouchListener(interceptor)
            setHasFixedSize(true)
        }

        // Leaves search mode. It clears selection, highlight and query on every top-level item and
        // on their direct sub-items, then redraws everything and sets isSearchDone to true.
        // onStart and the scroll listener rely on that flag.
        searchDone.setOnClickListener {
            structureAdapter.clearSelection()

            structureAdapter.currentItems.forEach {
                if (it is ForecastStructureEntryItem) {
                    it.isHighlighted = false
                    it.query = null
                    it.subItems?.forEach { subItem ->
                        subItem.isHighlighted = false
                        subItem.query = null
                    }
                }
            }

            structureAdapter.notifyDataSetChanged()
            searchResultControls.gone()
            isSearchDone = true
            structureSearch.clear()
        }

        searchNext.setOnClickListener {
            structureSearch.nextSearchResult()
        }

        searchPrev.setOnClickListener {
            structureSearch.prevSearchResult()
        }

        back.setOnClickListener {
            eventManager.dispatch(StructureEvents.CloseStructure(currentCalculation))
        }

        filter.setOnClickListener {
            openScreen("STRUCTURE_FILTER_SCREEN")
        }

        search.setOnClickListener {

            // When search results are still showing (isSearchDone is false), the current search is
            // cleared through the Done button before the search screen opens.
            if (!isSearchDone) requireView().searchDone.callOnClick()

            openScreen("STRUCTURE_SEARCH_SCREEN")
        }

        showStab()

        eventManager.listen(StructureEvents.ForecastUserProfileReceived::class.java)
        eventManager.listen(StructureEvents.ForecastListReceived::class.java)
        eventManager.listen(StructureEvents.ApplyForecastSearchList::class.java)
        eventManager.listen(StructureEvents.UpdateForecastMembers::class.java)
        eventManager.listen(StructureEvents.FilterReceived::class.java)
        eventManager.listen(StructureEvents.FilterApplied::class.java)
        eventManager.listen(CoreEvents.Error::class.java)
    }

    // When returning with no active search, this reloads the root list. The request is made for cc
    // with a null key, so its reply goes through the ForecastListReceived branch.
    override fun onStart() {
        super.onStart()

        if (isSearchDone) {
            eventManager.dispatch(StructureEvents.RequestList(cc, currentCalculation.id, true, null))
        }
    }

    override fun handleEvents(event: EventBus.Event) {

        when (event) {

            is StructureEvents.ForecastUserProfileReceived -> {
                setUserInfo(event.profile)
                hideStab()
            }
            is StructureEvents.ForecastListReceived -> {
                // Replies that carry a code are skipped here, so only replies with a null code
                // rebuild the root list. Keyed child lists are consumed by the listenOnce in
                // expandItem.
                if (event.code != null) return

                eventManager.dispatch(LoaderEvents.StopProgressBar())

                // Rebuilds from scratch, adding each entry as a level-1 item. updateDataSet is
                // then called with the adapter's own currentItems so it can refresh its internal
                // state.
                structureAdapter.clear()

                event.list.forEach { entry ->
                    structureAdapter.addItem(ForecastStructureEntryItem(entry, 1, isMarkupMode, currentCalculation.id))
                }

                structureAdapter.updateDataSet(structureAdapter.currentItems)

                // Restores the expansion state the user had before the reload. Each saved entry is
                // expanded either directly or through a child-list request.
                structureAdapter.currentItems.forEachIndexed { index, item ->
                    if (savedExpandedItems.contains(item.entry)) {
                        expandItem(index)
                    }
                }

                safe {
                    list.requestLayout()
                    list.invalidate()
                }

                // The second of the two hideStab calls, together with the one in the profile
                // branch, is what actually removes the placeholder.
                hideStab()

                // The list is given the container's current height. A null layoutParams raises
                // NullPointerException instead of being skipped.
                list.layoutParams?.let {
                    it.height = recyclerContainer.height
                } ?: throw NullPointerException()
            }
            is StructureEvents.ApplyForecastSearchList -> {
                // Enters search mode. isSearchDone being false makes the search button clear the
                // results first, and makes the scroll listener move the result controls too.
                isSearchDone = false

                eventManager.dispatch(LoaderEvents.StopProgressBar())

                structureSearch = ForecastStructureSearch(
                        structureAdapter,
                        event.query,
                        event.list,
                        isMarkupMode,
                        this
                )
                structureSearch.calcId = currentCalculation.id

                // foundItems is emptied before performSearch, so the count shown reflects only
                // this query.
                structureSearch.foundItems.clear()

                safe {
                    list.requestLayout()
                    list.invalidate()
                    hideStab()
                }

                if (event.list.isNotEmpty()) {
                    structureAdapter.clear()

                    event.list.forEach { entry ->
                        structureAdapter.addItem(ForecastStructureEntryItem(entry, 1, isMarkupMode, currentCalculation.id))
                    }

                    structureAdapter.updateDataSet(structureAdapter.currentItems)

                    // Scrolls past the header plus 9 converted through toPx, so that scrollY
                    // reaches userInfoHeight and the scroll listener slides in the compact preview
                    // bar.
                    structureScrollView.scrollBy(0, userInfoHeight + 9.toPx(resources))

                    structureSearch.performSearch()
                    structureSearch.highlightFoundItems()

                    // currentFoundPosition is zero-based, so the display adds 1. With index 0 and
                    // 4 matches, the text reads as result 1 of 4.
                    showSearchResults(
                            event.query,
                            structureSearch.foundItems.first(),
                            structureSearch.currentFoundPosition + 1,
                            structureSearch.foundItems.size
                    )

                } else {
                    showSearchResults(
                            event.query,
                            null,
                            0,
                            0
                    )
                }
            }
            is StructureEvents.FilterReceived -> {
                filterAppliedVisibility(event.structureFilter, ivFilterApplied)
            }
            is StructureEvents.FilterApplied -> {
                filterAppliedVisibility(event.structureFilter, ivFilterApplied, false)
            }
            is StructureEvents.UpdateForecastMembers -> {
                // For each updated member: if it is the profile owner, the profile is requested
                // again and the rest of that response is skipped via return@forEach. Otherwise the
                // matching top-level item receives the response and is redrawn.
                event.list.forEach { response ->
                    if (response.cc == profile.cc) {
                        isNeedToUpdateUserInfo = true
                        eventManager.dispatch(StructureEvents.RequestForecastUserProfile(currentCalculation.id))
                        return@forEach
                    }

                    structureAdapter.currentItems.firstOrNull {
                        it.entry.cc == response.cc
                    }?.let { item ->
                        item.entry.responseForUpdate = response
                        structureAdapter.updateItem(item)
                    }
                }
                // If a profile refresh is pending, the progress bar keeps running until
                // setUserInfo stops it.
                if (!isNeedToUpdateUserInfo) {
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }
            }
            is CoreEvents.Error -> {
                // Only a backend error whose code equals BAD_RANK_ERROR_CODE produces an alert;
                // any other error is ignored by this screen.
                if (event.backendError?.code == BAD_RANK_ERROR_CODE) {
                    val title = requireContext().getString(R.string.entry_forecast_cancelation_title)
                    val message = requireContext().getString(R.string.entry_forecast_cancellation_not_possible)
                    val ok = requireContext().getString(R.string.btn_ok)
                    eventManager.dispatch(CoreEvents.ShowAlert(title, message, ok))
                }
            }
        }
    }

    // Fills both the full header and the compact preview bar from one profile. It then measures
    // the header once and installs the scroll listener that switches between the two.
    private fun setUserInfo(userProfile: ForecastStructureEntry) {
        if (isNeedToUpdateUserInfo) {
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            isNeedToUpdateUserInfo = false
        }

        profile = userProfile
        val userInfo = requireView().userInfo
        val previewInfo = requireView().forecastUserPreviewInfo

        // Both avatar loads write the same avatarDrawable, so whichever finishes last keeps its
        // drawable.
        userInfo.avatar.ivImage.setImageUrlWithGlide(userProfile.avatar) {
            userProfile.avatarDrawable = it
        }

        previewInfo.previewAvatar.setImageUrlWithGlide(userProfile.avatar) {
            userProfile.avatarDrawable = it
        }

        val currentRankType = userProfile.rank.currentRank.type
        val forecastRankType = userProfile.rank.forecastRank.type
        userInfo.avatarOverlay.gone()

        userInfo.username.text = getString(R.string.advisor_name, userProfile.nameFirst, userProfile.nameLast)
        userInfo.currentRank.text = currentRankType.shortTitle
        userInfo.nextRank.text = forecastRankType.shortTitle
        userInfo.context.setChangeColor(currentRankType.value, forecastRankType.value, userInfo.nextRank, userInfo.rankStatus)

        // All index rows are hidden first. setIndexes then fills the full and preview row for each
        // index type present, and types not matched in the when are left untouched.
        userInfo.lo.gone()
        userInfo.go.gone()
        userInfo.nso.gone()
        userInfo.sop.gone()
        userInfo.sop2.gone()
        userInfo.expandButton.invisible()

        previewInfo.previewCurrentRank.text = currentRankType.shortTitle
        previewInfo.previewNextRank.text = forecastRankType.shortTitle
        previewInfo.context.setChangeColor(currentRankType.value, forecastRankType.value, previewInfo.previewNextRank, previewInfo.previewRankStatus)

        userProfile.indices.forEach {
            when (it.type) {
                IndexType.PERSONAL_VOLUME -> userInfo.lo.setIndexes(previewInfo.loPreview, it)
                IndexType.GROUP_VOLUME -> userInfo.go.setIndexes(previewInfo.goPreview, it)
                IndexType.CUMULATIVE_NET_VOLUME -> userInfo.nso.setIndexes(previewInfo.nsoPreview, it)
                IndexType.NET_VOLUME -> userInfo.sop.setIndexes(previewInfo.sopPreview, it)
                IndexType.BALANCED_SOP -> userInfo.sop2.setIndexes(previewInfo.sop2Preview, it)
                else -> {
                }
            }
        }

        // The listener removes itself on its first pre-draw, so measuredHeight is read once per
        // setUserInfo call, after layout.
        requireView().userInfo.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                requireView().userInfo.viewTreeObserver.removeOnPreDrawListener(this)
                userInfoHeight = requireView().userInfo.measuredHeight
                return true
            }
        })

        // At or beyond the header height, the list container and preview bar move down by the
        // preview bar's height, and the result controls move up by the same amount. Below that,
        // all three return to 0.
        requireView().structureScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->

            if (scrollY >= userInfoHeight) {
                requireView().recyclerContainer.animate().translationY(requireView().forecastUserPreviewInfo.height.toFloat())
                requireView().forecastUserPreviewInfo.animate().translationY(requireView().forecastUserPreviewInfo.height.toFloat())
                if (!isSearchDone) requireView().searchResultControls.animate().translationY(-requireView().forecastUserPreviewInfo.height.toFloat())

            } else {
                requireView().recyclerContainer.animate().translationY(0f)
                requireView().forecastUserPreviewInfo.animate().translationY(0f)
                if (!isSearchDone) requireView().searchResultControls.animate().translationY(0f)
            }
        })
    }

    // With zero results, the navigation arrows and query are hidden and a no-results text is
    // shown. Otherwise the arrows, the query and a position count are shown, and the list scrolls
    // toward the item.
    private fun showSearchResults(query: String, item: IFlexible<*>?, currentPosition: Int, totalItems: Int) {

        searchResultControls.visible()

        if (totalItems == 0) {
            searchNext.invisible()
            searchPrev.invisible()
            resultsCount.text = getString(R.string.dialog_structure_search_no_results)
            searchQuery.gone()
        } else {
            searchNext.visible()
            searchPrev.visible()
            searchQuery.visible()
            searchQuery.text = query
            resultsCount.text = getString(R.string.dialog_structure_search_results, currentPosition, totalItems)
            // Targets two positions before the match, or the first row.
            list.smoothScrollToPosition((structureAdapter.getGlobalPositionOf(item) - 2).coerceAtLeast(0))
        }
    }

    // A tap outside the expand button opens the entry's profile. A tap on the button flips the
    // entry in savedExpandedItems, then collapses or expands the row based on its current state.
    // The method always returns false.
    override fun onItemClick(view: View?, position: Int): Boolean {
        structureAdapter.getItem(position)?.let { item ->
            if (item is ForecastStructureEntryItem) {
                if (view?.id != R.id.expandButton) {
                    eventManager.dispatch(ProfileEvents.ApplySearchProfileForecastEntry(item.entry))
                    eventManager.dispatch(ProfileEvents.OpenProfile(item.entry.cc, currentCalculation.id, item))
                } else {
                    toggleExpansion(item.entry)

                    when {
                        item.isExpanded -> {
                            collapseItem(position)
                        }
                        !item.isExpanded -> {
                            expandItem(position)
                        }
                    }
                }
            }
        }

        return false
    }

    private fun toggleExpansion(item: ForecastStructureEntry) {
        if (savedExpandedItems.contains(item)) savedExpandedItems.remove(item)
        else savedExpandedItems.add(item)
    }

    private fun onExpand(item: ForecastStructureEntryItem) {
        item.animateExpandBtn()
        structureAdapter.expand(item)
    }

    // Rows that already have sub-items expand at once. Otherwise a one-shot listener keyed by cc
    // plus the calculation id is registered before the request; for cc "A1" and id 7 the key is
    // "A17". The reply's entries become sub-items one expansion level deeper.
    private fun expandItem(position: Int) {
        (structureAdapter.getItem(position) as? ForecastStructureEntryItem?)?.let { item ->

            if (item.hasSubItems()) {
                onExpand(item)
            } else {
                val key = item.entry.cc + currentCalculation.id.toString()
                eventManager.listenOnce(StructureEvents.ForecastListReceived::class.java, key) { event ->
                    if (event is StructureEvents.ForecastListReceived) {
                        item.subItems = event.list.map { entry -> ForecastStructureEntryItem(entry, item.expansionLevel + 1, isMarkupMode, currentCalculation.id) }
                        onExpand(item)
                        eventManager.dispatch(LoaderEvents.StopProgressBar())
                    }
                }
                eventManager.dispatch(LoaderEvents.StartProgressBar())
                eventManager
                        .dispatch(StructureEvents.RequestList(item.entry.cc, currentCalculation.id, true, key))
            }
        }
    }

    // Resets the expand button animation and collapses the row at that position; the boolean
    // passed to collapse is true.
    private fun collapseItem(position: Int) {
        structureAdapter.getItem(position)?.animateExpandBtn(false)
        structureAdapter.collapse(position, true)
    }

    // Turns off nested and smooth scrolling and shows the placeholder container. It clears the
    // adapter, and fills the placeholder rows only once: when stabList is still empty and after
    // the root view has a non-zero size.
    private fun showStab() {
        structureScrollView.isNestedScrollingEnabled = false
        structureScrollView.isSmoothScrollingEnabled = false

        // Fills the placeholder list with empty items covering the measured screen height
        fun fillStabList(height: Int) {
            for (index in 0..((view?.measuredHeight ?: 0 - height) / STAB_HEIGHT.toPx(resources))) {
                layoutInflater
                        .inflate(R.layout.item_structure_markup_empty, requireView().stabList)
            }
        }

        if (stabList.childCount == 0) {
            view?.let { rootView ->
                rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (rootView.measuredWidth > 0 && rootView.measuredHeight > 0) {
                            rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            fillStabList(rootView.measuredHeight)
                        }
                    }
                })
            }
        }

        structureAdapter.clear()
        requireView().stabListContainer.visible()
    }

    // The placeholder is removed and scrolling restored on every second call. The first data reply
    // only arms the gate, so both profile and list must arrive before the loader stops.
    private fun hideStab() {
        if (isDataReceived) {

            stabListContainer.gone()
            structureScrollView.isNestedScrollingEnabled = true
            structureScrollView.isSmoothScrollingEnabled = true
            eventManager.dispatch(LoaderEvents.StopLoader(this))
            isDataReceived = false
        } else isDataReceived = true
    }

    // Lets the search helper expand a forecast row through the same path as a user tap; other item
    // types are ignored.
    override fun onItemExpand(item: BaseStructureEntryItem<*, *>) {

        if (item is ForecastStructureEntryItem)
            onExpand(item)
    }

    // Called while stepping through results. For a match at global position 5 the list scrolls to
    // 3; at position 1 it scrolls to 0 after clamping.
    override fun onSearchScroll(item: BaseStructureEntryItem<*, *>, currentFoundPosition: Int, totalItems: Int) {
        list.smoothScrollToPosition(
                (structureAdapter.getGlobalPositionOf(item) - 2).coerceAtLeast(0)
        )

        resultsCount.text = getString(R.string.dialog_structure_search_results, currentFoundPosition, totalItems)
    }

    companion object {
        private const val BAD_RANK_ERROR_CODE = "bad_rank"
        /**
         * Height of one placeholder row before toPx conversion. fillStabList divides by it to
         * decide how many rows to inflate.
         */
        private const val STAB_HEIGHT = 125
    }
}
