/*
 * Runs the registration choice screen, where the user picks a search by CC or by phone, or asks
 * for a consultant to be chosen from their location. In the auto path, autoChooseConsultant checks
 * the location setting and permission and then dispatches StartLocationService. handleEvents
 * answers that by clearing stopSearching and showing a progress bar. Each raw location update then
 * fires an auto-complete request until one answer posts to autoConsultantStatus. Its observer sets
 * stopSearching and either requests the adviser or finishes. Leaving the screen stops the location
 * service on destroy and dispatches CloseRegistration on detach.
 */
package com.garrorel.app.components.reg

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.StringFormatter
import com.garrorel.app.utils.service.CoralLocationLiveData

class RegScreen(val storage: AppStorage) : BaseScreen() {
    /**
     * Both the location-start and adviser-received events reset this to CC, so only a tap on the
     * phone option leaves it as PHONE.
     */
    var selectedType = AdviserSearchType.CC
    /**
     * True only after the auto-choose tap; the CC and phone taps clear it.
     */
    var isFromAutoChoose = false
    // Set once an auto consultant result arrives, so later location updates don't trigger new requests
    private var stopSearching = false
    class AutoConsultantComponent : BackendComponent() {
        fun autoConsultant(){
            exec(
                CoralApp.instance.backend.info.autoComplete(CoralApp.instance.storage.lastLocationLat.toDouble(),
                    CoralApp.instance.storage.lastLocationLon.toDouble()),
                null,
                {
                    if (it.status) {
                        // A missing member id is stored as "0" and a missing name as an empty
                        // string.
                        CoralApp.instance.storage.autoConsultantId = it.user.memberId?:"0"
                        CoralApp.instance.storage.autoConsultantUserName = it.user.member_name?:""
                    }
                    // Posted whether or not the lookup succeeded, so the screen's observer runs on
                    // failure too and then finishes without an adviser.
                    CoralLocationLiveData.autoConsultantStatus.postValue(it.status)
                }) {
                }

        }

        /**
         * Sends both ids with the current stored coordinates; its result callbacks are empty.
         */
        fun autoConsultantPost(consultant_id: String, member_id: String){
            exec(
                CoralApp.instance.backend.info.autoCompletePost(consultant_id, member_id, CoralApp.instance.storage.lastLocationLat.toDouble(),
                    CoralApp.instance.storage.lastLocationLon.toDouble()),
                null,
                {
                }) {
            }
        }
    }
    /**
     * Created on first use, which happens on the first location update that arrives while
     * searching is still active.
     */
    private val autoConsultantComponent by lazy {
        AutoConsultantComponent()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.screen_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        eventManager.listen(CoreEvents.StartLocationService::class.java)
        eventManager.listen(RegEvents.ReceivedAdviser::class.java, this)
        val context = view.context
        val formatter = StringFormatter(context)
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { view1: View? -> closeSelf() }
        var tvAuthorize:TextView = requireView().findViewById<TextView>(R.id.tvAuthorize)
        tvAuthorize.text = formatter.formatString(getString(R.string.reg_auth_btn))
        // The authorize link leaves registration by dispatching Unauthorized instead of finishing.
        requireView().findViewById<TextView>(R.id.tvAuthorize).setOnClickListener { action: View? -> eventManager.dispatch(CoreEvents.Unauthorized()) }
        requireView().findViewById<TextView>(R.id.tvCc).setOnClickListener {
            selectedType = AdviserSearchType.CC
            isFromAutoChoose = false
            finish() }
        requireView().findViewById<TextView>(R.id.tvPhone).setOnClickListener {
            selectedType = AdviserSearchType.PHONE
            isFromAutoChoose = false
            finish() }
        // Does not finish here; the screen finishes later from the status observer or from the
        // ReceivedAdviser event.
        requireView().findViewById<TextView>(R.id.tvAutoChoose).setOnClickListener {
            isFromAutoChoose = true
            autoChooseConsultant()
        }

        // Being LiveData, a value this shared holder already has is delivered to the new observer
        // at once. Setting stopSearching first keeps later location updates from starting new
        // requests.
        CoralLocationLiveData.autoConsultantStatus.observe(viewLifecycleOwner, Observer {
            stopSearching = true
            if(it) {
                eventManager.dispatch(RegEvents.RequestAdviser(CoralApp.instance.storage.autoConsultantId, this))
            } else {
                finish()
            }
        })

        // Every update fires a request until a status arrives, so several requests can be in
        // flight at once.
        CoralLocationLiveData.rawLocationLiveData.observe(viewLifecycleOwner, Observer {
            if(!stopSearching)
                autoConsultantComponent.autoConsultant()
        })
    }

    override fun onDestroy() {
        // Stops the service that autoChooseConsultant started, so location updates do not outlive
        // this screen.
        eventManager.dispatch(CoreEvents.StopLocationService())
        super.onDestroy()
    }

    override fun handleEvents(event: EventBus.Event) {
        if(event is CoreEvents.StartLocationService) {
            // Re-arms searching, so a retry after an earlier result can request again.
            stopSearching = false
            eventManager.dispatch(LoaderEvents.StartProgressBar())
            selectedType = AdviserSearchType.CC

        }
        else if(event is RegEvents.ReceivedAdviser) {
            selectedType = AdviserSearchType.CC
            finish()
        }
    }

    /**
     * API 28 and newer asks LocationManager directly. Older versions read the LOCATION_MODE secure
     * setting, which defaults to OFF when absent, so any other mode counts as enabled.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        var locationMode = 0
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isLocationEnabled
        } else {
            locationMode = Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            );
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    private fun autoChooseConsultant() {
        val context = requireContext()
        val locationOn = isLocationEnabled(context)
        // With location off, only an alert is shown and no location service is started.
        if(!locationOn){
            eventManager.dispatch(
                CoreEvents.ShowAlert(
                    getString(R.string.notifications_title),
                    getString(R.string.location_needs_enabled),
                    getString(R.string.retry)))
        }
        else if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asked only when both fine and coarse are denied; either one granted is enough to
            // continue.
            val permission = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            ActivityCompat.requestPermissions(requireActivity(), permission, 0)
        } else {
            // Location is on and permission is held, so this starts the flow that handleEvents
            // picks up.
            eventManager.dispatch(CoreEvents.StartLocationService())
        }
    }

    override fun onDetach() {
        // Dispatched on every detach, whether the screen finished or was closed.
        eventManager.dispatch(RegEvents.CloseRegistration())
        super.onDetach()
    }
}
