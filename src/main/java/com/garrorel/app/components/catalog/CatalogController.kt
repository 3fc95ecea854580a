/*
 * Runs the catalog part of the app: it shows the categories page, opens a products screen when a
 * category, a slider or a push is chosen, and starts child controllers for restoring the code
 * password and for web views. It works only through the event bus. Loaded data arrives through
 * handleEvents and is kept in fields. createScreen reads selectedCategory and titleFromBanner when
 * it builds the products screen. A category code from a push may arrive before the categories have
 * loaded, so it is stored and opened once CategoriesLoaded comes in.
 */
package com.garrorel.app.components.catalog

import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.favorites.FavoritesEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordSettingsController
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordSettingsEvents
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordType
import com.garrorel.app.components.settings.notifications.NotificationsSettingsEvents
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.components.web.WebViewController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.CatalogCategory

class CatalogController : BaseController() {
    /**
     * Built on first use and given this controller's storage, so the page and the controller share
     * one storage object.
     */
    private val page by lazy {
        CatalogCategoriesPage().apply {
            storage = this@CatalogController.storage
        }
    }

    init {
        // Every listen call runs before CheckCatalogPush is dispatched, so events sent in reply to
        // that check can reach handleEvents.
        eventManager.listen(CatalogEvents.CategoriesLoaded::class.java)
        eventManager.listen(CatalogEvents.ProductsLoaded::class.java)
        eventManager.listen(CatalogEvents.CategorySelected::class.java)
        eventManager.listen(WebEvents.OpenSliderProductScreen::class.java)
        eventManager.listen(CodePasswordSettingsEvents.CodePasswordRestored::class.java)
        eventManager.listen(CatalogEvents.SliderClicked::class.java)
        eventManager.listen(CatalogEvents.CategoryFromPushSelected::class.java)
        eventManager.dispatch(CoreEvents.CheckCatalogPush())
    }

    var categories: List<CatalogCategory> = arrayListOf()
    var products: List<CatalogProduct> = arrayListOf()
    var selectedCategory: CatalogCategory? = null
    private var isOpenFromPush = false
    private var categoryFromPush = ""

    var link = ""
    var titleFromBanner : String? = null

    override fun run() {
        // While a code password restore is pending, the password controller starts instead of the
        // catalog. The catalog then loads only after CodePasswordRestored. The FCM token and
        // favorites below are sent in both branches.
        if (storage.restoreCodePassword) {
            controllerManager.startController("CONTROLLER_SETTINGS_CODE_PASSWORD")
        } else {
            eventManager.dispatch(CatalogEvents.CategoriesLoad())
            eventManager.dispatch(MainEvents.OpenPage(this, page))
        }

        eventManager.dispatch(NotificationsSettingsEvents.SendFCMToken)
        eventManager.dispatch(FavoritesEvents.FavoritesLoad())
    }

    /**
     * Each map value is cast with as String?, so a missing key becomes null. A value that is not a
     * String throws ClassCastException.
     */
    override fun createController(tag: String, data: Map<String, Any>) =
        when (tag) {
            "CONTROLLER_SETTINGS_CODE_PASSWORD" -> CodePasswordSettingsController(CodePasswordType.RESTORE_PASSWORD)
            "CONTROLLER_WEB_VIEW" -> WebViewController(
                data["url"] as String?,
                data["screenTitle"] as String?,
                data["text"] as String?,
                data["version"] as String?,
                data["args"] as String?,
            )
            else -> super.createController(tag, data)
        }

    override fun createScreen(screenTag: String) =
        when (screenTag) {
            "CATALOG_PRODUCTS_SCREEN" -> CatalogProductsScreen(storage).apply {
                // Finds the top-level category whose identifier equals the selected category's
                // parent. For example, if parent is "12" and categories[3].identifier is "12",
                // mainCategory becomes categories[3]. When nothing matches, the index is -1 and
                // mainCategory is left unset. Children are not searched.
                categories.indexOfFirst { it.identifier == selectedCategory?.parent }.let {
                    if (it >= 0) mainCategory = categories[it]
                }
                currentCategory = selectedCategory
                titleFromBanner = this@CatalogController.titleFromBanner
            }
            else -> super.createScreen(screenTag)
        }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CatalogEvents.CategoriesLoaded -> {
                categories = event.categories
                // Handles a push that arrived before the categories existed. The flag is cleared
                // afterwards so later reloads do not reopen that category.
                if (isOpenFromPush) {
                    openCategoryFromPush()
                    isOpenFromPush = false
                }
            }
            is CatalogEvents.ProductsLoaded -> {
                products = event.products
            }
            is CatalogEvents.CategorySelected -> {
                selectedCategory = event.category
                // createScreen reads selectedCategory and titleFromBanner, so both are assigned
                // before the screen is requested. Clearing the banner title keeps a title from an
                // earlier slider click off a category screen.
                titleFromBanner = null
                val screen = screenManager.getScreen("CATALOG_PRODUCTS_SCREEN")
                screen.init(screenManager.controller, "CATALOG_PRODUCTS_SCREEN")
                eventManager.dispatch(MainEvents.OpenScreenWithMenu(screen))
                // Products are requested by the category's code, not by its identifier.
                eventManager.dispatch(CatalogEvents.ProductsLoad(event.category.code))
            }
            is CatalogEvents.CategoryFromPushSelected -> {
                categoryFromPush = event.category
                // With no categories yet, the code cannot be resolved, so it waits in
                // categoryFromPush until CategoriesLoaded.
                if (categories.isNotEmpty()) {
                    openCategoryFromPush()
                } else {
                    isOpenFromPush = true
                }
            }
            is CatalogEvents.SliderClicked -> {
                titleFromBanner = event.title
                // A slider has no category, so selectedCategory is null. Then createScreen finds
                // no main category and sets currentCategory to null, while the screen shows the
                // banner title.
                selectedCategory = null
                val screen = screenManager.getScreen("CATALOG_PRODUCTS_SCREEN")
                screen.init(screenManager.controller, "CATALOG_PRODUCTS_SCREEN")
                eventManager.dispatch(MainEvents.OpenScreenWithMenu(screen))
                eventManager.dispatch(CatalogEvents.LoadProductsFromSlider(event.products))
            }
            is CodePasswordSettingsEvents.CodePasswordRestored -> {
                // Does the same loading as the normal path in run, with a loader shown first.
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(CatalogEvents.CategoriesLoad())
                eventManager.dispatch(MainEvents.OpenPage(this, page))
            }
            is WebEvents.OpenSliderProductScreen -> {
                // Stopping first lets a web view that is already open be replaced. Only url and
                // screenTitle are passed, so text, version and args reach WebViewController as
                // null.
                controllerManager.stopController("CONTROLLER_WEB_VIEW")
                controllerManager.startController(
                    "CONTROLLER_WEB_VIEW",
                    mapOf(
                        "url" to event.url,
                        "screenTitle" to event.title,
                    ),
                )
            }
        }
    }

    // Looks up the category by code among top-level categories first, then among their children.
    private fun getPushCategory(name: String): CatalogCategory? {
        var category = categories.find { it.code.equals(name, true) }

        if (category == null) {
            // Every parent is scanned without stopping early. If children of several parents share
            // the code, the match in the last parent wins. Comparison ignores case.
            categories.forEach { cat ->
                cat.children?.find { it.code.equals(name, true) }?.let {
                    category = it
                }
            }
        }

        return category
    }

    private fun openCategoryFromPush() {
        // An unknown code resolves to null, and then nothing is opened and no request is made.
        getPushCategory(categoryFromPush)?.let {
            selectedCategory = it
            titleFromBanner = null
            val screen = screenManager.getScreen("CATALOG_PRODUCTS_SCREEN")
            screen.init(screenManager.controller, "CATALOG_PRODUCTS_SCREEN")
            eventManager.dispatch(MainEvents.OpenScreenWithMenu(screen))
            eventManager.dispatch(CatalogEvents.ProductsLoad(it.code))
        }
    }
}
