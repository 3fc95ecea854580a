/*
 * Searches for a location with Google Places autocomplete and returns the chosen city, region and
 * country through the public location object. Each text change clears the list; queries of at
 * least two characters send a new prediction request, remembered in lastTask so that only the
 * newest response fills the adapter. After every fill or reset, updateState switches the title
 * between hidden, hint and error, and sets the matching background level on the input field.
 * Tapping a prediction fetches its address components, writes the result into location and
 * finishes the screen. The field is prefilled from location.city after the watcher is attached, so
 * a stored city of two or more characters starts a search at once.
 */
package com.garrorel.app.components.reg.location

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.garrorel.app.MainActivity
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.extentions.visible
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient

import eu.davidea.flexibleadapter.FlexibleAdapter

import kotlinx.android.synthetic.main.screen_location.*

class LocationScreen : BaseScreen(), FlexibleAdapter.OnItemClickListener {

    // The two background levels are passed to Drawable.setLevel on the field's background to
    // switch its appearance between the normal and the error look.
    companion object {
        private const val MIN_SYMB_FOR_SEARCH = 2
        private const val BACKGROUND_LEVEL_DEFAULT = 0
        private const val BACKGROUND_LEVEL_ERROR = 2
    }

    data class Location(
        var city: String,
        var region: String,
        var country: String
    )

    private lateinit var placesClient: PlacesClient
    private var lastTask : FindAutocompletePredictionsRequest? = null
    // Shared result holder: it is read once to prefill the field and overwritten only by the place
    // fetch in onItemClick.
    val location = Location("", "", "")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.screen_location, container, false)
    }


    // Starts empty, with this screen as the click listener, so taps on items arrive in
    // onItemClick.
    internal val adapter: FlexibleAdapter<LocationItem> by lazy {
        FlexibleAdapter<LocationItem>(listOf(), this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        Places.initialize(requireContext(), MainActivity().getPlacesAPIKey())

        // Create a new Places client instance
        placesClient = Places.createClient(context!!)

        list.layoutManager = LinearLayoutManager(context).apply {
            // Items are stacked from the bottom of the list; updateState scrolls to position 0
            // whenever rows exist.
            stackFromEnd = true
        }
        list.adapter = adapter

        edLocation.showSoftKeyboard()

        edLocation.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clearing before the length check removes stale predictions even when the query
                // drops below the minimum, and the short-query path still refreshes the hint.
                adapter.clear()
                
                if (edLocation.text.length < MIN_SYMB_FOR_SEARCH) {
                    updateState()
                    return
                }

                try {
                    val query = edLocation.text.toString()

                    val request = FindAutocompletePredictionsRequest.newInstance(query)
                    // The response handler compares against this reference, so when requests
                    // overlap only the latest one is applied.
                    lastTask = request

                    placesClient.findAutocompletePredictions(request).addOnSuccessListener { response ->
                        // Ignore responses to outdated requests
                        if (request != lastTask) {
                            return@addOnSuccessListener
                        }
                        
                        // The synthetic view can be null once the view is gone; in that case the
                        // text comparison is skipped.
                        if (edLocation != null) {
                            if (query != edLocation.text.toString()) {
                                return@addOnSuccessListener
                            }
                        }
                        
                        for (prediction in response.autocompletePredictions) {
                            prediction.placeTypes

                            val cityAndRegion = prediction.getPrimaryText(null).toString()

                            val address = prediction.getSecondaryText(null).split(", ")

                            // For the secondary text "Moscow Oblast, Russia", the split yields two
                            // parts and lastIndex is 1, so region is "Moscow Oblast" and country
                            // is "Russia". "Russia" alone gives an empty region, and an empty
                            // secondary text yields a blank country, which falls back to the
                            // literal. Any parts beyond the second are ignored.
                            val region = if (address.lastIndex > 0) address[0] else ""
                            val country = (if (address.lastIndex > 0) address[1] else address[0]).ifBlank { "Россия" }

                            adapter.addItem(LocationItem(prediction.placeId, cityAndRegion, region, country))
                        }

                        updateState()
                    }
                } catch (ex : Exception) {
                    println(ex)
                }
            }
        })

        back.setOnClickListener {
            closeSelf()
        }

        edLocation.append(location.city)
    }

    // When predictions exist, the title is hidden; otherwise the text length decides between the
    // error message, shown when the minimum is reached, and the plain hint.
    internal fun updateState() = safe {
        val background: Drawable = edLocation.background
        if (adapter.itemCount > 0) {
            tvTitle.gone()
            background.setLevel(BACKGROUND_LEVEL_DEFAULT)
        } else {
            tvTitle.visible()

            // show error
            if (edLocation.text.length >= MIN_SYMB_FOR_SEARCH) {
                tvTitle.text = resources.getString(R.string.location_hint_error)
                background.setLevel(BACKGROUND_LEVEL_ERROR)
            } else {
                // show hint
                tvTitle.text = resources.getString(R.string.location_hint)
                background.setLevel(BACKGROUND_LEVEL_DEFAULT)
            }
        }

        // Scrolls only when the list has laid out children.
        if (list.childCount > 0)
            list.smoothScrollToPosition(0)
    }

    override fun onItemClick(view: View?, position: Int): Boolean {
        val placeItem = adapter.getItem(position)

        // Only items with a non-empty placeId trigger a details request; other taps do nothing
        // beyond returning false.
        if (placeItem is LocationItem && placeItem.placeId.isNotEmpty()) {
            val placeFields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS)
            val request = FetchPlaceRequest.newInstance(placeItem.placeId, placeFields)

            placesClient.fetchPlace(request)
                .addOnSuccessListener { place ->
                    val country = place.place.addressComponents?.asList()?.firstOrNull { it.types.contains("country") }?.shortName ?: ""

                    location.city = placeItem.city
                    location.region = placeItem.region
                    location.country = country

                    finish()
                }
                .addOnFailureListener { exception ->
                    location.city = ""
                    finish()
                }
        }

        return false;
    }
}
