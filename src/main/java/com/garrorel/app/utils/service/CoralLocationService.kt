/*
 * Streams fused location fixes to the app. onCreate builds a high-accuracy request, starts a
 * HandlerThread, and starts the service so it outlives its bindings. A bound client calls
 * requestLocationUpdates. Each fix is saved to AppStorage as strings, posted to
 * CoralLocationLiveData and sent as a local broadcast. Unbinding removes the updates and stops the
 * service.
 */
package com.garrorel.app.utils.service

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garrorel.app.utils.AppStorage
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class CoralLocationService : Service() {
    private val mBinder: IBinder = LocalBinder()
    /**
     * Lazily opens the private "Base" preferences and stays null if no application context exists,
     * so the writes in onNewLocation are skipped in that case.
     */
    private val storage: AppStorage? by lazy { applicationContext?.let {
        AppStorage(it.getSharedPreferences("Base", Context.MODE_PRIVATE)) } }

    /**
     * Set true on a configuration change and cleared whenever a client binds or rebinds.
     */
    private var mChangingConfiguration = false
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: com.google.android.gms.location.LocationCallback? =
        object : com.google.android.gms.location.LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)

                // Only the newest fix of a batched result is used. A null fix is ignored.
                val location = locationResult.lastLocation

                if (location != null) {
                    onNewLocation(location)
                }
            }
        }

    private var mLocationRequest: LocationRequest? = null
    private var mLocation: Location? = null
    private var mServiceHandler: Handler? = null

    override fun onCreate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mLocationRequest = LocationRequest()
        mLocationRequest?.apply {
            // Both intervals are in milliseconds: ask for a fix every 500 ms but accept them as
            // often as every 100 ms.
            interval = 500
            fastestInterval = 100
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val handlerThread = HandlerThread(TAG)
        handlerThread.start()
        // The handler runs on the background thread named by TAG, not on the main thread.
        mServiceHandler = Handler(handlerThread.looper)

        // Starting itself makes the service started as well as bound, so it keeps running after
        // clients unbind until stopSelf is called.
        startService(Intent(applicationContext, CoralLocationService::class.java))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mChangingConfiguration = true
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Leaves the foreground state and removes its notification, if any, once a client is
        // attached.
        stopForeground(true)
        mChangingConfiguration = false
        return mBinder
    }

    override fun onRebind(intent: Intent?) {
        stopForeground(true)
        mChangingConfiguration = false
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        removeLocationUpdates()
        // Returning true means later binds arrive through onRebind.
        return true
    }

    override fun onDestroy() {
        mServiceHandler?.removeCallbacksAndMessages(null)
        // quitSafely lets messages already due run, then ends the background thread.
        mServiceHandler?.looper?.quitSafely()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }

    /**
     * Needs onCreate to have set the client and request. Fixes are delivered on the main looper,
     * and a SecurityException from missing permission is swallowed, leaving no updates.
     */
    fun requestLocationUpdates() {
        try {
            mLocationRequest?.let { request ->
                mLocationCallback?.let { callback ->
                    mFusedLocationClient?.requestLocationUpdates(
                        request,
                        callback,
                        Looper.getMainLooper()
                    )
                }
            }
        } catch (unlikely: SecurityException) {
        }
    }

    fun removeLocationUpdates() {
        try {
            mLocationCallback?.let { callback ->
                mFusedLocationClient?.removeLocationUpdates(
                    callback
                )
            }
            // Stops the service right after detaching the callback, so unbinding also ends the
            // started state from onCreate.
            stopSelf()
        } catch (unlikely: SecurityException) {
        }
    }

    private fun onNewLocation(location: Location) {

        mLocation = location

        // Coordinates are stored as decimal strings, for example "12.5". "0" is used only if no
        // location is held.
        storage?.lastLocationLon = mLocation?.longitude?.toString() ?: "0"
        storage?.lastLocationLat = mLocation?.latitude?.toString() ?: "0"

        CoralLocationLiveData.rawLocationLiveData.postValue(location)

        val intent = Intent(ACTION_BROADCAST)

        intent.putExtra(EXTRA_LOCATION, location)

        // Receivers listen for ACTION_BROADCAST and read the Location from EXTRA_LOCATION.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

        serviceIsRunningInForeground(this)
    }

    /**
     * Scans the running services for one whose class name matches this class and reports whether
     * it is in the foreground. Int.MAX_VALUE asks for the whole list.
     */
    private fun serviceIsRunningInForeground(context: Context): Boolean {
        val manager = context.getSystemService(
            Context.ACTIVITY_SERVICE
        ) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (javaClass.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }

    inner class LocalBinder : Binder() {
        val service: CoralLocationService
            get() = this@CoralLocationService
    }

    companion object {
        private val TAG = CoralLocationService::class.java.simpleName
        private const val PACKAGE_NAME = "com.google.android.gms.location.locationService"
        /**
         * Becomes the prefix plus ".broadcast", and the extra key below becomes the prefix plus
         * ".location".
         */
        const val ACTION_BROADCAST = "$PACKAGE_NAME.broadcast"
        const val EXTRA_LOCATION = "$PACKAGE_NAME.location"
    }
}
