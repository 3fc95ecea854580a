/*
 * Turns groups of map items and single sales-office items into bitmap marker icons for the Maps
 * clustering library. A group of two or more items is drawn as one pin with the item count painted
 * on it. A single item gets a pin whose colour follows its office's sale type. Both paths turn a
 * drawable into a bitmap and then scale it to a fixed-size icon.
 */
package com.garrorel.app.components.offices.markers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.garrorel.app.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import kotlin.math.roundToInt

class ClusterRenderer<T : ClusterItem>(
    val context: Context,
    googleMap: GoogleMap,
    clusterManager: ClusterManager<T>,
    private val clickedMarker: SalesOfficeMarkerItem?
) : DefaultClusterRenderer<T>(context, googleMap, clusterManager) {



    /**
     * A lone item is never shown as a cluster, and any group of two or more always is.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<T>): Boolean {
        return cluster.size > 1
    }


    override fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {
        val bitmap = drawableToBitmap(R.drawable.ic_point_map)
        // The count is painted at the drawable's own pixel size and only then scaled, so the text
        // shrinks or grows with the pin.
        setIcon(markerOptions, addTextToBitmap(bitmap, cluster.size))
    }

    /**
     * The cast assumes every item is a SalesOfficeMarkerItem; any other ClusterItem type throws
     * ClassCastException here.
     */
    override fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {
        // Marker colour depends on the office's sale type
        setIcon(markerOptions, drawableToBitmap((item as SalesOfficeMarkerItem)
            .let {
            when(it.salesOffice.TYPE_SALE) {
                86 -> R.drawable.ic_point_violet
                87 -> R.drawable.ic_point_yellow
                else -> R.drawable.ic_point_red

            }
        }))
    }

    private fun setIcon(markerOptions: MarkerOptions, bitmap: Bitmap) {
        // Every icon ends up exactly 100 by 100 pixels whatever the screen density, and with
        // filtering off the scaling samples the nearest pixel.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, false)))
    }

    private fun drawableToBitmap(drawableId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableId)!!
        // Drawables with no intrinsic size, such as plain colours, report -1 and fall back to a 1
        // by 1 bitmap so that createBitmap does not fail.
        val bitmap = if(drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        ) else Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Draws into the passed bitmap in place and returns that same object.
     */
    private fun addTextToBitmap(bitmap: Bitmap, clusterSize: Int): Bitmap {
        val text = clusterSize.toString()
        val scale = context.resources.displayMetrics.density
        val canvas = Canvas(bitmap)

        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = ContextCompat.getColor(context, R.color.colorAccent)
        // Size is 18 times the density, rounded: density 2.625 gives 47.25, so the text is 47
        // pixels.
        p.textSize = (18 * scale).roundToInt().toFloat()
        p.typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.montserrat_bold), Typeface.NORMAL)

        val textBounds = Rect()
        p.getTextBounds(text, 0, text.length, textBounds)

        // x centres the measured width: a 120-wide bitmap and 30-wide text give x 45. y is the
        // baseline, half the text height below the middle, which roughly centres the glyphs
        // vertically.
        canvas.drawText(text, (bitmap.width - textBounds.width()) / 2f, (bitmap.height + textBounds.height()) / 2f, p)
        return bitmap
    }
}
