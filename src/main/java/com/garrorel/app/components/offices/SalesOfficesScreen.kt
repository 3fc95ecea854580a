/*
 * Shows sales offices on a Google map as clustered markers, with a bottom-sheet dialog for the
 * nearest or chosen office and a text search over the same office list. On view creation it asks
 * for fine location permission through the event manager and starts the map. Each permission
 * result runs initMap again, and that rebuilds the cluster manager from `offices`. Once the map is
 * ready, a fused location request every 2 s calls getLastLocation. That path goes through
 * getNearOffice, which writes each office's distanceToUser; the search then sorts by that value.
 * The companion `currentOffice` is shared by all instances and, when set, moves the camera and
 * dialog to that office; it is cleared in onDestroyView.
 */
package com.garrorel.app.components.offices

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.components.offices.detail.DetailEvents
import com.garrorel.app.components.offices.markers.ClusterRenderer
import com.garrorel.app.components.offices.markers.SalesOfficeMarkerItem
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.isVisible
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Offices
import com.garrorel.app.models.data.SalesOffice
import com.garrorel.app.utils.AppStorage
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.clustering.ClusterManager
import eu.davidea.flexibleadapter.FlexibleAdapter
import kotlinx.android.synthetic.main.page_sales_offices.view.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar
import kotlin.math.floor

/**
 * `storage` supplies the back-office flag for the toolbar colour and the device IMEI for search
 * and selection metrics.
 */
class SalesOfficesScreen(val storage: AppStorage) :
    BaseScreen(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    companion object {
        /**
         * The same code is dispatched with the permission request, used to filter the grant and
         * deny events, and passed to the zoom button's direct requestPermissions call.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 0x0004
        /**
         * Lives in the companion, so every instance sees it. While it is non-null, onResume and
         * onPause skip location updates, onMapReady expands the dialog for it, and getNearOffice
         * only considers offices with its NUMBER.
         */
        var currentOffice: SalesOffice? = null
    }

    /**
     * This list feeds markers, search and distance checks, and also carries WORKTIME_LIMIT and
     * DISTANCE_LIMIT. Markers are built from it only in onMapReady, so a later assignment shows on
     * the map only after setMarkers and setupClusterManager run again.
     */
    var offices: Offices = Offices()
    /**
     * Filled by setMarkers and read by setupClusterManager, which must therefore run after it.
     * Offices that compare equal share one entry.
     */
    private val markersData = hashMapOf<SalesOffice, MarkerOptions>()

    /**
     * Assigned only in onMapReady, so handleEvents and the click listeners must not run before the
     * map is ready.
     */
    private lateinit var googleMap: GoogleMap
    private lateinit var clusterManager: ClusterManager<SalesOfficeMarkerItem>

    private lateinit var unregistrar: Unregistrar
    /**
     * Taken from the dialogOffice view in onCreateView. The code switches it between
     * STATE_COLLAPSED and STATE_EXPANDED.
     */
    private lateinit var dialogBehavior: BottomSheetBehavior<View>

    /**
     * Set only by the permission events. It controls whether getLastLocation reads the device
     * location and whether onMapReady moves the camera to the stored location.
     */
    private var isLocationPermissionGranted = false
    /**
     * locationUpdates does nothing until this is true, so no updates are requested or removed
     * before onMapReady completes.
     */
    private var isMapInitialized = false
    /**
     * Set when a single marker is highlighted. The next map tap then clears the map and redraws
     * the clusters with no selected marker.
     */
    private var isMarkerClicked = false

    /**
     * Distance in kilometres, written by getNearOffice and shown with two decimals by
     * setNearOfficeDialog.
     */
    private var nearOfficeDistance: Float? = null

    val searchAdapter = FlexibleAdapter(listOf<OfficeSearchItem>(), this)

    private var mGoogleApiClient: GoogleApiClient? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mLocationCallback: LocationCallback
    /**
     * Starts at fixed default coordinates and is replaced only by a successful, non-null fused
     * last location. The shown code never sets it back to null.
     */
    internal var deviceLastLocation: Location? = null

    /**
     * Because of this default, the `deviceLastLocation == null` test in the location callback is
     * false here, so the callback calls getLastLocation(false).
     */
    init {
        val defaultLocation = Location("gps")
        defaultLocation.latitude = 49.8383
        defaultLocation.longitude = 24.0232
        deviceLastLocation = defaultLocation
    }

    /**
     * Both intervals are 2000 ms, so the update request asks for a fix every 2 s and no faster.
     */
    private val UPDATE_INTERVAL = (2000).toLong()
    private val FASTEST_INTERVAL = (2000).toLong()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.page_sales_offices, container, false)
        // The behavior must exist before onViewCreated, because the listeners set up there change
        // its state.
        dialogBehavior = BottomSheetBehavior.from(view.findViewById<View>(R.id.dialogOffice))
        YandexMetrics.salesOfficeScreen(CoralApp.instance.storage.deviceImei)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The permission request is dispatched before initMap, so the map may come up once without
        // permission and again after the grant or deny event.
        eventManager.dispatch(CoreEvents.RequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE))

        initMap()

        eventManager.listen(CoreEvents.PermissionGranted::class.java, LOCATION_PERMISSION_REQUEST_CODE)
        eventManager.listen(CoreEvents.PermissionDenied::class.java, LOCATION_PERMISSION_REQUEST_CODE)
        eventManager.listen(DetailEvents.MoveMapCamera::class.java)
        eventManager.listen(SalesOfficesEvents.DetailOpenOffice::class.java)

        setClosable(true)

        if (storage.isInBackOffice) {
            requireView().toolbar.setBackgroundResource(R.color.colorPrimaryGreen2)
        } else {
            requireView().toolbar.setBackgroundResource(R.color.leadInfoStateBg)
        }
        // When the keyboard closes, officeSearchVisibility(true) hides the search panel and shows
        // the office dialog again. The returned handle is released in onDestroyView.
        unregistrar = KeyboardVisibilityEvent.registerEventListener(activity, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (!isOpen) officeSearchVisibility(true)
            }
        })

        // LOCATION
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
        // High-accuracy request with the 2 s intervals. locationUpdates uses it when the screen
        // resumes.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL)

        // The callback ignores the delivered result and reads the fused last location again
        // through getLastLocation. With isFirstTime false, the camera and dialog change only while
        // currentOffice is set.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                getLastLocation(deviceLastLocation == null)
            }
        }
        // Connection failure and suspension both call connect again straight away, and onStop
        // disconnects the client.
        mGoogleApiClient = GoogleApiClient.Builder(context!!)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        mGoogleApiClient?.connect()

        // SEARCH
        requireView().searchResults.adapter = searchAdapter
        requireView().searchResults.layoutManager = LinearLayoutManager(requireView().searchResults.context)

        requireView().backButton.setOnClickListener {
            // The stop event is dispatched before closeSelf, with a fixed controller name string.
            eventManager.dispatch(UserProfileEvents.StopController("CONTROLLER_SALES_OFFICES"))
            closeSelf()
        }

        requireView().openSearchOffice.setOnClickListener {
            dialogBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // officeSearchVisibility takes the panel's current visibility, so passing it toggles
            // the panel: a visible panel is hidden and a hidden one is shown.
            officeSearchVisibility(requireView().searchDialog.isVisible)
        }

        requireView().searchOfficeClear.setOnClickListener {
            // Clearing the text fires onTextChanged with an empty query, and that query changes
            // nothing. The adapter is therefore cleared and the hint shown here explicitly.
            requireView().searchOffice.text.clear()
            searchAdapter.clear()
            requireView().searchFullHint.visible()
        }

        requireView().searchOffice.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is trimmed, and an empty query leaves the previous results and hint as
                // they are.
                val search = s?.toString()?.trim() ?: ""
                val officesList: ArrayList<SalesOffice> = arrayListOf()
                if (search.isNotEmpty()) {
                    YandexMetrics.salesOfficeSearch(storage.deviceImei, search)
                    officesList.addAll(0, offices.OFFICES.filter {
                        // Case-insensitive substring match on the office number, country or city.
                        // For example, "12" matches numbers 112 and 120.
                        it.NUMBER.toString().contains(search, ignoreCase = true)
                                || it.COUNTRY.contains(search, ignoreCase = true)
                                || it.CITY.contains(search, ignoreCase = true)
                    })
                    searchAdapter.clear()
                    if (officesList.isNotEmpty()) {
                        // Sorted ascending by the kilometre value getOfficeDistance last stored on
                        // each office, so the nearest office is listed first.
                        if (officesList.size > 1) officesList.sortBy { it.distanceToUser }
                        searchAdapter.addItems(0, officesList.map { OfficeSearchItem(it, offices.WORKTIME_LIMIT, offices.DISTANCE_LIMIT) })
                        requireView().searchFullHint.gone()
                    } else requireView().searchFullHint.visible()
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * Both permission outcomes rebuild the map through initMap. Only a grant lets getLastLocation
     * use the device location.
     */
    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.PermissionGranted -> {
                isLocationPermissionGranted = true
                YandexMetrics.salesOfficeAskPermission(CoralApp.instance.storage.deviceImei, true)
                initMap()
            }
            is CoreEvents.PermissionDenied -> {
                isLocationPermissionGranted = false
                YandexMetrics.salesOfficeAskPermission(CoralApp.instance.storage.deviceImei, false)
                initMap()
            }
            is DetailEvents.MoveMapCamera -> {
                // The search panel is hidden and the office dialog shown before the 3000 ms camera
                // move.
                officeSearchVisibility(true)

                val officeLatLng = LatLng(event.latitude, event.longitude)
                googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        officeLatLng, (googleMap.maxZoomLevel - 10)),
                    3000, null
                )
            }
        }
    }

    /**
     * `isVisible` is the current state, not the wanted one. False opens the search panel with
     * focus and the keyboard and hides the office dialog; true does the reverse.
     */
    private fun officeSearchVisibility(isVisible: Boolean) {
        if (!isVisible) {
            requireView().searchDialog.visible()
            requireView().searchOffice.requestFocus()
            requireView().searchOffice.showSoftKeyboard()
            requireView().dialogOffice.gone()
        } else {
            requireView().searchDialog.gone()
            requireView().searchOffice.clearFocus()
            hideKeyboard()
            requireView().dialogOffice.visible()
        }
    }

    override fun onResume() {
        super.onResume()
        // Updates run only when no office is preselected, and only once the map is initialised.
        if (currentOffice == null) locationUpdates(true)
    }

    override fun onPause() {
        super.onPause()
        if (currentOffice == null) locationUpdates(false)
    }

    /**
     * Adds or removes the shared callback on the fused client. Before onMapReady finishes, both
     * directions are skipped.
     */
    private fun locationUpdates(isEnableUpdates: Boolean) {
        if (isMapInitialized) {
            if (isEnableUpdates) {
                mFusedLocationClient!!.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    null)
            } else {
                mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        mGoogleApiClient?.let {
            if (it.isConnected) {
                it.disconnect()
            }
        }
    }

    override fun onDestroyView() {
        unregistrar.unregister()
        // Reset here so the next screen instance starts without a preselected office.
        currentOffice = null
        super.onDestroyView()
    }

    @Suppress("DEPRECATION")
    private fun initMap() {
        (childFragmentManager.findFragmentById(R.id.salesOfficesMap) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                googleMap = map

                try {
                    // A false return or a missing resource is only logged, and the map keeps its
                    // default style.
                    val success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.mapstyle))
                    if (!success) {
                        Log.e("!!!", "Style parsing failed.")
                    }
                } catch (e: Resources.NotFoundException) {
                    Log.e("!!!", "Can't find style. Error: ", e)
                }

                // Called before the cluster manager exists. Its completion listener runs later,
                // once the location task finishes.
                getLastLocation(true)
                // A new manager is created on every map-ready call, and setMarkers must run before
                // setupClusterManager because the latter reads markersData.
                clusterManager = ClusterManager(context, googleMap)
                setMarkers()
                setupClusterManager()
                isMapInitialized = true

                // Without permission the camera goes to the stored location, which is the default
                // unless a fix arrived, at the map's minimum zoom.
                if (!isLocationPermissionGranted)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        LatLng(deviceLastLocation!!.latitude, deviceLastLocation!!.longitude), googleMap.minZoomLevel))

                requireView().zoomButton.setOnClickListener {
                    // ask permission if it's not given
                    if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        val location = getNearOffice()

                        val latitude = location?.LAT?.toDouble() ?: deviceLastLocation?.latitude ?: 49.8383
                        val longitude = location?.LNG?.toDouble() ?: deviceLastLocation?.longitude ?: 24.0232
                        googleMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(LatLng(latitude, longitude), 12f))
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
                    }
                }
                // A preselected office gets the chosen-office dialog with no distance, an expanded
                // sheet and a zoom-12 camera on its coordinates.
                if (currentOffice != null) {
                    Log.e("MyLog", "currentOffice != null")
                    requireView().dialogOffice.visible()
                    setupSelectedOffice(currentOffice!!, null)
                    dialogBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(LatLng(currentOffice!!.LAT.toDouble(), currentOffice!!.LNG.toDouble()), 12f))
                }
            }
        })
    }

    /**
     * Runs only with permission; otherwise it hides the office dialog. On a successful non-null
     * fix it stores the location and turns on the my-location layer, and it dispatches
     * UNKNOWN_LOCATION otherwise.
     */
    internal fun getLastLocation(isFirstTime: Boolean) {
        if (isLocationPermissionGranted) {
            requireView().dialogOffice.visible()
            mFusedLocationClient!!.lastLocation.addOnCompleteListener(activity!!) { task ->
                if (task.isSuccessful && task.result != null) {
                    deviceLastLocation = task.result
                    // The dialog and camera are redone only on the first call or while an office
                    // is preselected.
                    if (isFirstTime || currentOffice != null) {
                        // This argument is always true inside this branch, so setNearOfficeDialog
                        // expands the sheet whenever it fills it.
                        setNearOfficeDialog(isFirstTime || currentOffice != null)
                        val nearOffice = getNearOffice()
                        if (nearOffice != null) {
                            // With no preselected office, the bounds span the office and the
                            // device and the camera goes to their centre. An office at (10, 20)
                            // and a device at (12, 24) give a centre of (11, 22). With a
                            // preselected office, both points are the office itself.
                            val bounds = LatLngBounds.builder()
                                .include(LatLng(nearOffice.LAT.toDouble(), nearOffice.LNG.toDouble()))
                                .include(if (currentOffice != null)
                                    LatLng(nearOffice.LAT.toDouble(), nearOffice.LNG.toDouble())
                                else
                                    LatLng(deviceLastLocation!!.latitude, deviceLastLocation!!.longitude))
                                .build()
                            googleMap.animateCamera(CameraUpdateFactory
                                .newLatLngZoom(bounds.center, 12f))
                        } else if (currentOffice != null) {
                            googleMap.animateCamera(CameraUpdateFactory
                                .newLatLngZoom(
                                    LatLng(currentOffice!!.LAT.toDouble(), currentOffice!!.LNG.toDouble()), 12f))
                        } else {
                            googleMap.animateCamera(CameraUpdateFactory
                                .newLatLngZoom(LatLng(deviceLastLocation!!.latitude, deviceLastLocation!!.longitude), googleMap.minZoomLevel))
                        }
                    }
                    googleMap.isMyLocationEnabled = true
                } else {
                    eventManager.dispatch(CoreEvents.Error(ErrorType.UNKNOWN_LOCATION))
                }
            }
        } else {
            requireView().dialogOffice.gone()
        }
    }

    /**
     * Rebuilds the map from scratch: one position-only MarkerOptions per office, keyed by the
     * office.
     */
    internal fun setMarkers() {
        markersData.clear()
        offices.OFFICES.forEach {
            val markerOptions = MarkerOptions().position(LatLng(it.LAT.toDouble(), it.LNG.toDouble()))
            markersData[it] = markerOptions
        }
    }

    /**
     * Every camera idle and marker tap goes to the cluster manager, so clusters are recomputed as
     * the zoom changes. The map-tap listener redraws without the highlight after a marker
     * selection, then collapses the sheet and closes the search.
     */
    internal fun setupClusterManager() {
        clusterManager.clearItems()
        markersData.forEach {
            clusterManager.addItem(SalesOfficeMarkerItem(it.value, it.key))
        }
        clusterManager.setRenderer(ClusterRenderer(context!!, googleMap, clusterManager, null))
        clusterManager.cluster()
        googleMap.setOnCameraIdleListener(clusterManager)
        googleMap.setOnMarkerClickListener(clusterManager)
        googleMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(p0: LatLng?) {
                if (isMarkerClicked) {
                    googleMap.clear()
                    clusterManager.setRenderer(ClusterRenderer(context!!, googleMap, clusterManager, null))
                    clusterManager.cluster()
                    isMarkerClicked = false
                }
                dialogBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                officeSearchVisibility(true)
            }
        })
        // Cluster and item click handlers are attached last, once the renderer and the map
        // listeners are in place.
        setMarkerClickListener()
    }

    private fun setMarkerClickListener() {
        clusterManager.setOnClusterClickListener {
            // Zooms in by two levels, rounded down, over 1000 ms. Zoom 9.6 becomes floor(11.6) =
            // 11.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(it.position,
                floor(googleMap.cameraPosition.zoom + 2).toFloat()), 1000, null)
            googleMap.clear()
            clusterManager.setRenderer(
                ClusterRenderer(context!!, googleMap, clusterManager, null))
            clusterManager.cluster()
            dialogBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Returning true consumes the tap, so the map's default marker handling does not run.
            true
        }
        clusterManager.setOnClusterItemClickListener {
            // A null item returns false and leaves the tap to the default handling.
            if (it == null) return@setOnClusterItemClickListener false
            it.let { marker ->
                isMarkerClicked = true
                googleMap.clear()
                // Passing the tapped item to the renderer redraws the clusters with that marker
                // singled out.
                clusterManager.setRenderer(ClusterRenderer(context!!, googleMap, clusterManager, marker))
                clusterManager.cluster()
                googleMap.animateCamera(CameraUpdateFactory
                    .newLatLng(marker.position), 500, object : GoogleMap.CancelableCallback {
                    // The dialog is filled only when the 500 ms pan finishes. A cancelled pan
                    // reaches the empty onCancel and leaves the dialog unchanged.
                    override fun onFinish() {
                        val officeInfo = marker.salesOffice
                        setupSelectedOffice(officeInfo, if (deviceLastLocation != null) getOfficeDistance(officeInfo) else null)
                        var worktime:String? = null
                        // An empty WORKTIME, or an empty formatted result, hides the work-time
                        // line instead of showing blank text.
                        if (officeInfo.WORKTIME.isNotEmpty()) {
                            worktime = WorkTime(officeInfo.WORKTIME, offices.WORKTIME_LIMIT, requireView().dialogOfficeWorkTime).worktime
                        }
                        if (worktime.isNullOrEmpty()) requireView().dialogOfficeWorkTime.gone()
                        else {
                            requireView().dialogOfficeWorkTime.visible()
                            requireView().dialogOfficeWorkTime.text = worktime
                        }
                        // The sheet is expanded only from collapsed. An already expanded sheet
                        // keeps its state.
                        if (dialogBehavior.state == BottomSheetBehavior.STATE_COLLAPSED)
                            dialogBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }

                    override fun onCancel() {}
                })
            }
            true
        }
    }

    /**
     * Fills the near-office dialog only if a nearby office exists and the sheet is collapsed.
     * Otherwise it falls through and shows the preselected office, or collapses the sheet when
     * there is none.
     */
    private fun setNearOfficeDialog(isFirstTime: Boolean) {
        val nearOffice = getNearOffice()
        if (nearOffice != null) {
            if (dialogBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                requireView().dialogOfficeLayout.setOnClickListener {
                    setMarkerPositionAtDetailPage(nearOffice, LatLng(nearOffice.LAT.toDouble(), nearOffice.LNG.toDouble()))
                }
                requireView().dialogOfficeInfoTitle.text = getString(R.string.near_sales_office)

                if (nearOfficeDistance == null) requireView().dialogOfficeDistance.gone()
                else {
                    requireView().dialogOfficeDistance.visible()
                    requireView().dialogOfficeDistance.text =
                        getString(R.string.sales_office_distance, "%.2f".format(nearOfficeDistance))
                }

                requireView().dialogOfficeNumber.text = getString(R.string.sales_office_number, nearOffice.NUMBER)
                requireView().dialogOfficeCountryCity.text =
                    getString(R.string.sales_office_country_city, nearOffice.COUNTRY, nearOffice.CITY)

                requireView().dialogOfficeStreet.text = nearOffice.ADRESS_SHORT

                // Set without the empty check used in the marker path, so an office with no
                // WORKTIME still goes through WorkTime.
                requireView().dialogOfficeWorkTime.text = WorkTime(nearOffice.WORKTIME, offices.WORKTIME_LIMIT, requireView().dialogOfficeWorkTime).worktime

                dialogBehavior.state =
                    if (isFirstTime) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
                return
            }
        }
        if (currentOffice != null) {
            // Tapping the dialog recentres the map on the preselected office and opens its detail
            // page.
            requireView().dialogOfficeLayout.setOnClickListener {
                currentOffice!!.let { office ->
                    val officeLatLng = LatLng(office.LAT.toDouble(), office.LNG.toDouble())
                    setMarkerPositionAtDetailPage(office, officeLatLng)
                }
            }
            requireView().dialogOfficeInfoTitle.text = getString(R.string.near_sales_office)

            if (nearOfficeDistance == null) requireView().dialogOfficeDistance.gone()
            else {
                requireView().dialogOfficeDistance.visible()
                requireView().dialogOfficeDistance.text =
                    getString(R.string.sales_office_distance, "%.2f".format(nearOfficeDistance))
            }

            requireView().dialogOfficeNumber.text =
                getString(R.string.sales_office_number, currentOffice?.NUMBER)
            requireView().dialogOfficeCountryCity.text =
                getString(R.string.sales_office_country_city, currentOffice?.COUNTRY, currentOffice?.CITY)

            requireView().dialogOfficeStreet.text = currentOffice?.ADRESS_SHORT

            requireView().dialogOfficeWorkTime.text = WorkTime(currentOffice!!.WORKTIME, offices.WORKTIME_LIMIT, requireView().dialogOfficeWorkTime).worktime

            dialogBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else dialogBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Measures every office, which also updates each distanceToUser, and picks the minimum. An
     * empty OFFICES makes minBy return null, and the `!!` then throws.
     */
    internal fun getNearOffice(): SalesOffice? {
        val officesDistances = hashMapOf<SalesOffice, Float?>()
        if (deviceLastLocation == null) return null
        offices.OFFICES.forEach {
            val distance = getOfficeDistance(it)
            officesDistances[it] = distance
        }

        val officeDistancesEntry = officesDistances.minBy { it.value!! }!!

        nearOfficeDistance = officeDistancesEntry.value!!
        val closestOffice = if (currentOffice != null) {
            // With currentOffice set, the office with the same NUMBER is returned, and the !!
            // throws if none matches. nearOfficeDistance is then set to the distance of the
            // returned office, which is what the limit check below tests.
            officesDistances.filter { it.key.NUMBER == currentOffice?.NUMBER }.minBy { it.value!! }!!.key
        } else officesDistances.minBy { it.value!! }!!.key
        // Reads the distance of whichever office was picked, which may be the preselected office
        // rather than the overall nearest.
        nearOfficeDistance = officesDistances[closestOffice]

        // The limit is divided by 1000 before being compared with kilometres. A DISTANCE_LIMIT of
        // 5000 means 5.0, and an office 6.2 away gives null.
        nearOfficeDistance?.let {
            return if (it > (offices.DISTANCE_LIMIT / 1000.0)) null
            else closestOffice
        }
        return null
    }

    /**
     * Location.distanceTo gives metres, and dividing by 1000 gives kilometres: 2500 m becomes 2.5.
     * The value is also stored on the office, which is what the search sort reads.
     */
    internal fun getOfficeDistance(salesOffice: SalesOffice): Float {
        val officeLocation = Location("office")
        officeLocation.latitude = salesOffice.LAT.toDouble()
        officeLocation.longitude = salesOffice.LNG.toDouble()
        val distance = deviceLastLocation!!.distanceTo(officeLocation) / 1000
        salesOffice.distanceToUser = distance
        return distance
    }

    /**
     * Shows the chosen-office title. The distance line is hidden when the distance is null or
     * beyond the same kilometre limit that getNearOffice uses.
     */
    private fun setupSelectedOffice(office: SalesOffice, distance: Float?) {
        requireView().dialogOfficeLayout.setOnClickListener {
            // The selection metric is sent only when the dialog is tapped, not when it is filled.
            YandexMetrics.salesOfficeSelected(storage.deviceImei, office.NUMBER.toString())
            val officeLatLng = LatLng(office.LAT.toDouble(), office.LNG.toDouble())
            setMarkerPositionAtDetailPage(office, officeLatLng)
        }

        requireView().dialogOffice.visible()
        requireView().dialogOfficeInfoTitle.text = getString(R.string.chosen_sales_office)

        requireView().dialogOfficeNumber.text = getString(R.string.sales_office_number, office.NUMBER)
        requireView().dialogOfficeCountryCity.text =
            getString(R.string.sales_office_country_city, office.COUNTRY, office.CITY)
        requireView().dialogOfficeStreet.text = office.ADRESS_SHORT
        if (distance == null || distance > (offices.DISTANCE_LIMIT / 1000.0)) requireView().dialogOfficeDistance.gone()
        else {
            requireView().dialogOfficeDistance.visible()
            requireView().dialogOfficeDistance.text =
                getString(R.string.sales_office_distance, "%.2f".format(distance))
        }
    }

    /**
     * Moves the camera centre below the office so the office sits higher on screen, then opens its
     * detail page.
     */
    private fun setMarkerPositionAtDetailPage(office: SalesOffice, position: LatLng) {
        val projection: Projection = googleMap.projection
        val pointScreen: Point = projection.toScreenLocation(position) //coordinates of the office on the map
        val diff = (requireView().officesMapMainLayout.height / 6) //vertical offset: a sixth of the layout height

        val pointX = pointScreen.x
        // With a 1200 px layout, diff is 200, and an office at screen (500, 400) makes (500, 600)
        // the new centre. The office then ends up 200 px above the centre.
        val pointY = pointScreen.y + diff
        val pointNew = Point(pointX, pointY)
        val coordinatesAdjusted = projection.fromScreenLocation(pointNew)
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(coordinatesAdjusted))
        eventManager.dispatch(DetailEvents.OpenDetail(office))
    }

    /**
     * Reconnects at once, with no retry limit or delay.
     */
    override fun onConnectionFailed(p0: ConnectionResult) {
        mGoogleApiClient?.connect()
    }

    override fun onConnectionSuspended(p0: Int) {
        mGoogleApiClient?.connect()
    }

    /**
     * Nothing is started here; location updates are driven by onResume and onPause instead.
     */
    override fun onConnected(p0: Bundle?) {
    }
}
