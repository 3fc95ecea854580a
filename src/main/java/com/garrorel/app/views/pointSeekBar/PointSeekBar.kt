/*
 * Points are drawn in onDraw before the SeekBar's own drawing, spaced evenly across the padded
 * track. The constructors set the default max, and setOnSeekBarChangedListener wraps the platform
 * listener so callers get only this view and the progress.
 */
package com.garrorel.app.views.pointSeekBar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.SeekBar

/**
 * A SeekBar with a point drawn at each of its steps, 0 to max, ten points unless the layout sets
 * android:max.
 */
class PointSeekBar : SeekBar {

    /**
     * Gets every progress change, whether from the user or from code, because fromUser is dropped.
     */
    interface OnPointSeekBarChangedListener {
        fun onProgressChanged(pointSeekBar: PointSeekBar, progress: Int)
    }

    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val pointRadius = 3 * resources.displayMetrics.density

    constructor(context: Context) : super(context) {
        max = POINTS - 1
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // This checks whether the XML has the attribute at all, because super has already applied
        // it; only when it is absent does max become nine, which gives ten points.
        if (attrs?.getAttributeValue(ANDROID_NAMESPACE, "max") == null) {
            max = POINTS - 1
        }
    }

    fun setOnSeekBarChangedListener(listener: OnPointSeekBarChangedListener) {
        // This replaces any listener set earlier, because a SeekBar holds only one.
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                listener.onProgressChanged(this@PointSeekBar, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        // With max 0 the division below would be by zero, so no points are drawn.
        if (max > 0) {
            val trackWidth = width - paddingLeft - paddingRight
            val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
            for (point in 0..max) {
                // Point i sits at i/max of the track width from the left padding; with max 9 and a
                // 900px track, point 3 is 300px in.
                canvas.drawCircle(paddingLeft + trackWidth * point / max.toFloat(), y, pointRadius, pointPaint)
            }
        }
        // The track and thumb are drawn over the points.
        super.onDraw(canvas)
    }

    companion object {
        private const val POINTS = 10
        private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"
    }
}
