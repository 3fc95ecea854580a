/*
 * Base screen that runs blocking work or Retrofit calls off the main thread and shows the loader's
 * progress bar meanwhile. It delivers results on the main thread and shows an alert on failure by
 * default. Each subscription is kept and disposed in onStop.
 */
package com.garrorel.app.core

import com.garrorel.app.CoralApp
import com.garrorel.app.backend.Backend
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.utils.AppStorage

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.LinkedList

import retrofit2.Call

open class DataScreen : BaseScreen() {

    val storage: AppStorage = CoralApp.instance.storage
    val backend: Backend = CoralApp.instance.backend

    /**
     * Filled by async and emptied in onStop.
     */
    private var disposables: LinkedList<Disposable> = LinkedList()

    /**
     * Dispatches StopOrdersController before the screen closes itself.
     */
    protected open fun back() {
        eventManager.dispatch(OrdersEvents.StopOrdersController)
        closeSelf()
    }

    /**
     * Disposing cancels pending work, so to and err callbacks are not run after the screen stops.
     */
    override fun onStop() {
        disposables.forEach { it.dispose() }
        disposables.clear()
        super.onStop()
    }

    fun progressStart() = eventManager.dispatch(LoaderEvents.StartProgressBar())

    fun progressStop() = eventManager.dispatch(LoaderEvents.StopProgressBar())

    fun loaderStart() = eventManager.dispatch(LoaderEvents.StartLoader(this))

    fun loaderStop() = eventManager.dispatch(LoaderEvents.StopLoader(this))

    private fun showMessage(message: String, title: String = getString(android.R.string.dialog_alert_title)) {
        eventManager.dispatch(CoreEvents.ShowAlert(title, message, getString(android.R.string.ok)))
    }

    private fun onError(t: Throwable) {
        showMessage(t.message ?: t.toString())
    }

    /**
     * Runs the call synchronously on the calling thread; a null body throws, and that exception
     * reaches err.
     */
    private fun <T> exec(call: Call<T>) = call.execute().body()!!

    /**
     * On subscribe, progress starts; from runs on the io scheduler; on success or error, progress
     * stops on the main thread before to or err runs. The default err shows the throwable's
     * message, or its toString when the message is null.
     */
    fun <T> async(from: () -> T, to: (T) -> Unit = {}, err: (Throwable) -> Unit = ::onError) = Single.fromCallable(from)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { progressStop() }
            .doOnSuccess { progressStop() }
            .doOnSubscribe { progressStart() }
            .subscribe({ to(it) }, { err(it) })
            .let { disposables.add(it) }

    fun <T> async(call: Call<T>, to: (T) -> Unit = {}, err: (Throwable) -> Unit = ::onError) = async({ exec(call) }, to, err)

}
