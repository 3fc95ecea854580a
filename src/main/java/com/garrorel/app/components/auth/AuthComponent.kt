/*
 * Listens on the event bus for session, login, logout, password-recovery and policy events and
 * turns each into a backend call through exec, writing results into AppStorage. Login stores the
 * credentials and access token and then calls updateSession, which fetches a mobile token and its
 * expiry, stores both, runs a callback and schedules a Timer for that expiry. Each timer firing
 * calls updateSession again, so refreshes chain until logout cancels the timer. The stored access
 * token is shared state: CheckSession judges the session only by whether it is empty, while logout
 * and UNAUTHORIZED errors clear it.
 */
package com.garrorel.app.components.auth

import com.garrorel.app.CoralApp
import com.garrorel.app.YandexMetrics
import com.garrorel.app.backend.BackendAuth
import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.components.regions.contracts.Region
import com.garrorel.app.components.web.WebViewScreen
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.ChangePassword
import com.garrorel.app.models.data.ChangePasswordRequest
import com.garrorel.app.models.data.Login
import com.garrorel.app.models.data.LoginResponse
import com.garrorel.app.models.data.PrivacySendResponse
import com.garrorel.app.utils.AppStorage
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import timber.log.Timber

class AuthComponent(
    private val backend: BackendAuth,
    private val storage: AppStorage
) : BackendComponent() {

    /**
     * Subscribes to the eight event classes that handleEvents branches on.
     */
    init {
        eventManager.listen(CoreEvents.Error::class.java)
        eventManager.listen(CoreEvents.CheckSession::class.java)
        eventManager.listen(AuthEvents.Login::class.java)
        eventManager.listen(AuthEvents.Logout::class.java)
        eventManager.listen(AuthEvents.ChangePasswordRequest::class.java)
        eventManager.listen(AuthEvents.ChangePassword::class.java)
        eventManager.listen(AuthEvents.UpdateSession::class.java)
        eventManager.listen(AuthEvents.PolicyAccept::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.Error -> {
                // Only UNAUTHORIZED errors are acted on; clearing the token makes any later
                // CheckSession report Unauthorized too.
                if (event.type == ErrorType.UNAUTHORIZED) {
                    storage.accessToken = ""
                    YandexMetrics.authResult(storage.deviceImei,false)
                    eventManager.dispatch(CoreEvents.Unauthorized())
                }
            }
            is CoreEvents.CheckSession -> {
                // No backend call is made here, so a stored but expired token still yields
                // Authorized(true); the login path dispatches Authorized(false) instead.
                if (storage.accessToken.isEmpty()) {
                    YandexMetrics.authResult(storage.deviceImei,false)
                    eventManager.dispatch(CoreEvents.Unauthorized())
                } else {
                    YandexMetrics.authResult(storage.deviceImei,true)
                    eventManager.dispatch(CoreEvents.Authorized(true))
                }
            }
            is AuthEvents.PolicyAccept -> {
                policyAccept(event.version)
            }
            is AuthEvents.Login -> {
                login(event)
            }
            is AuthEvents.Logout -> {
                logout(event)
            }
            is AuthEvents.ChangePasswordRequest -> {
                changePasswordRequest(event)
            }
            is AuthEvents.ChangePassword -> {
                changePassword(event)
            }
            is AuthEvents.UpdateSession -> {
                updateSession(event.callback)
            }
        }
    }

    private fun policyAccept(version : String) {
        try {
            // The failure callback is empty, so a failed call changes nothing. Logout happens only
            // on a false status or an exception thrown while building or starting the call.
            exec(
                call = CoralApp.instance.backend.privacy.privacySend(storage.mobileAccessToken,version),
                returnCode = null,
                onSuccess = { data: PrivacySendResponse ->
                    if (data.status) {
                        WebViewScreen.WebViewLiveData.closeSelf.value = true
                    } else {
                        logout(AuthEvents.Logout())
                    }
                },
                callbackOnFailure = {
                }
            )
        } catch (e: java.lang.Exception){
            logout(AuthEvents.Logout())
        }
    }

    private fun login(event: AuthEvents.Login) {
        try {
            // Both ids are read from storage, or created and saved on first use, so every login
            // sends the same pair.
            val deviceSerial = checkDeviceId(false)
            val deviceImei = checkDeviceId(true)

            val login =Login(event.cc, event.password,deviceSerial,deviceImei)

            exec(
                call = backend.login(login),
                returnCode = event.code,
                onSuccess = { data: LoginResponse ->
                    storage.cc = event.cc
                    storage.pass = event.password
                    if (storage.accessToken != data.token)
                        storage.isBannerClosed = false
                    storage.accessToken = data.token
                    storage.addAccount(user = event.cc, password = event.password)
                    storage.addAccount(user = event.cc, password = event.password)
                    YandexMetrics.authResult(storage.deviceImei,true)
                    updateSession{
                        // Authorized is passed as the updateSession callback, so it is dispatched
                        // only after the session call succeeds and the mobile token is stored.
                        eventManager.dispatch(CoreEvents.Authorized(false))
                    }
                }
            )
        } catch (e: Exception) {

            Timber.e(e)

        }

    }

    // Returns the stored device id, generating and storing a random one when none is saved yet.
    private fun checkDeviceId(isImeiId : Boolean): String {
        if (isImeiId) {
            val deviceImei = storage.deviceImei
            if (deviceImei.isEmpty()) {

                // A UUID string is 36 characters; taking the first 17 keeps the first group, the
                // second group and one more character, for example "123e4567-e89b-12d".
                return UUID.randomUUID().toString().substring(0,17).apply {
                    storage.deviceImei = this
                }
            }
            return deviceImei
        }

        val deviceSerial = storage.deviceSerial
        if (deviceSerial.isEmpty()) {
            return UUID.randomUUID().toString().apply {
                storage.deviceSerial = this
            }
        }
        return deviceSerial
    }

    private fun changePasswordRequest(event: AuthEvents.ChangePasswordRequest) {
        // The region arrives through the GetRegion callback, so the request is built and sent only
        // once that callback runs.
        eventManager.dispatch(RegionEvents.GetRegion { region: Region ->
            val request = ChangePasswordRequest(event.cc, event.email, region.countryId, region.langId)
            // A normal success and an unauthorized response are reported the same way; only
            // callbackOnFailure records a failed send.
            exec(
                call = backend.changePasswordRequest(request),
                returnCode = event.code,
                onSuccess = { _: Any? ->
                    eventManager.dispatch(CoreEvents.Success(event.code))
                    YandexMetrics.recoveryEmailSend(storage.deviceImei,true)
                },
                unauthorizedSuccess = {
                    eventManager.dispatch(CoreEvents.Success(event.code))
                    YandexMetrics.recoveryEmailSend(storage.deviceImei,true)
                },
                callbackOnFailure = {

                    YandexMetrics.recoveryEmailSend(storage.deviceImei,false)
                }

            )

        })
    }

    private fun changePassword(event: AuthEvents.ChangePassword) {

        val request = ChangePassword(event.cc, event.restoreCode, event.password)
        // On success it dispatches Success with the event's code; on failure it only records the
        // failed metric.
        exec(
            call = backend.changePassword(request),
            returnCode = event.code,
            onSuccess = { _: Any? ->
                YandexMetrics.recoveryEmailln(storage.deviceImei,true)
                eventManager.dispatch(CoreEvents.Success(event.code))
                               },
            callbackOnFailure = {

                YandexMetrics.recoveryEmailln(storage.deviceImei,false)
            }
        )
    }

    /**
     * Takes any event, because only its code is needed; policyAccept passes a new Logout event.
     */
    private fun logout(event: EventBus.Event) {
        exec(
            call = backend.logout(storage.accessToken),
            returnCode = event.code,
            onSuccess = {
            storage.accessToken = ""
            storage.alertDialog = true
            storage.mobileAccessToken = ""
            storage.mobileAccessTokenExpiryDateTime = ""
            storage.moveToBackTask=false
            storage.regNewUserFromProfile = false
            killTimer()
            timer = null
            YandexMetrics.logout(storage.deviceImei)
        })
        // Dispatched right after exec and outside onSuccess, so Unauthorized is sent even if the
        // backend logout fails, while storage is cleared only on success.
        eventManager.dispatch(CoreEvents.Unauthorized())
    }

    /**
     * Holds the pending refresh task; each successful updateSession replaces it and logout cancels
     * it.
     */
    var timer: Timer? = null

    private fun killTimer(){
        timer?.cancel()
        timer = null
        // Cancelling stops future runs but does not interrupt a run already in progress.
        Runtime.getRuntime().gc()
    }

    /**
     * The empty default callback is the one used by timer-triggered refreshes.
     */
    private fun updateSession(callback: () -> Unit =  {}) {


        exec(
            call = backend.session(storage.accessToken),
            returnCode = null,
            onSuccess = { data: HashMap<String, String> ->
                val expiryDateTime = data["expiryDateTime"].toString()
                YandexMetrics.sessionGap(storage.deviceImei, expiryDateTime)
                storage.rememberCodePassword  = false
                storage.codePassword =""
                if (storage.mobileAccessTokenExpiryDateTime.isNotEmpty() && storage.mobileAccessTokenExpiryDateTime != expiryDateTime) {
                    YandexMetrics.sessionDuration(
                        storage.deviceImei ,
                        formatDuration(diff(expiryDateTime, storage.mobileAccessTokenExpiryDateTime)))
                }

                storage.mobileAccessTokenExpiryDateTime = data["expiryDateTime"].toString()

                storage.mobileAccessToken = data["value"].toString()

                callback()

                val mDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                try {
                    // Refresh the session again once the mobile token expires.
                    val thisDt = mDateFormat.parse(storage.mobileAccessTokenExpiryDateTime)
                    // The previous timer is cancelled before a new one is created, so at most one
                    // refresh stays pending.
                    killTimer()

                    timer = Timer()
                    // java.util.Timer runs a task scheduled for a past Date at once. If parsing
                    // fails, the exception message is printed and no new refresh is scheduled.
                    timer?.schedule(object : TimerTask() {
                        override fun run() {
                            updateSession()
                        }

                    }, thisDt)

                } catch (e: Exception) {
                    println(e.message)
                }
            }
        )

    }


    private fun formatDuration(
        diffMillis: Long
    ): String {
        // Splits milliseconds into days, hours, minutes, seconds and millis; for example
        // 90,061,001 gives "01:01:01:01:001". Day counts above 99 simply take more digits.
        return String.format(
            Locale.US, "%02d:%02d:%02d:%02d:%03d",
            diffMillis / 86_400_000L, diffMillis / 3_600_000L % 24,
            diffMillis / 60_000L % 60, diffMillis / 1000L % 60, diffMillis % 1000L
        )
    }

    private fun diff(date1: String, date2: String): Long {
        val mDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        // Returns the absolute gap, so the argument order does not matter; two expiries an hour
        // apart give 3,600,000 either way.
        val diffInMillisec = try {

            val date1Val = mDateFormat.parse(date1).time
            val date2Val = mDateFormat.parse(date2).time
            if (date1Val > date2Val) {
                date1Val - date2Val
            } else {
                date2Val - date1Val
            }
        } catch (e: Exception) {

            // Any parse failure gives 0, which formatDuration renders as "00:00:00:00:000".
            return 0L
        }
       return diffInMillisec
    }

}
