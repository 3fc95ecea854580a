/*
 * Polls internet reachability in the background and publishes the result as LiveData. onCreate
 * posts a runnable to a main-thread Handler, which schedules a timer task to ping after one second
 * and then every nine seconds. Each ping posts the negated result to internetConnectionError.
 * onDestroy drops pending posts and cancels the timer, and binding hands out the service instance
 * directly.
 */
package com.garrorel.app.utils.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import com.garrorel.app.MainActivityLiveData

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class BackgroundService : Service() {

    private val mBinder: IBinder = LocalBinder()
    /**
     * Milliseconds between pings; for example, 9000 gives a ping about every nine seconds after
     * the first one at 1000 ms.
     */
    private var interval: Long = 9000

    private var handlerTick: Handler = Handler()
    private var timer: Timer = Timer()
    private var timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            MainActivityLiveData.internetConnectionError.postValue(!isConnected())
        }
    }
    private var runnableTick: Runnable = object : Runnable {
        override fun run() {
            timer.schedule(timerTask, 1000, interval)
        }
    }

    @Throws(InterruptedException::class, IOException::class)
    fun isConnected(): Boolean {
        // Exit status 0 means the single echo request got a reply. waitFor blocks the timer's own
        // thread, so polls never overlap.
        val process = Runtime.getRuntime().exec("ping -c 1 google.com")
        try {
            return process.waitFor() == 0
        } finally {
            // The child's streams are closed and the process destroyed even when waitFor throws.
            process.outputStream.close()
            process.inputStream.close()
            process.errorStream.close()
            process.destroy()
        }
    }

    override fun onCreate() {
        handlerTick.post(runnableTick)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handlerTick.removeCallbacksAndMessages(null)
        timer.cancel()
    }

    inner class LocalBinder : Binder() {
        val service: BackgroundService
            get() = this@BackgroundService
    }
}
