/*
 * Opens the office detail screen under one fixed tag, and builds it as a DetailPage from the
 * constructor's office, sale-type names and distance limit.
 */
package com.garrorel.app.components.offices.detail

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.models.data.SalesOffice

class DetailPageController (private val office: SalesOffice, private val typeSale:Map<Int, String>, private val distanceLimit: Int): BaseController() {
    companion object {
        private const val OFFICE_DETAIL_SCREEN = "OFFICE_DETAIL_SCREEN"
    }

    internal override fun run() {
        openScreen(OFFICE_DETAIL_SCREEN)
    }

    override fun createScreen(screenTag: String): BaseScreen {
        // The tag is ignored, so every requested screen is a DetailPage.
        return DetailPage.init(office, typeSale, distanceLimit)
    }
}
