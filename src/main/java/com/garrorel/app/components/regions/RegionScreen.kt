/*
 * Shows a three-level list of continents, their countries and each country's languages, and lets
 * the user pick a language. When the view is created, the screen sets up its toolbar from the
 * back-button flag, hides the list and dispatches RequestRegions. renderRegions turns the
 * RegionsReceived payload into adapter items, expands the current continent and country, and
 * preselects the current language. Clicking a language writes locale data to storage and
 * dispatches SaveRegion and then CheckRegion. The RegionReceived event is listened for from
 * construction onward; its handler clears recent-catalog and search history and restarts the app.
 */
package com.garrorel.app.components.regions

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.ConfirmDialog
import com.garrorel.app.common.Metrics
import com.garrorel.app.components.catalog.recently.CatalogRecentlyStorage
import com.garrorel.app.components.catalog.search.history.SearchHistoryRepository
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.regions.contracts.Region
import com.garrorel.app.components.regions.items.Level1Item
import com.garrorel.app.components.regions.items.Level2Item
import com.garrorel.app.components.regions.items.Level3Item
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setMargins
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.City
import com.garrorel.app.models.data.Country
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.restartApp
import com.garrorel.app.utils.Translater
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.IFlexible
import java.util.SortedMap

/**
 * storage receives the language chosen in onItemClick; newInstance always passes the
 * application-wide storage.
 */
class RegionScreen(val storage: AppStorage) : BaseScreen(), FlexibleAdapter.OnItemClickListener {
    /**
     * Both flags start at their defaults and are replaced in onCreate from the arguments Bundle.
     */
    private var showBackButton: Boolean = DEFAULT_SHOW_BACK_BUTTON
    private var confirmDlg: Boolean = DEFAULT_CONFIRM_DLG
    /**
     * renderRegions appends one entry per rendered country row, in display order, and nothing here
     * removes entries.
     */
    private val countries = mutableListOf<Country>()

    /**
     * Assigned only in renderRegions, so onItemClick can only run once a RegionsReceived event has
     * been rendered.
     */
    lateinit var adapter: FlexibleAdapter<IFlexible<*>>
    /**
     * createScreen returns this single instance for every tag.
     */
    private val dialog: ConfirmDialog by lazy { ConfirmDialog() }

    companion object {
        const val ARG_SHOW_BACK_BUTTON = "arg.showBackButton"
        const val ARG_CONFIRM_DLG = "arg.confirmDlg"
        const val DEFAULT_SHOW_BACK_BUTTON = true
        const val DEFAULT_CONFIRM_DLG = true

        /**
         * @param showBackButton Показывать ли кнопку "Назад" в тулбаре.
         */
        fun newInstance(
            showBackButton: Boolean = DEFAULT_SHOW_BACK_BUTTON,
            confirmDlg: Boolean = DEFAULT_CONFIRM_DLG
        ) = RegionScreen(CoralApp.instance.storage).apply {
            // The flags travel in the fragment arguments, so onCreate can read them back when the
            // fragment is recreated.
            arguments = Bundle().apply {
                putBoolean(ARG_SHOW_BACK_BUTTON, showBackButton)
                putBoolean(ARG_CONFIRM_DLG, confirmDlg)
            }
        }
    }
    /**
     * Registered at construction, before any view exists, while the other subscriptions wait for
     * onViewCreated.
     */
    init {
        eventManager.listen(RegionEvents.RegionReceived::class.java)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getBoolean returns false for a missing key, so the default applies only when
        // arguments is null; a Bundle without the key gives false, not true.
        showBackButton = arguments?.getBoolean(ARG_SHOW_BACK_BUTTON) ?: DEFAULT_SHOW_BACK_BUTTON
        confirmDlg = arguments?.getBoolean(ARG_CONFIRM_DLG) ?: DEFAULT_CONFIRM_DLG

        FlexibleAdapter.enableLogs(Log.DEBUG)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.screen_region, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(showBackButton)

        // Without a back button, the toolbar is 89 dp tall, uses the primary colour and shows
        // title, and the list has no margin. With a back button, the toolbar is 56 dp, takes
        // UserProfilePage.toolbarColor, shows titleSettings and the back arrow closes the screen.
        if (!showBackButton) {
            requireView().findViewById<ImageView>(R.id.back).invisible()
            requireView().findViewById<ConstraintLayout>(R.id.toolbarProfile).setBackgroundResource(R.color.colorPrimary)
            // Assigning fresh ConstraintLayout.LayoutParams drops any constraints the layout file
            // gave this view.
            requireView().findViewById<ConstraintLayout>(R.id.toolbarProfile).layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, Metrics.dpToPx(89))
            requireView().findViewById<TextView>(R.id.title).visible()
            requireView().findViewById<TextView>(R.id.titleSettings).gone()
            requireView().findViewById<RecyclerView>(R.id.recycler).setMargins(0, 0, 0, 0)
        }
        else {
            requireView().findViewById<TextView>(R.id.titleSettings).visible()
            requireView().findViewById<TextView>(R.id.title).gone()
            requireView().findViewById<ImageView>(R.id.back).setOnClickListener { closeSelf() }
            requireView().findViewById<ConstraintLayout>(R.id.toolbarProfile).setBackgroundResource(UserProfilePage.toolbarColor)
            requireView().findViewById<ConstraintLayout>(R.id.toolbarProfile).layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, Metrics.dpToPx(56))
            requireView().findViewById<RecyclerView>(R.id.recycler).setMargins(0, Metrics.dpToPx(3), 0, 0)
        }

        // Stays hidden until renderRegions makes it visible with populated items.
        requireView().findViewById<RecyclerView>(R.id.recycler).invisible()
        eventManager.listen(CoreEvents.RefreshData::class.java)
        // Both subscriptions are set before RequestRegions is dispatched, so the answer is handled
        // even if it is delivered immediately.
        eventManager.listen(RegionEvents.RegionsReceived::class.java, this)
        eventManager.dispatch(RegionEvents.RequestRegions(this))
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.RefreshData -> {
                // Shows the loader and asks for regions again; the RegionsReceived branch stops
                // the loader.
                eventManager.dispatch(LoaderEvents.StartLoader(parentController))
                eventManager.dispatch(RegionEvents.RequestRegions(this))
            }

            is RegionEvents.RegionsReceived -> {
                Log.i("LANG~", event.selectedRegion.langId)
                Log.i("LANG~", event.selectedRegion.continent)
                Log.i("LANG~", event.selectedRegion.countryId)
                Log.i("LANG~", event.selectedRegion.supportPhone)
                renderRegions(event.regions, event.selectedRegion)
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                eventManager.dispatch(LoaderEvents.StopLoader(parentController))
            }
            is RegionEvents.RegionReceived -> {
                // Blocks the handling thread for 500 ms before the locale is reapplied and the app
                // restarted.
                Thread.sleep(500)
                Log.i("LANG~","sd")
                CoralApp.instance.updateLocale()
                CatalogRecentlyStorage.clearCatalogRecentlyStorage(requireContext())
                SearchHistoryRepository.removeAll(requireContext())
                // The menu move is dispatched only in back-button mode, before the restart.
                if(showBackButton)eventManager.dispatch(MainEvents.MoveToMenuItem())
                requireContext().restartApp()
            }
            else -> super.handleEvents(event)
        }
    }

    /**
     * Continents come in the SortedMap's key order; countries inside each continent are sorted by
     * name; languages keep the order of country.langs. While building, the rows matching
     * selectedRegion.countryId and langId are remembered so they can be expanded and selected
     * afterwards.
     */
    private fun renderRegions(regions: SortedMap<String, Map<String, City>>, selectedRegion: Region) {
        val currCountryAlpha2 = selectedRegion.countryId
        val currLangAlpha2 = selectedRegion.langId


        var currentLevel1: Level1Item? = null
        var currentLevel2: Level2Item? = null
        var currentLevel3: Level3Item? = null

        val newRegions = regions.keys.map { continent ->

            val l1 = Level1Item(continent)
            // The inner map's keys are ignored; only its values are used, ordered by name.
            val l2s = regions[continent]?.toList()?.sortedBy { (_, country) -> country.name }?.map { (_, country) ->

                val alpha = country.alpha2
                val l2 = Level2Item(country.name, country.flagSmall)

                // If the same country code appears under two continents, the later continent
                // overwrites both remembered items.
                if (alpha == currCountryAlpha2) {
                    currentLevel2 = l2
                    currentLevel1 = l1
                }

                // Language rows become sub-items of the country row and are collapsed until it is
                // expanded.
                l2.addSubItems(0, country.langs.map { lang ->
                    val l3 = Level3Item(continent, alpha, country.name, country.supportPhone, lang)

                    if (alpha == currCountryAlpha2 && l3.langId.alpha_2 == currLangAlpha2) {
                        currentLevel3 = l3
                    }

                    l3
                })

                countries.add(Country(l2.countryName, country.langs))
                l2
            }

            l1.addSubItems(0, l2s)


            l1
        }

        adapter = FlexibleAdapter(newRegions, this, true)
        // single selection mode
        adapter.setMode(1)
        requireView().findViewById<RecyclerView>(R.id.recycler).visible()
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true) //Size of RV will not change
        requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(FlexibleItemDecoration(requireContext()))

        // The continent must be expanded before the country, so that the language rows appear in
        // currentItems.
        if (currentLevel1 != null) {
            adapter.expand(currentLevel1!!)

            if (currentLevel2 != null) {
                adapter.expand(currentLevel2!!)

                if (currentLevel3 != null) {
                    var position = -1
                    // Matches on the language code only and keeps the last match. Example:
                    // continent at 0, countries at 1–3, country 2 expanded with languages at 3 and
                    // 4; if the match is at 4, position becomes 4 and that row is selected. A
                    // position of 0 is never selected.
                    for (index in 0 until adapter.currentItems.size) {
                        if ((adapter.currentItems[index] as? Level3Item)?.langId?.alpha_2 == currLangAlpha2)
                            position = index
                    }

                    if (position > 0) {
                        adapter.toggleSelection(position)
                    }
                }
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen = dialog

    /**
     * Language clicks always update the locale and storage, but only an unselected row triggers
     * selection and the restart path. Continent and country clicks just refresh their expanded
     * state. Every click reports as handled.
     */
    override fun onItemClick(view: View, position: Int): Boolean {
        val item = adapter.getItem(position)
        if (item is Level3Item) {
            val languageHelper = Translater(requireContext())
            languageHelper.setLocale(item.langId.alpha_2.toLowerCase())
            storage.localeId = item.langId.alpha_2
            storage.langId = item.langId.web_alpha_2
            // consultantLanguages is filled only when empty, so an earlier value survives later
            // language changes.
            if (storage.consultantLanguages.isEmpty()) {
                storage.consultantLanguages = item.langId.lang_name
            }
            if (!adapter.isSelected(position))
            {
                adapter.toggleSelection(position)
                adapter.notifyDataSetChanged()

                restartApplication(item)
            }

        } else if (item is Level1Item) {
            item.updateExpanded()
        }else if (item is Level2Item) {
            item.updateExpanded()
        }
        return true
    }
    /**
     * SaveRegion is dispatched before CheckRegion, so the new region is handed over before the
     * check is requested.
     */
    private fun restartApplication( item: Level3Item) {
        persist(item)
        eventManager.dispatch(RegionEvents.CheckRegion())
    }

    private fun persist(item: Level3Item) {
        // Region is built positionally from the clicked row: continent, country code, language
        // code, support phone.
        eventManager.dispatch(RegionEvents.SaveRegion(
                Region(
                        item.continentName,
                        item.countryId,
                        item.langId.alpha_2,
                        item.supportPhone)
        ))
    }
}
