/*
 * Stand-in for the Google Places SDK's client and its requests and responses
 * (com.google.android.libraries.places.api.net), made by the Places stand-in (../Places.kt).
 * Autocomplete finds the listed cities whose name contains the typed text (names that start with
 * it first); fetchPlace gives a listed place with its locality, region and country components.
 * Both answer through a completed gms Task, as the real client does once the server replies.
 */
package com.google.android.libraries.places.api.net

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AddressComponents
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import java.util.Locale

class PlacesClient internal constructor(private val records: List<Places.Record>) {

    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse> {
        val query = request.query.trim()
        val predictions = records
            .map { it to it.city.indexOf(query, ignoreCase = true) }
            .filter { (_, start) -> query.isNotEmpty() && start >= 0 }
            .sortedBy { (_, start) -> if (start == 0) 0 else 1 }
            .map { (record, start) ->
                val country = countryName(record.countryCode)
                val secondary = if (record.region.isEmpty()) country else "${record.region}, $country"
                AutocompletePrediction(record.id, record.city, secondary, listOf("locality"), start, query.length)
            }
        return Tasks.forResult(FindAutocompletePredictionsResponse(predictions))
    }

    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> {
        // In this stub an unknown place id fails the Task with an IllegalArgumentException,
        // whereas the Places SDK fails it with an ApiException.
        val record = records.firstOrNull { it.id == request.placeId }
            ?: return Tasks.forException(IllegalArgumentException("No place with id ${request.placeId}"))
        val fields = request.placeFields
        val components = AddressComponents(listOf(
            AddressComponent(record.city, record.city, listOf("locality", "political")),
            AddressComponent(record.region, record.region, listOf("administrative_area_level_1", "political")),
            AddressComponent(countryName(record.countryCode), record.countryCode, listOf("country", "political"))
        ))
        val place = Place(
            record.id.takeIf { Place.Field.ID in fields },
            record.city.takeIf { Place.Field.NAME in fields },
            components.takeIf { Place.Field.ADDRESS_COMPONENTS in fields }
        )
        return Tasks.forResult(FetchPlaceResponse(place))
    }

    private fun countryName(countryCode: String) = Locale("", countryCode).displayCountry
}

class FindAutocompletePredictionsRequest private constructor(val query: String) {
    companion object {
        @JvmStatic
        fun newInstance(query: String) = FindAutocompletePredictionsRequest(query)
    }
}

class FindAutocompletePredictionsResponse(val autocompletePredictions: List<AutocompletePrediction>)

class FetchPlaceRequest private constructor(val placeId: String, val placeFields: List<Place.Field>) {
    companion object {
        @JvmStatic
        fun newInstance(placeId: String, placeFields: List<Place.Field>) = FetchPlaceRequest(placeId, placeFields)
    }
}

class FetchPlaceResponse(val place: Place)
