/*
 * Runs the profile shop. On run it subscribes to error, order and group-recipient events and opens
 * its screen. The screen is built lazily once and returned for every screen tag. Order events
 * start or stop a child controller under the orders-history tag. The recipients event starts a
 * child under the group-recipients tag and passes the profile's first and last names in a map.
 * createController maps those tags back to controller instances and sends any other tag to the
 * base class.
 */
package com.garrorel.app.components.profile.shop

import com.garrorel.app.components.orders.OrdersController
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.components.recipients.GroupRecipientsController
import com.garrorel.app.components.recipients.GroupRecipientsEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Profile

class ProfileShopController(
        val profile: Profile,
        private val isItemVisible: Boolean
) : BaseController() {

    override fun run() {
        eventManager.listen(CoreEvents.Error::class.java)
        eventManager.listen(OrdersEvents.OpenOrdersScreen::class.java)
        eventManager.listen(OrdersEvents.StopOrdersController::class.java)
        eventManager.listen(GroupRecipientsEvents.OpenGroupRecipientsScreen::class.java)
        // Reading screen here triggers its lazy creation. Its class name becomes the tag, which
        // createScreen ignores.
        openScreen(screen::class.java.name)
    }

    override fun handleEvents(event: EventBus.Event) {
        when(event) {
            is OrdersEvents.OpenOrdersScreen -> {
                controllerManager.startController("CONTROLLER_ORDERS_HISTORY")
            }
            is OrdersEvents.StopOrdersController -> {
                controllerManager.stopController("CONTROLLER_ORDERS_HISTORY")
            }
            is GroupRecipientsEvents.OpenGroupRecipientsScreen -> {
                // These map keys must match the ones createController reads back.
                controllerManager.startController("CONTROLLER_GROUP_RECIPIENTS", mapOf(
                        "userName" to profile.nameFirst,
                        "userLastName" to profile.nameLast
                ))
            }
        }
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        when(tag) {
            "CONTROLLER_ORDERS_HISTORY" -> {
                return OrdersController()
            }
            "CONTROLLER_GROUP_RECIPIENTS" -> {
                // The casts throw if a key is missing or holds a non-String value.
                val userName = data["userName"] as String
                val userSurname = data["userLastName"] as String
                return GroupRecipientsController(userName, userSurname)
            }
        }
        return super.createController(tag, data)
    }

    /**
     * Built on first access and reused afterwards, so isItemVisible is fixed for the controller's
     * lifetime.
     */
    private val screen: ProfileShopScreen by lazy {
        ProfileShopScreen(
            isItemVisible = isItemVisible
        )
    }

    override fun createScreen(screenTag: String): BaseScreen = screen
}
