/*
 * Hosts a bottom menu and one fragment container, where pages replace each other and other screens
 * are stacked on top by adding. Incoming events ask it to open or close a screen, or report that a
 * screen opened or closed. It keeps a stack of reported screens, leaving out progress-bar screens,
 * so other code can ask for the topmost one. Creating the view also starts a version check, whose
 * two chained backend calls can end in a delayed update dialog.
 */
package com.garrorel.app.components.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.common.UpdateDialog
import com.garrorel.app.components.loader.BaseProgressBarScreen
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage
import java.util.Stack

class MainScreen(
    val storage: AppStorage
) : BaseScreen() {

    /**
     * Chains two backend requests: the version check, then the update info. Failures in either are
     * ignored, so no dialog appears.
     */
    class MainComponent(val mainScreen: MainScreen): BackendComponent() {
        fun checkVersion() {
            exec(
                CoralApp.instance.backend.update.checkVersion(CoralApp.instance.storage.accessToken),
                null,
                onSuccess = {
                    if(it?.needNotify == true) {
                        // Only a response with needNotify true goes on; a null response or false
                        // stops here.
                        checkNote(it.distributiveUrl)
                    }
                },
                callbackOnFailure = {}
            )
        }

        private fun checkNote(distributiveUrl: String?) {
            // The download URL from the first response and the description from this one both go
            // to the dialog.
            exec(
                CoralApp.instance.backend.info.infoUpdate(CoralApp.instance.storage.accessToken),
                null,
                onSuccess = {
                    mainScreen.openUpdateDialog(distributiveUrl, it.description)
                },
                callbackOnFailure = {}
            )
        }
    }

    private val mainComponent by lazy { MainComponent(this) }

    private val bottomMenu = BottomMenuFragment()

    /**
     * Filled only by BaseScreenOpened and BaseScreenClosed events, never by openBaseScreen itself.
     */
    val baseScreenStack = Stack<BaseScreen>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screen_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        childFragmentManager.beginTransaction().add(R.id.bottomNavMenu, bottomMenu).commit()

        // Without these registrations, handleEvents receives none of these event types.
        eventManager.listen(MainEvents.OpenScreenWithMenu::class.java)
        eventManager.listen(MainEvents.CloseScreenWithMenu::class.java)
        eventManager.listen(MainEvents.BaseScreenOpened::class.java)
        eventManager.listen(MainEvents.BaseScreenClosed::class.java)
        eventManager.listen(MainEvents.GetLastOpenedBaseScreen::class.java)

        eventManager.dispatch(MainEvents.ProfileStateSend(false, true))

        // старт проверки версии
        mainComponent.checkVersion()

        //метрика
        YandexMetrics.homeScreen(storage.deviceImei)

        // Stops the loader once setup has been started, naming this screen as its owner.
        eventManager.dispatch(LoaderEvents.StopLoader(this))
    }

    fun openUpdateDialog(url: String?, descriptionText: String?) {
        // Shown 2000 ms later on the main thread, so the fragment may be detached by then, hence
        // the isAdded check.
        Handler(Looper.getMainLooper()).postDelayed({
            if(!isAdded) return@postDelayed
            UpdateDialog().apply {
                title = R.string.dialog_update_title
                message = R.string.dialog_update_message
                update = R.string.dialog_update_update
                late = R.string.dialog_update_late
                description = R.string.dialog_update_description
                // A null description becomes an empty string.
                this.descriptionText = descriptionText?:""
                action = {
                    try {
                        // With a null URL the button only closes the dialog; a missing viewer app
                        // is swallowed and the dialog still closes.
                        url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                    } catch (e: ActivityNotFoundException) {}
                    close()
                }
                actionCancel = { close() }

                show(this@MainScreen.childFragmentManager, "UpdateDialog")
            }
        }, 2000)
    }

    fun openPage(page: MainPage) {
        // A page already attached is not replaced again.
        if(page.isAdded) return
        // Replace removes everything in the container, stacked screens included, but it does not
        // clear baseScreenStack.
        safe { childFragmentManager
            .beginTransaction()
            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
            .replace(R.id.fragmentContainer, page)
            .commit()
            .run { page.safe { eventManager.dispatch(LoaderEvents.StopLoader(parentController)) } }
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        if(event is MainEvents.OpenScreenWithMenu) {
            openBaseScreen(event.screen)
        } else if(event is MainEvents.CloseScreenWithMenu) {
            closeBaseScreen()
        } else if(event is MainEvents.BaseScreenOpened) {
            if(event.screen !is BaseProgressBarScreen)
                baseScreenStack.push(event.screen)
        } else if(event is MainEvents.BaseScreenClosed) {
            // Pops the top whatever screen was reported, so the stack stays correct only while
            // screens close in reverse order of opening.
            if(baseScreenStack.isNotEmpty() && event.screen !is BaseProgressBarScreen)
                baseScreenStack.pop()
        } else if(event is MainEvents.GetLastOpenedBaseScreen) {
            // An empty stack answers with null.
            val screen = if(baseScreenStack.isNotEmpty()) baseScreenStack.peek() else null
            eventManager.dispatch(MainEvents.LastOpenedBaseScreen(screen))
        }
    }

    private fun openBaseScreen(screen: BaseScreen) {
        // Adds on top without removing the current page, so closeBaseScreen can reveal it again.
        safe { childFragmentManager
            .beginTransaction()
            .add(R.id.fragmentContainer, screen)
            .commit()
        }
    }

    private fun closeBaseScreen() {
        // For a container ID, findFragmentById returns the most recently added fragment there, so
        // only the top screen is removed.
        val fragment = childFragmentManager.findFragmentById(R.id.fragmentContainer)
        safe { if(fragment != null) childFragmentManager.beginTransaction().remove(fragment).commit() }
    }
}
