/*
 * Maps the Gson-parsed subscription payload to a list of Subscription objects sorted by name. Each
 * key in the SUBSCRIBES map is a number, and its value is the display name.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName
import java.util.HashMap

class SubscribeResponse(
    @SerializedName("status") val status: Boolean? = null,
    @SerializedName("SUBSCRIBES") val subscribesResponse: HashMap<String, String>? = null,
    @SerializedName("UNSUBSCRIBE_NUMBERS") val unsubscribeNumbers: List<String>? = null
) {

    /**
     * Returns an empty list when the SUBSCRIBES map is absent.
     */
    fun mapSubscriptions(): List<Subscription> {
        val subscriptionList = mutableListOf<Subscription>()
        subscribesResponse?.let {
            for (number in subscribesResponse.keys) {
                // A null map value becomes the text "null".
                val name = subscribesResponse[number].toString()
                // A number counts as subscribed only when the unsubscribe list exists and lacks
                // it. With the list ["2"], number "1" is subscribed and "2" is not; with no list,
                // neither is.
                val isSubscribe = unsubscribeNumbers?.contains(number)?.not() == true
                subscriptionList.add(Subscription(number, name, isSubscribe))
            }
        }
        if (subscriptionList.size > 1) {
            subscriptionList.sortBy { subscription -> subscription.name }
        }
        return subscriptionList
    }
}
