/*
 * Turns CoreEvents.Error into something the user sees. Network, timeout and internal-server errors
 * queue the event's command on a single ErrorScreen, set its type and open it. Access and
 * unknown-location errors become a ShowAlert event instead, and every other type is ignored.
 * Because the screen is created lazily once and reused, commands from several errors collect on it
 * until the user presses retry.
 */
package com.garrorel.app.components.errors

import com.garrorel.app.R
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class ErrorController : BaseController() {

    /**
     * createScreen returns this same instance for any tag, so the commands list and errorType
     * persist between openings.
     */
    private val screen: ErrorScreen by lazy { ErrorScreen(storage) }

    override fun run() {
        isStoppable = false
        eventManager.listen(CoreEvents.Error::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        if(event is CoreEvents.Error) {
            when(event.type) {
                ErrorType.NETWORK -> {
                    // The command is appended rather than replacing earlier ones, so a second
                    // failure before retry queues a second command.
                    screen.commands.add(event.command)
                    screen.errorType = ErrorType.NETWORK
                    openScreen(screen.javaClass.name)
                }

                ErrorType.INTERNAL_SERVER -> {
                    screen.commands.add(event.command)
                    screen.errorType = ErrorType.INTERNAL_SERVER
                    openScreen(screen.javaClass.name)
                }

                ErrorType.NETWORK_TIMEOUT -> {
                    screen.commands.add(event.command)
                    screen.errorType = ErrorType.NETWORK_TIMEOUT
                    openScreen(screen.javaClass.name)
                }
                else -> {
                    when(event.type) {
                        ErrorType.ACCESS -> {
                            val title = activity.getString(R.string.error_dialog_access_title)
                            val description = activity.getString(R.string.error_dialog_access_message)
                            val okButtonText = activity.getString(R.string.btn_ok)
                            // The inner when yields the alert as its value. The trailing ?.let
                            // dispatches it, and the null from the else branch dispatches nothing.
                            CoreEvents.ShowAlert(title, description, okButtonText, true)
                        }
                        ErrorType.UNKNOWN_LOCATION -> {
                            val title = activity.getString(R.string.text_for_password_restore_error)
                            val description = activity.getString(R.string.sales_offices_unknown_location)
                            val okButtonText = activity.getString(R.string.btn_ok)
                            CoreEvents.ShowAlert(title, description, okButtonText, true)
                        }
                        else -> null
                    }?.let { eventManager.dispatch(it) }
                }
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        // The tag is ignored; whichever screen is requested, the shared error screen comes back.
        return screen
    }
}
