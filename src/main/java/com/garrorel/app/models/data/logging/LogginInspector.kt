/*
 * Wraps the Amplitude singleton: initAmplitude sets it up and turns on COPPA control, and both
 * logEvent forms send events through it afterwards, one with JSON properties.
 */
package com.garrorel.app.models.data.logging

import android.content.Context
import com.amplitude.api.Amplitude
import org.json.JSONObject

object LogginInspector {


    fun initAmplitude(context: Context, apiKey:String){
        Amplitude.getInstance().initialize(context,apiKey)
        Amplitude.getInstance().enableCoppaControl()
    }

    fun logEvent(event:String,message:String){
        // message must be JSON object text, or the JSONObject constructor throws.
        Amplitude.getInstance().logEvent(event, JSONObject(message))
    }

    fun logEvent(eventType:String) {
        Amplitude.getInstance().logEvent(eventType)
    }
}
