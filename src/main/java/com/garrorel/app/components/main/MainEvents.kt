/*
 * Declares the event payloads posted on EventBus for the main screen: opening and closing pages,
 * bottom-menu navigation, profile-state switches and tracking of opened base screens. Each nested
 * class only carries constructor data and extends EventBus.Event, with no behavior of its own.
 */
package com.garrorel.app.components.main

import com.garrorel.app.components.catalog.product.CatalogProductAvailable
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.BottomMenuItem
import com.garrorel.app.models.data.SalesOffice
import java.util.Stack

class MainEvents {
    /**
     * All three lists are nullable vars, so the event can be posted with any list absent and
     * changed after construction.
     */
    class AvailableEvent(
        var officess: List<CatalogProductAvailable>?,
        var all: List<CatalogProductAvailable>?,
        var sales: List<SalesOffice>?
    ) : EventBus.Event()
    class OpenPage(
        val controller: BaseController,
        val page: MainPage,
    ) : EventBus.Event()

    class ClosePage() : EventBus.Event()

    class CloseNotificationsPage() : EventBus.Event()

    class OpenMenuItem(
        val type: BottomMenuItem.Type,
    ) : EventBus.Event()

    /**
     * Every parameter has a default, so MoveToMenuItem() with no arguments means a null type,
     * index 0 and no stack.
     */
    class MoveToMenuItem(
        val type: BottomMenuItem.Type? = null,
        val index: Int = 0,
        val menuItemStack: Stack<BottomMenuItem.Type>? = null,
    ) : EventBus.Event()

    class AddMenuItemToStack(
        val type: BottomMenuItem.Type
    ) : EventBus.Event()

    class Forbidden(
        val controller: BaseController,
    ) : EventBus.Event()

    class OpenCatalogPage() : EventBus.Event()

    /**
     * isFirstLaunch and fromPush default to false, so a caller only has to give the target state.
     */
    class SwipeProfileState(
        val isBackOfficeState: Boolean,
        val isFirstLaunch: Boolean = false,
        val fromPush: Boolean = false
    ): EventBus.Event()

    class ProfileStateSend(
        val isBackOfficeState: Boolean,
        val isFirstLaunch: Boolean = false,
    ): EventBus.Event()

    class NavigateToBackofficeFromPush(
        val isBackOfficeState: Boolean,
        val isFirstLaunch: Boolean = false,
    ): EventBus.Event()

    class BaseScreenOpened(
        val screen: BaseScreen
    ): EventBus.Event()

    class BaseScreenClosed(
        val screen: BaseScreen
    ): EventBus.Event()

    class GetLastOpenedBaseScreen(): EventBus.Event()

    class LastOpenedBaseScreen(
        val screen: BaseScreen?, //can be null
    ): EventBus.Event()

    /**
     * The lambda is only carried here; it runs when a receiver invokes it, not when the event is
     * built.
     */
    class NotificationActionCallback(
        val action: () -> Unit
    ) : EventBus.Event()

    class OpenScreenWithMenu(val screen: BaseScreen) : EventBus.Event()

    class CloseScreenWithMenu() : EventBus.Event()
}
