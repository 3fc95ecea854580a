/*
 * Parses JSON date strings with Backend.DATE_PATTERN in an English locale, returning null on a
 * ParseException so one malformed date does not abort parsing. A new SimpleDateFormat is created
 * on every call, so no formatter state is shared between threads.
 */
package com.garrorel.app.backend

import android.annotation.SuppressLint
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateDeserializer : JsonDeserializer<Date?> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
        try {
            @SuppressLint("SimpleDateFormat")
            val formatter = SimpleDateFormat(Backend.DATE_PATTERN, Locale.ENGLISH)
            return formatter.parse(json.asString)
        } catch (e: ParseException) {
            return null
        }
    }
}
