/*
 * Stand-in for the Google Places SDK's model classes (com.google.android.libraries.places.api.model:
 * Place, AddressComponents, AddressComponent, AutocompletePrediction), as the Places stand-in
 * (../Places.kt) fills them from its place list.
 */
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle

class Place(val id: String?, val name: String?, val addressComponents: AddressComponents?) {
    enum class Field { ID, NAME, ADDRESS_COMPONENTS }
}

class AddressComponents(private val components: List<AddressComponent>) {
    fun asList(): List<AddressComponent> = components
}

class AddressComponent(val name: String, val shortName: String?, val types: List<String>)

class AutocompletePrediction(
    val placeId: String,
    private val primaryText: String,
    private val secondaryText: String,
    val placeTypes: List<String>,
    private val matchStart: Int,
    private val matchLength: Int
) {
    /** The city; the given style, when there is one, marks the part that matched the query. */
    fun getPrimaryText(matchStyle: CharacterStyle?): CharSequence {
        if (matchStyle == null) return primaryText
        return SpannableString(primaryText).apply {
            setSpan(matchStyle, matchStart, matchStart + matchLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** "Region, Country", or just the country when the place has no region. */
    fun getSecondaryText(matchStyle: CharacterStyle?): CharSequence = secondaryText
}
