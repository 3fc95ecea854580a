package com.garrorel.app.components.structure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen

/**
 * Shown over the structure on its first opening: explains forecasting and markup of the current
 * month's structure. The button closes it.
 */
class StructureForecastInfoScreen : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_structure_forecast_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener { closeSelf() }
    }
}
