/*
 * Shows a member's structure as an expandable list, with a header card, a compact preview bar and
 * in-list search. After the view is created it requests the profile and filter, then waits on the
 * event bus: the profile triggers an index request, the indexes fill the header, and a list event
 * fills the adapter. A placeholder list stays up until both the indexes and a list have arrived.
 * Search results arrive as their own event; a StructureSearch object then walks the matches and
 * calls back into this screen to expand parents and scroll.
 */
package com.garrorel.app.components.structure.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.common.AvatarFragment
import com.garrorel.app.common.ScrollLayoutManager
import com.garrorel.app.components.indexes.IndexesEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.components.structure.items.BaseStructureEntryItem
import com.garrorel.app.components.structure.items.StructureEntryItem
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.components.structure.search.BaseStructureSearch
import com.garrorel.app.components.structure.search.StructureSearch
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setNonForecastIndexes
import com.garrorel.app.extentions.toPx
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Indexes
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.IndexType
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.views.CustomNestedScrollView
import com.garrorel.app.views.FinalStrExpLevelItemDecoration
import com.garrorel.app.views.StickyDecoration
import com.garrorel.app.views.sticky.StickyFlexibleAdapter
import com.garrorel.app.views.sticky.StickyHeaders
import de.hdodenhof.circleimageview.CircleImageView
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

class StructureScreen : BaseStructureScreen(), FlexibleAdapter.OnItemClickListener,
    BaseStructureSearch.OnStructureSearch {

    /**
     * Created in onViewCreated before showStab, which clears it, so it must be assigned before any
     * other use.
     */
    private lateinit var structureAdapter: StickyFlexibleAdapter<StructureEntryItem>
    private lateinit var structureSearch: StructureSearch
    private var profile = Profile.empty()
    private var indexes = Indexes.empty()
    /**
     * Scroll threshold for the preview bar, set after the header's first pre-draw. While it is
     * still 0, every scroll position counts as past the header.
     */
    internal var userInfoHeight: Int = 0

    /**
     * One avatar fragment is reused for the screen's life; setUserInfo reconfigures it and swaps
     * it into its container each time.
     */
    private val avatar by lazy { AvatarFragment() }
    /**
     * Flips on each hideStab call, so every second call actually hides the placeholder.
     */
    private var isDataReceived = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screen_structure, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eventManager.dispatch(UserProfileEvents.RequestProfile())
        eventManager.dispatch(StructureEvents.RequestFilter())
        // Starts empty with this screen as the item click listener; rows are added later by the
        // list events.
        structureAdapter = StickyFlexibleAdapter(emptyList(), this)
        requireView().findViewById<RecyclerView>(R.id.list).apply {
            adapter = structureAdapter
            layoutManager = ScrollLayoutManager(context)
            addItemDecoration(FinalStrExpLevelItemDecoration(8.toPx(resources)))
            // The sticky decoration reads headers through the adapter's StickyHeaders side.
            addItemDecoration(StickyDecoration(this, structureAdapter as StickyHeaders))
            addOnItemTouchListener(interceptor)
            setHasFixedSize(true)
        }

        // Ends a search: clears selection, highlight and query on every top-level item and its
        // loaded sub-items, redraws the whole list, hides the result controls and resets the
        // search state.
        requireView().findViewById<Button>(R.id.searchDone).setOnClickListener {
            structureAdapter.run {
                clearSelection()
                currentItems.forEach { item ->
                    if (item is StructureEntryItem) {
                        item.isHighlighted = false
                        item.query = null
                        item.subItems?.forEach {
                            it.isHighlighted = false
                            it.query = null
                        }
                    }
                }
            }
            // A full redraw is used because highlight flags were changed directly on the items,
            // not through the adapter.
            structureAdapter.notifyDataSetChanged()
            requireView().findViewById<LinearLayout>(R.id.searchResultControls).gone()
            isSearchDone = true
            structureSearch.clear()
        }
        requireView().findViewById<ImageView>(R.id.searchNext).setOnClickListener {
            structureSearch.nextSearchResult()
        }
        requireView().findViewById<ImageView>(R.id.searchPrev).setOnClickListener {
            structureSearch.prevSearchResult()
        }
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            eventManager.dispatch(StructureEvents.CloseStructure(currentCalculation))
        }
        requireView().findViewById<TextView>(R.id.filterButton).setOnClickListener {
            openScreen("STRUCTURE_FILTER_SCREEN")
        }
        // If a search is still active, its highlights are cleared through the Done button before
        // the search screen opens.
        requireView().findViewById<ImageView>(R.id.search).setOnClickListener {
            if (!isSearchDone) {
                requireView().findViewById<Button>(R.id.searchDone).callOnClick()
            }
            openScreen("STRUCTURE_SEARCH_SCREEN")
        }
        // Shows the placeholder before the listeners are registered; the adapter must already
        // exist, because showStab clears it.
        showStab()
        // Registers this screen for every event type that handleEvents handles.
        eventManager.apply {
            listen(UserProfileEvents.ProfileReceived::class.java)
            listen(IndexesEvents.IndexesReceived::class.java)
            listen(StructureEvents.ListReceived::class.java)
            listen(StructureEvents.ApplySearchList::class.java)
            listen(StructureEvents.FilterReceived::class.java)
            listen(StructureEvents.FilterApplied::class.java)
        }
    }

    override fun onStart() {
        super.onStart()
        // Reloads the top-level list, with no tag, only when no search is active. ApplySearchList
        // sets isSearchDone to false, so a screen showing search results keeps them when it
        // restarts.
        if (isSearchDone) eventManager.dispatch(
            StructureEvents.RequestList(
                cc,
                currentCalculation.id,
                false,
                null
            )
        )
    }

    /**
     * Routes bus events. The profile starts the index request, and indexes and lists each count
     * once towards hiding the placeholder.
     */
    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.ProfileReceived -> {
                profile = event.profile
                // Indexes are requested only once a profile is held, so setUserInfo always runs
                // with both in place.
                eventManager.dispatch(IndexesEvents.RequestIndexes(this))
            }
            is IndexesEvents.IndexesReceived -> {
                indexes = event.indexes
                setUserInfo()
                hideStab()
            }
            is StructureEvents.ListReceived -> event.code?.run { return }.also {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                structureAdapter.clear()
                // Every row from this event starts at expansion level 1; deeper levels come only
                // from expandItem.
                event.list.forEach { structureAdapter.addItem(StructureEntryItem(it, 1)) }
                structureAdapter.updateDataSet(structureAdapter.currentItems)
                safe {
                    requireView().findViewById<RecyclerView>(R.id.list).requestLayout()
                    requireView().findViewById<RecyclerView>(R.id.list).invalidate()

                }
                hideStab()
                // Pins the list to the container's current height, so the list's size follows its
                // container rather than its content.
                requireView().findViewById<RecyclerView>(R.id.list)
                    .layoutParams.height =
                    requireView().findViewById<FrameLayout>(R.id.recyclerContainer).height
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }
            is StructureEvents.ApplySearchList -> {
                // Marks a search as active, which keeps onStart from reloading and lets the scroll
                // listener move the result controls.
                isSearchDone = false
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                structureSearch =
                    StructureSearch(structureAdapter, event.query, event.list, this@StructureScreen)
                structureSearch.run {
                    // Found items are cleared before the list is replaced, so no match from an
                    // earlier search stays.
                    foundItems.clear()
                    safe {
                        requireView().findViewById<RecyclerView>(R.id.list).requestLayout()
                        requireView().findViewById<RecyclerView>(R.id.list).invalidate()
                        hideStab()
                    }
                    if (event.list.isNotEmpty()) {
                        structureAdapter.clear()
                        event.list.forEach { structureAdapter.addItem(StructureEntryItem(it, 1)) }
                        structureAdapter.updateDataSet(structureAdapter.currentItems)
                        // Order matters: the adapter is filled first, then searched, then
                        // highlighted, and only then does the first match get shown.
                        performSearch()
                        highlightFoundItems()
                        // currentFoundPosition is zero-based, so the first match shows as 1 of N,
                        // e.g. "1 of 4".
                        showSearchResults(
                            event.query,
                            foundItems.first(),
                            currentFoundPosition + 1,
                            foundItems.size
                        )
                    } else {
                        // No rows at all: controls show with the no-results text and no
                        // navigation.
                        showSearchResults(event.query, null, 0, 0)
                    }
                }
            }
            is StructureEvents.FilterReceived -> {
                val structureFilter = event.structureFilter
                val ivFilterApplied = requireView().findViewById<ImageView>(R.id.ivFilterApplied)
                filterAppliedVisibility(structureFilter, ivFilterApplied)
            }
            is StructureEvents.FilterApplied -> {
                val structureFilter = event.structureFilter
                val ivFilterApplied = requireView().findViewById<ImageView>(R.id.ivFilterApplied)
                // Same as FilterReceived except for the extra false passed to
                // filterAppliedVisibility.
                filterAppliedVisibility(structureFilter, ivFilterApplied, false)
            }
        }
    }

    /**
     * Fills both the full header card and the compact preview bar from profile and indexes, then
     * installs the scroll listener that switches between them.
     */
    private fun setUserInfo() {
        val userInfo = requireView().findViewById<View>(R.id.userInfo)
        if (profile.type == MemberType.CANDIDATE)
            userInfo.findViewById<ImageView>(R.id.ivDiamondGrey).invisible()
        else
            userInfo.findViewById<ImageView>(R.id.ivDiamondGrey).visible()
        // Controls that belong to the row layout this header reuses are hidden, and all five index
        // views start gone; only indexes present for the current month are passed on below.
        userInfo.findViewById<ImageView>(R.id.expandButton).invisible()
        userInfo.findViewById<ImageView>(R.id.avatarOverlay).invisible()
        userInfo.findViewById<View>(R.id.lo).gone()
        userInfo.findViewById<View>(R.id.go).gone()
        userInfo.findViewById<View>(R.id.nso).gone()
        userInfo.findViewById<View>(R.id.sop).gone()
        userInfo.findViewById<View>(R.id.sop2).gone()
        userInfo.findViewById<TextView>(R.id.username).text =
            userInfo.resources.getString(
                R.string.structure_full_name,
                profile.nameFirst,
                profile.nameLast
            )
        userInfo.findViewById<TextView>(R.id.userRank).text =
            when (profile.type) {
                MemberType.CANDIDATE -> profile.type.title
                MemberType.CONSUMER -> profile.rank?.title
                else -> profile.rank?.shortTitle
            }

        avatar.bitmap = profile.avatarBitmap
        avatar.hasBorder = true
        avatar.borderWidth = 1
        avatar.borderColor = "#FFFFFF"
        avatar.refresh()
        // replace() rather than add(), so repeated calls keep a single avatar fragment in the
        // container.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.itemStructureAvatar,
                avatar,
                avatar.javaClass.name
            ).commit()
        userInfo.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            // Removes itself on the first pre-draw, so the height is measured once. E.g. a
            // measured height of 400 px plus 86 dp at density 2 (172 px) gives a threshold of 572.
            override fun onPreDraw(): Boolean {
                requireView().findViewById<View>(R.id.userInfo)
                    .viewTreeObserver.removeOnPreDrawListener(this)
                userInfoHeight = this@StructureScreen.requireView()
                    .findViewById<View>(R.id.userInfo).measuredHeight + 86.toPx(userInfo.resources)
                return true
            }
        })

        val userPreviewInfo = requireView().findViewById<View>(R.id.userPreviewInfo)
        userPreviewInfo.findViewById<CircleImageView>(R.id.previewAvatar)
            .setImageBitmap(avatar.bitmap)
        userPreviewInfo.findViewById<TextView>(R.id.previewCurrentRank).text =
            when (profile.type) {
                MemberType.CANDIDATE -> profile.type.title
                MemberType.CONSUMER -> profile.rank?.title
                else -> profile.rank?.shortTitle
            }
        userPreviewInfo.findViewById<ImageView>(R.id.previewRankStatus).gone()
        userPreviewInfo.findViewById<TextView>(R.id.previewNextRank).gone()

        // Only the stats whose month equals the current calculation's month are used; if none
        // match, all index views stay as set above.
        indexes.stats
            .firstOrNull { stats -> stats.month == currentCalculation.month }
            ?.run {
                indexList?.forEach {
                    // An index without a type is skipped; each known type fills its full view and
                    // its matching preview view in one call.
                    when (it.type ?: return@forEach) {
                        IndexType.GROUP_VOLUME -> {
                            requireView().findViewById<View>(R.id.userInfo)
                                .findViewById<View>(R.id.go).setNonForecastIndexes(
                                    requireView().findViewById<View>(R.id.userPreviewInfo)
                                        .findViewById(R.id.goPreview), it
                                )
                        }
                        IndexType.PERSONAL_VOLUME -> {
                            requireView().findViewById<View>(R.id.userInfo)
                                .findViewById<View>(R.id.lo).setNonForecastIndexes(
                                    requireView().findViewById<View>(R.id.userPreviewInfo)
                                        .findViewById(R.id.loPreview), it
                                )
                        }
                        IndexType.CUMULATIVE_NET_VOLUME -> {
                            requireView().findViewById<View>(R.id.userInfo)
                                .findViewById<View>(R.id.nso).setNonForecastIndexes(
                                    requireView().findViewById<View>(R.id.userPreviewInfo)
                                        .findViewById(R.id.nsoPreview), it
                                )
                        }
                        IndexType.NET_VOLUME -> {
                            requireView().findViewById<View>(R.id.userInfo)
                                .findViewById<View>(R.id.sop).setNonForecastIndexes(
                                    requireView().findViewById<View>(R.id.userPreviewInfo)
                                        .findViewById(R.id.sopPreview), it
                                )
                        }
                        IndexType.BALANCED_SOP -> {
                            requireView().findViewById<View>(R.id.userInfo)
                                .findViewById<View>(R.id.sop2).setNonForecastIndexes(
                                    requireView().findViewById<View>(R.id.userPreviewInfo)
                                        .findViewById(R.id.sop2Preview), it
                                )
                        }
                        else -> {
                        }
                    }
                }
            }

        requireView().findViewById<CustomNestedScrollView>(R.id.structureScrollView)
            .setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY >= userInfoHeight) {
                    requireView().findViewById<FrameLayout>(R.id.recyclerContainer)
                        .animate().translationY(requireView().findViewById<View>(R.id.userPreviewInfo).height.toFloat())
                    requireView().findViewById<View>(R.id.userPreviewInfo)
                        .animate().translationY(
                            requireView().findViewById<View>(R.id.userPreviewInfo).height.toFloat()
                        )
                    if (!isSearchDone) {
                        requireView().findViewById<LinearLayout>(R.id.searchResultControls)
                            .animate().translationY(
                                -requireView().findViewById<View>(R.id.userPreviewInfo).height.toFloat()
                            )
                    }
                } else {
                    requireView().findViewById<FrameLayout>(R.id.recyclerContainer)
                        .animate().translationY(0f)
                    requireView().findViewById<View>(R.id.userPreviewInfo)
                        .animate().translationY(0f)
                    if (!isSearchDone) {
                        requireView().findViewById<LinearLayout>(R.id.searchResultControls)
                            .animate().translationY(0f)
                    }
                }
            })
    }

    /**
     * Shows the search controls. With results, it sets the counter text and scrolls near the given
     * item; with none, it hides navigation and the query and shows the no-results text.
     */
    private fun showSearchResults(
        query: String?,
        item: IFlexible<*>?,
        currentPosition: Int,
        totalItems: Int
    ) {
        requireView().findViewById<LinearLayout>(R.id.searchResultControls).visible()
        if (totalItems != 0) {
            requireView().findViewById<ImageView>(R.id.searchNext).visible()
            requireView().findViewById<ImageView>(R.id.searchPrev).visible()
            requireView().findViewById<TextView>(R.id.searchQuery).visible()
            requireView().findViewById<TextView>(R.id.searchQuery).text = query
            requireView().findViewById<TextView>(R.id.resultsCount).text =
                getString(R.string.dialog_structure_search_results, currentPosition, totalItems)
            // Scrolls to two positions before the match rather than to the match itself, e.g. a
            // match at global position 10 scrolls to 8, one in the first two rows to the first.
            requireView().findViewById<RecyclerView>(R.id.list)
                .smoothScrollToPosition((structureAdapter.getGlobalPositionOf(item) - 2).coerceAtLeast(0))
        } else {
            requireView().findViewById<ImageView>(R.id.searchNext).invisible()
            requireView().findViewById<ImageView>(R.id.searchPrev).invisible()
            requireView().findViewById<TextView>(R.id.resultsCount).text =
                getString(R.string.dialog_structure_search_no_results)
            requireView().findViewById<TextView>(R.id.searchQuery).gone()
        }
    }

    /**
     * The expand button toggles the row; any other click on a row selects its entry and opens that
     * member's profile for the current calculation. Returning false tells FlexibleAdapter not to
     * activate the item.
     */
    override fun onItemClick(view: View?, position: Int): Boolean {
        (structureAdapter.getItem(position) as? StructureEntryItem)?.let {
            when (view?.id ?: -1) {
                R.id.expandButton -> when {
                    it.isExpanded -> collapseItem(position)
                    it.isExpanded.not() -> expandItem(position)
                }
                else -> {
                    eventManager.dispatch(ProfileEvents.ApplySearchProfileEntry(it.entry))
                    eventManager.dispatch(ProfileEvents.OpenProfile(it.entry.cc, currentCalculation.id))
                }
            }
        }
        return false
    }

    /**
     * Keeps the button animation and the adapter expansion together for every expand path.
     */
    private fun StructureEntryItem.onExpand() {
        animateExpandBtn()
        structureAdapter.expand(this)
    }

    /**
     * Expands at once when sub-items are already loaded; otherwise it requests them and expands
     * when they arrive.
     */
    private fun expandItem(position: Int) {
        (structureAdapter.getItem(position) as? StructureEntryItem)?.run item@{
            if (hasSubItems()) onExpand()
            else {
                // Sub-items are loaded on demand and delivered under this tag
                val tag = this.entry.cc + currentCalculation.id
                // The listener is registered before the request is sent, so a reply cannot come
                // before anyone waits for it; it runs once.
                eventManager.listenOnce(StructureEvents.ListReceived::class.java, tag) {
                    (it as? StructureEvents.ListReceived)?.run {
                        // Children sit one level deeper than their parent, e.g. level 1 gives
                        // level 2.
                        subItems = list.map { StructureEntryItem(it, this@item.expansionLevel + 1) }
                        this@item.onExpand()
                        eventManager.dispatch(LoaderEvents.StopProgressBar())
                    }
                }
                eventManager.dispatch(LoaderEvents.StartProgressBar())
                eventManager.dispatch(
                    StructureEvents.RequestList(
                        entry.cc,
                        currentCalculation.id,
                        false,
                        tag
                    )
                )
            }
        }
    }

    /**
     * Reverses the button animation, then collapses the row at this position.
     */
    private fun collapseItem(position: Int) {
        structureAdapter.getItem(position)?.animateExpandBtn(false)
        structureAdapter.collapse(position, true)
    }

    /**
     * Shows the placeholder list and turns off nested and smooth scrolling until hideStab turns
     * them back on. The adapter is emptied so only placeholder rows show.
     */
    private fun showStab() {
        requireView().findViewById<CustomNestedScrollView>(R.id.structureScrollView).run {
            isNestedScrollingEnabled = false; isSmoothScrollingEnabled = false
        }

        // Works out a row count from the measured height and STAB_HEIGHT, converted with toPx,
        // then inflates one more row than that count, since the range includes both ends. Each row
        // is attached to stabList.
        fun fillStabList(height: Int) {
            val emptyItemsCount = (view?.measuredHeight ?: 0 - height) / STAB_HEIGHT.toPx(
                resources
            )
            (0..emptyItemsCount).forEach {
                layoutInflater.inflate(
                    R.layout.item_structure_unit_empty,
                    requireView().findViewById(R.id.stabList)
                )
            }
        }

        // Placeholder rows are built only once; later calls just show the container again.
        if (requireView().findViewById<LinearLayout>(R.id.stabList).childCount == 0) {
            view?.let { root ->
                root.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The layout can fire before sizes are known, so the listener stays until
                        // the root has a non-zero width and height.
                        if (root.measuredWidth > 0 && root.measuredHeight > 0) {
                            root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            fillStabList(root.measuredHeight)
                        }
                    }
                })
            }
        }
        structureAdapter.clear()
        requireView().findViewById<LinearLayout>(R.id.stabListContainer).visible()
    }

    // The placeholder is hidden on the second call, once both the indexes and the list have arrived
    private fun hideStab() {
        if (isDataReceived) {
            requireView().findViewById<LinearLayout>(R.id.stabListContainer).gone()
            requireView().findViewById<CustomNestedScrollView>(R.id.structureScrollView).run {
                isNestedScrollingEnabled = true; isSmoothScrollingEnabled = true
            }
            eventManager.dispatch(LoaderEvents.StopLoader(this))
            isDataReceived = false
        } else isDataReceived = true
    }

    /**
     * Called by the search helper; goes through onExpand so the button animates as in a tap.
     */
    override fun onItemExpand(item: BaseStructureEntryItem<*, *>) {
        (item as? StructureEntryItem)?.onExpand()
    }

    /**
     * Moves through matches with the same two-row offset used in showSearchResults, and updates
     * the counter with the position it is given.
     */
    override fun onSearchScroll(
        item: BaseStructureEntryItem<*, *>,
        currentFoundPosition: Int,
        totalItems: Int
    ) {
        requireView().findViewById<RecyclerView>(R.id.list)
            .smoothScrollToPosition((structureAdapter.getGlobalPositionOf(item) - 2).coerceAtLeast(0))
        requireView().findViewById<TextView>(R.id.resultsCount).text =
            getString(R.string.dialog_structure_search_results, currentFoundPosition, totalItems)
    }

    companion object {
        /**
         * Height of one placeholder row before toPx conversion.
         */
        private const val STAB_HEIGHT = 125
    }
}
