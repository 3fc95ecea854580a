/*
 * Hosts the single MainScreen and routes bus events to child controllers, which it starts, stops
 * or hands control to by string tag through controllerManager. createController turns each tag
 * into a controller instance; createScreen always returns mainScreen. menuItemStack records the
 * bottom-menu types visited, and both ClosePage and onBackPressed use it to step back to the
 * previous type. A notification callback that arrives before the catalog has been visited is held
 * in notificationAction and handed to the next CatalogCategoriesPage that is opened.
 */
package com.garrorel.app.components.main

import android.widget.Toast
import com.garrorel.app.R
import com.garrorel.app.components.alerts.AlertScreen
import com.garrorel.app.components.auth.AuthEvents
import com.garrorel.app.components.catalog.CatalogCategoriesPage
import com.garrorel.app.components.catalog.CatalogController
import com.garrorel.app.components.catalog.CatalogProductScreen
import com.garrorel.app.components.catalog.CatalogProductsScreen
import com.garrorel.app.components.catalog.available.AvailableController
import com.garrorel.app.components.catalog.available.AvailableScreen
import com.garrorel.app.components.catalog.cart.CartController
import com.garrorel.app.components.catalog.search.SearchController
import com.garrorel.app.components.favorites.FavoritesController
import com.garrorel.app.components.indexes.IndexesController
import com.garrorel.app.components.lead.LeadController
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.notifications.NotificationsController
import com.garrorel.app.components.offices.SalesOfficesController
import com.garrorel.app.components.offices.SalesOfficesEvents
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.components.orders.detail.DetailOrderScreen
import com.garrorel.app.components.profile.UserProfileController
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.components.settings.SettingsScreen
import com.garrorel.app.components.settings.notifications.NotificationsSettingsEvents
import com.garrorel.app.components.structure.months.StructureMonthlyReportsController
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.components.web.WebViewController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.BottomMenuItem
import java.util.Stack

class MainController : BaseController() {

    /**
     * DECLARATION OF COMPONENTS
     */
    private val mainScreen: MainScreen by lazy { MainScreen(storage) }

    /**
     * SIMPLE STORAGES
     */
    private var lastControllerTag: String = ""
    /**
     * Holds at most one pending callback, because a later NotificationActionCallback overwrites an
     * earlier one. It is set to null once a CatalogCategoriesPage takes it in OpenPage.
     */
    private var notificationAction: (() -> Unit)? = null
    /**
     * Holds the bottom-menu types in visit order without repeating the same type twice in a row.
     * ClosePage and onBackPressed only act when it has more than one entry.
     */
    private val menuItemStack: Stack<BottomMenuItem.Type> = Stack()
    /**
     * The same instance is returned for the PROFILE tag in createController, so stopping and
     * restarting PROFILE brings this object back rather than creating a new one.
     */
    private var userController: UserProfileController = UserProfileController()
    /**
     * EVENTS
     */
    init {
        // Each event type matched in handleEvents is registered in this block, so a new branch
        // there also needs a listen call here.
        eventManager.listen(MainEvents.Forbidden::class.java)
        eventManager.listen(MainEvents.OpenPage::class.java)
        eventManager.listen(MainEvents.ClosePage::class.java)
        eventManager.listen(MainEvents.CloseNotificationsPage::class.java)
        eventManager.listen(MainEvents.OpenMenuItem::class.java)
        eventManager.listen(MainEvents.AddMenuItemToStack::class.java)
        eventManager.listen(MainEvents.ProfileStateSend::class.java)
        eventManager.listen(MainEvents.NotificationActionCallback::class.java)
        eventManager.listen(NotificationsSettingsEvents.UpdateOrderNotificationsFailed::class.java)
        eventManager.listen(NotificationsSettingsEvents.UpdatePromoNotificationsFailed::class.java)
        eventManager.listen(NotificationsSettingsEvents.UpdateNotificationsFailed::class.java)
        eventManager.listen(MainEvents.NavigateToBackofficeFromPush::class.java)
        eventManager.listen(AuthEvents.Logout::class.java)
        eventManager.listen(MainEvents.OpenCatalogPage::class.java)
        eventManager.listen(WebEvents.OpenPrivacyScreen::class.java)
        eventManager.listen(WebEvents.OpenUrlScreen::class.java)
        eventManager.listen(MainEvents.AvailableEvent::class.java)
        eventManager.listen(SalesOfficesEvents.OpenSalesOffices::class.java)
        eventManager.listen(SalesOfficesEvents.DetailOpenOffice::class.java)
    }

    /**
     * The tag is irrelevant here because createScreen ignores it and always returns mainScreen.
     */
    internal override fun run() = openScreen("")

    override fun handleEvents(event: EventBus.Event) {

        when (event) {

            /**
             * AVAILABLE PARTNER MAIN LOGIC
             */

            is MainEvents.AvailableEvent -> {
                // The loader starts before the available controller, and the class-level
                // AvailableScreen fields are filled before startController, so they are already
                // set when that controller starts.
                eventManager.dispatch(LoaderEvents.StartProgressBar( background = R.color.colorPrimaryRed))
                AvailableScreen.officess = event.officess
                AvailableScreen.allOfficess = event.all
                AvailableScreen.salesOffices = event.sales
                controllerManager.startController("CONTROLLER_AVAILABLE")
            }


            is SalesOfficesEvents.DetailOpenOffice ->{
                // No data map is passed, so createController builds a fresh SalesOfficesController
                // for this tag.
                controllerManager.startController("CONTROLLER_SALES_OFFICES")
            }
            /**
             * MAIN LOGIC SWITCH CONTROLLERS
             */
            is MainEvents.Forbidden -> {
                /**
                 * TRANSFER CONTROL TO PRIVATE CONTROLLER (controller of last opened screen)
                 */
                if (lastControllerTag.isNotEmpty()) controllerManager.transferControl(lastControllerTag)
            }

            is MainEvents.OpenPage -> {
                /**
                 * CLEAN UP MAIN SCREEN STACK IF NOT EMPTY
                 * SET PARENT CONTROLLER
                 * OPEN SCREEN
                 * STOP LOADER IF OPENED
                 */
                if (!mainScreen.baseScreenStack.isEmpty()) mainScreen.baseScreenStack.removeAllElements()
                // The page receives its controller before openPage shows it.
                event.page.init(event.controller)
                // Only a CatalogCategoriesPage takes the pending action. Opening any other page
                // leaves it stored for later.
                if(notificationAction != null && event.page is CatalogCategoriesPage){
                    (event.page as CatalogCategoriesPage).notificationIntentAction = notificationAction!!
                    notificationAction = null
                }
                mainScreen.openPage(event.page)
                // The loader is stopped only after the page has been opened.
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }

            is MainEvents.ClosePage -> {
                /**
                 * MOVE TO PREVIOUS MENU ITEM TYPE IF ANY PRESENT
                 */
                if(menuItemStack.size > 1)
                    // The target is the second-to-last entry. For example, [CATALOG, CART,
                    // PROFILE] moves to CART. The stack itself travels with the event, and nothing
                    // in this branch pops it.
                    eventManager.dispatch(
                        MainEvents.MoveToMenuItem(menuItemStack[menuItemStack.lastIndex - 1], 0, menuItemStack)
                    )
            }

            is MainEvents.CloseNotificationsPage -> {
                // Stopping and then starting the PROFILE tag restarts the shared userController,
                // because createController hands back that same instance.
                controllerManager.stopController(BottomMenuItem.Type.PROFILE.toString())
                controllerManager.startController(BottomMenuItem.Type.PROFILE.toString())
            }

            /**
             * WEB SCREEN STARTERS
             */

            is WebEvents.OpenPrivacyScreen ->
                controllerManager.startController("CONTROLLER_WEB_VIEW",
                    mapOf("title" to event.title, "text" to event.text, "version" to event.version, "args" to event.args))

            is WebEvents.OpenUrlScreen -> {
                controllerManager.stopController("CONTROLLER_WEB_VIEW")
                // This event fills only url and title. In createController the missing text,
                // version and args therefore become the string "null" through toString, while url
                // goes through ?. and stays a real null.
                controllerManager.startController("CONTROLLER_WEB_VIEW",
                    mapOf("url" to event.url, "title" to event.title))
            }
            /**
             * START CATALOG FROM ANY SCREEN
             */

            is MainEvents.OpenCatalogPage -> controllerManager.startController(BottomMenuItem.Type.CATALOG.toString())

            /**
             * BOTTOM NAVIGATION SENDER AND STACK PUSHER
             */

            is MainEvents.OpenMenuItem -> {
                /**
                 * OPEN CONTROLLER WITH MENU ITEM TYPE TAG
                 * SAVE LAST OPENED CONTROLLER
                 */
                lastControllerTag = controllerManager.activeControllerTag
                // The active tag is saved before control moves, so a later Forbidden can hand
                // control back to it. Until the first OpenMenuItem the tag is empty, and Forbidden
                // does nothing.
                controllerManager.transferControl(event.type.toString())
            }

            is MainEvents.AddMenuItemToStack -> {
                /**
                 * ADD MENU ITEM TYPE IN STACK IF PREVIOUSLY TYPE NOT PRESENT
                 */
                if(!menuItemStack.empty()) {
                    // A type is pushed only when it differs from the top. For example, [CATALOG]
                    // plus CATALOG stays [CATALOG], plus CART gives [CATALOG, CART], and plus
                    // CATALOG again gives [CATALOG, CART, CATALOG].
                    val lastStackMenuItem = menuItemStack.peek()
                    if (lastStackMenuItem != event.type) menuItemStack.push(event.type)
                }
                // This covers the empty case. It runs after the first check, but the first branch
                // never empties the stack, so a type cannot be pushed twice in one event.
                if(menuItemStack.empty()) menuItemStack.push(event.type)
            }

            is MainEvents.ProfileStateSend -> {
                /**
                 * SAVE INBACKOFFICE STATE AND CALLS SWIPE
                 */
                storage.isInBackOffice = event.isBackOfficeState
                // The flag is written to storage before SwipeProfileState is dispatched, so
                // anything reacting to the swipe can read the new state.
                eventManager.dispatch(MainEvents.SwipeProfileState(event.isBackOfficeState, event.isFirstLaunch))
            }

            is MainEvents.NavigateToBackofficeFromPush ->{
                storage.isInBackOffice = event.isBackOfficeState
                // This matches ProfileStateSend except that true is passed as the third argument
                // of SwipeProfileState.
                eventManager.dispatch(MainEvents.SwipeProfileState(event.isBackOfficeState, event.isFirstLaunch, true))
            }

            is MainEvents.NotificationActionCallback -> {
                // CATALOG anywhere in the stack means the catalog has been visited, so the action
                // runs at once. Otherwise it waits for OpenPage to give it to a
                // CatalogCategoriesPage.
                if(menuItemStack.contains(BottomMenuItem.Type.CATALOG))
                    event.action.invoke()
                else
                    notificationAction = event.action
            }

            /**
             * HANDLING ERROR STATES
             */

            is NotificationsSettingsEvents.UpdatePromoNotificationsFailed, NotificationsSettingsEvents.UpdateOrderNotificationsFailed, NotificationsSettingsEvents.UpdateNotificationsFailed -> showToast(mainScreen.getString(R.string.screen_notif_simple_settings_error))

            is AuthEvents.Logout -> {
                // On logout the main screen is closed.
                closeScreen(mainScreen)
            }
        }
    }

    /**
     * The toast uses mainScreen's context and a short duration. It is used only for the
     * notification-settings failure events.
     */
    private fun showToast(text: String) = Toast.makeText(mainScreen.context, text, Toast.LENGTH_SHORT).show()

    /**
     * RENDER METHODS
     */

    override fun createController(tag: String, data: Map<String, Any>): BaseController = when {

        /**
         * WEB CONTROLLERS RENDERING
         */

        tag == "CONTROLLER_WEB_VIEW" -> WebViewController(data["url"]?.toString(),data["title"].toString(),data["text"].toString(),data["version"].toString(), data["args"].toString())
        // These special tags sit alongside the bottom-menu tags. Any tag not matched here falls
        // through to super.createController.
        tag == "CONTROLLER_SALES_OFFICES" -> SalesOfficesController()
        // A new AvailableController is built on each start. It depends on the AvailableScreen
        // fields that were set before startController.
        tag == "CONTROLLER_AVAILABLE" -> AvailableController()
        /**
         * BOTTOM NAVIGATION CONTROLLER RENDERING
         */


        tag == BottomMenuItem.Type.STRUCTURE.toString() -> StructureMonthlyReportsController()
        // Bottom-menu tags are the enum toString values. Each call builds a new controller, except
        // for PROFILE.
        tag == BottomMenuItem.Type.LEADS_LEADS.toString() -> LeadController()
        tag == BottomMenuItem.Type.CATALOG.toString() -> CatalogController()
        tag == BottomMenuItem.Type.SEARCH.toString() -> SearchController()
        tag == BottomMenuItem.Type.CART.toString() -> CartController()
        tag == BottomMenuItem.Type.FAVORITES.toString() -> FavoritesController()
        tag == BottomMenuItem.Type.INDEXES.toString() -> IndexesController()
        tag == BottomMenuItem.Type.NOTIFICATIONS.toString() -> NotificationsController()
        // PROFILE returns the stored instance, so its state survives a stop followed by a start.
        tag == BottomMenuItem.Type.PROFILE.toString() -> userController

        else -> super.createController(tag, data)
    }

    /**
     * Every screen tag resolves to the one lazily created mainScreen.
     */
    override fun createScreen(screenTag: String): BaseScreen = mainScreen

    /**
     * BACK NAVIGATION LOGIC
     */
    internal override fun onBackPressed(): Boolean {
        // When no sub-screen is open, back moves to the previous menu item only if more than one
        // is recorded. Returning false hands the press back to the caller.
        return if(mainScreen.baseScreenStack.isEmpty()) {
            /**
             * CUSTOM NAVIGATION LOGIC WHEN IN PATHS:
             * 0. FINISH APP
             * 1. FINISH CURRENT MENU ITEM TYPE CONTROLLER AND MOVE BACK TO PREVIOUS
             */
            if (menuItemStack.size > 1) {
                // This goes through the ClosePage branch above, which dispatches MoveToMenuItem
                // for the second-to-last entry.
                eventManager.dispatch(MainEvents.ClosePage())
                // The press counts as handled even though the menu switch itself happens in the
                // event handlers.
                true
            } else false
        }
        else  {

            /**
             * BACK NAVIGATION LOGIC SWITCH ACTION WITH SCREENS
             */
            val screen = mainScreen.baseScreenStack.peek() as BaseScreen

            /**
             * FABRIC SCREENS WITH PARENT
             */
            when (screen) {
                is CatalogProductsScreen -> {
                    // The top screen is only peeked, never popped here. Each branch closes its
                    // screen through an event or a manager instead.
                    eventManager.dispatch(MainEvents.CloseScreenWithMenu())
                }
                is CatalogProductScreen -> {
                    // Product screens are closed through screenManager rather than by an event,
                    // the same as alerts below.
                    screenManager.onBackPressed()
                }
                is DetailOrderScreen -> {
                    // An order detail screen is closed by sending an event to the orders side.
                    eventManager.dispatch(OrdersEvents.CloseOrderDetailScreen)
                }
                is AlertScreen -> {
                    screenManager.onBackPressed()
                }
                is SettingsScreen -> {
                    // A settings screen is closed by stopping its controller through an event, not
                    // by popping the screen.
                    eventManager.dispatch(SettingsEvents.StopSettingsController)

                }

                else -> controllerManager.onBackPressed()
            }

            // Whenever a sub-screen is on the stack, the press is reported as handled, whichever
            // branch ran.
            true
        }
    }

}
