/*
 * Stores the received offices in CatalogProductScreen.offices, which holds one value for the whole
 * class.
 */
package com.garrorel.app.components.catalog

import com.garrorel.app.models.data.Offices

internal object OfficesResultHandler : (Offices) -> Unit {
    override fun invoke(it: Offices) {
        CatalogProductScreen.offices = it
    }
}
