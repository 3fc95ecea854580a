/*
 * Fetches the bonus movement list when a BonusesRequest event arrives and broadcasts the result.
 * The first attempt is an asynchronous Retrofit call. A successful body is dispatched as
 * BonusesReceived. An error whose ERROR_API is "Limit" closes the movement screen and opens the
 * bonus request screen. Any other failure or thrown exception falls back to exec, which repeats
 * the request through the base component's path.
 */
package com.garrorel.app.components.bonuses

import com.garrorel.app.backend.BackendBonusesMovement
import com.garrorel.app.components.bonusRequest.BonusRequestEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.bonuses.BonusesResponse
import com.garrorel.app.utils.AppStorage
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BonusesMovementComponent(
    val backend: BackendBonusesMovement,
    val storage: AppStorage
): BackendComponent() {

    init {
        // Registers interest in BonusesRequest only, the one type handleEvents acts on.
        eventManager.listen(BonusesMovementEvents.BonusesRequest::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is BonusesMovementEvents.BonusesRequest) {
            backend.getBonuses(storage.mobileAccessToken).enqueue(object : Callback<BonusesResponse> {
                override fun onFailure(call: Call<BonusesResponse>, t: Throwable) {
                    handleEventInOldStyle(event)
                }

                override fun onResponse(call: Call<BonusesResponse>, response: Response<BonusesResponse>) {
                    try {
                        if (response.isSuccessful) {
                            // A successful reply with a null body throws here and is caught below,
                            // so it also takes the fallback path.
                            onSuccess(response.body()!!)
                        } else if (isLimitError(response)) {
                            onLimitError()
                        } else {
                            handleEventInOldStyle(event)
                        }
                    } catch (t: Throwable) {
                        handleEventInOldStyle(event)
                    }
                }
            })
        }
    }

    private fun onSuccess(bonusesResponse: BonusesResponse) {
        eventManager.dispatch(BonusesMovementEvents.BonusesReceived(bonusesResponse))
    }

    private fun isLimitError(response: Response<BonusesResponse>): Boolean {
        val limitError = response.errorBody()?.string()
        // A missing error body makes this throw, and the catch in onResponse turns that into the
        // fallback.
        val jsonValues: HashMap<*, *> = Gson().fromJson(limitError, HashMap::class.java)
        return "Limit" == jsonValues["ERROR_API"]
    }

    private fun onLimitError() {
        // Dispatches the close before the open, in that order.
        eventManager.dispatch(BonusesMovementEvents.CloseBonusMovementScreen())
        eventManager.dispatch(BonusRequestEvents.OpenScreen())
    }

    private fun handleEventInOldStyle(event: EventBus.Event) {
        exec(backend.getBonuses(storage.mobileAccessToken), event.code, {
            eventManager.dispatch(BonusesMovementEvents.BonusesReceived(it))
        })
    }

}
