/*
 * Wraps a sales office with the marker options that supply its map position, so the clustering
 * library can place it; title and snippet are always blank.
 */
package com.garrorel.app.components.offices.markers

import com.garrorel.app.models.data.SalesOffice
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterItem

class SalesOfficeMarkerItem(
     val markerOptions: MarkerOptions,
     val salesOffice: SalesOffice
) : ClusterItem {
     override fun getPosition(): LatLng = markerOptions.position

     override fun getTitle() = ""

     override fun getSnippet() = ""
}
