/*
 * Defines the event types posted on the app's EventBus for errors, alerts, session and fingerprint
 * state, screen navigation, permissions, clipboard, contacts, data refresh, location service and
 * deeplink checks. Each type extends EventBus.Event, and some pass a value up as the event's code:
 * a caller-supplied code, a controller, a flag or a permission id. The events carry data and
 * callbacks only and hold no logic.
 */
package com.garrorel.app.core

import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.BackendError
import com.garrorel.app.models.data.ContactEntry

class CoreEvents {

    /**
     * Forwards code to the base event, keeps an optional backend error and carries an optional
     * no-argument command for whoever handles the event.
     */
    class Error(val type: ErrorType, val backendError: BackendError? = null, code: Any? = null, val command: (() -> Unit)? = null) : EventBus.Event(code)

    class Success(code: Any?) : EventBus.Event(code)

    /**
     * The button labels come from the caller, while closability and the negative button are
     * optional with defaults; action and negativeAction are only carried for the handler.
     */
    class ShowAlert(val title: String, val text: String, val positiveButton: String, val isClosable: Boolean = true, val negativeButton: String? = null, val negativeAction: (() -> Unit)? = null, val action: (() -> Unit)? = null) : EventBus.Event()
    class CloseAlert : EventBus.Event()
    /**
     * Declared as an object, so every dispatch shares one instance, unlike the other events here,
     * which are created per dispatch.
     */
    object DisableShowAlert : EventBus.Event()

    class CheckSession : EventBus.Event()
    class Unauthorized : EventBus.Event()
    class Authorized(val authorizedAutomatically: Boolean) : EventBus.Event()
    /**
     * The flag is also passed as the event's code.
     */
    class UseFingerprint(val use: Boolean) : EventBus.Event(use)

    /**
     * These navigation events pass the controller, or OpenScreen's given code, as the event's
     * code.
     */
    class TransferControl(val tag: String, controller: Controller) : EventBus.Event(controller)
    class OpenScreen(val screenTag: String, code: Any?) : EventBus.Event(code)
    class CloseScreen(val screen: BaseScreen, controller: ScreenController) : EventBus.Event(controller)
    class FinishScreen(val screen: BaseScreen, controller: ScreenController) : EventBus.Event(controller)

    /**
     * All four permission events pass the same id as the code, so a request and its result can
     * share one id value.
     */
    class CheckPermission(val permission: String, val id: Int): EventBus.Event(id)
    class RequestPermission(val permission: String, val id: Int): EventBus.Event(id)
    class PermissionGranted(val id: Int): EventBus.Event(id)
    class PermissionDenied(val id: Int): EventBus.Event(id)

    class CopyToClipboard(val text: String): EventBus.Event()

    class OpenContact(val contact: ContactEntry):EventBus.Event()
    class OpenContactDialog(val contact: ContactEntry):EventBus.Event()
    class OpenSupportContact(val contact: ContactEntry):EventBus.Event()

    class RefreshData: EventBus.Event()
    class StartLocationService: EventBus.Event()
    class StopLocationService: EventBus.Event()

    class CheckDeeplink: EventBus.Event()
    class CheckCatalogPush: EventBus.Event()

    class OpenMainComponent: EventBus.Event()
}
