package com.garrorel.app.utils.service

import android.location.Location
import androidx.lifecycle.MutableLiveData
import com.garrorel.app.models.data.AlertResponse

object CoralLocationLiveData {
    /**
     * Every location fix, from the location service or its broadcast.
     */
    val rawLocationLiveData = MutableLiveData<Location>()
    /**
     * Whether the automatic consultant lookup found one.
     */
    val autoConsultantStatus = MutableLiveData<Boolean>()
    /**
     * The server alert to show over the main screen.
     */
    val alertDialog = MutableLiveData<AlertResponse>()
}
