/*
 * Supplies map tiles that are all the same translucent pale-green square, drawn once when the
 * provider is built. The init block scales a 256 base size by 0.2 times screen density and fills a
 * bitmap of that size. getTile then copies that bitmap under a lock and encodes the copy as PNG
 * for each request. The x, y and zoom arguments never change the output.
 */
package com.garrorel.app.components.offices

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream

/**
 * Tile provider that serves the same translucent filled tile for every requested coordinate.
 */
class CoordTileProvider(context: Context) : TileProvider {
    private val mBorderTile: Bitmap
    private val mScaleFactor: Float

    companion object {
        private const val TILE_SIZE_DP = 256
    }

    init {
        val resources = context.resources
        val metrics = resources.displayMetrics
        val density = metrics.density
        // On a density of 2.0 the factor is 0.4, so tiles are (256 * 0.4).toInt() = 102 pixels on
        // a side.
        mScaleFactor = 0.2f * density
        val paint = Paint()
        paint.color = Color.argb(150, 200, 255, 200)
        mBorderTile = Bitmap.createBitmap((TILE_SIZE_DP*mScaleFactor).toInt(), (TILE_SIZE_DP*mScaleFactor).toInt(),
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mBorderTile)
        canvas.drawRect(0f, 0f, TILE_SIZE_DP*mScaleFactor, TILE_SIZE_DP*mScaleFactor, paint)
    }

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        val stream = ByteArrayOutputStream()
        val image = drawTileCoords(x, y, zoom)
        // If the copy returns null, nothing is written and the tile carries an empty byte array.
        image?.compress(Bitmap.CompressFormat.PNG, 0, stream)
        val data = stream.toByteArray()
        return Tile((TILE_SIZE_DP*mScaleFactor).toInt(), (TILE_SIZE_DP*mScaleFactor).toInt(), data)
    }

    private fun drawTileCoords(x: Int, y: Int, zoom: Int): Bitmap? {
        // Locking on the shared bitmap keeps copies serialized, and each caller gets its own
        // mutable copy rather than the shared tile.
        synchronized(mBorderTile) { return mBorderTile.copy(Bitmap.Config.ARGB_8888, true) }
    }
}
