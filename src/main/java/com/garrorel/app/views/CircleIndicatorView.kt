/*
 * Callers set the page count, which remeasures and redraws the view, and the current page, which
 * only redraws it because the size stays the same. onMeasure and onDraw compute the same row
 * width, n dots of diameter 2·radius plus n−1 gaps, so the drawn row matches the measured size.
 */
package com.garrorel.app.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of dots, one per page, centred in the view; the dot of the current page is filled.
 */
class CircleIndicatorView : View {

    private var pageCount = 0
    private var currentPage = 0

    /**
     * Radius and gap are 4dp and 8dp turned into pixels by density; at density 2 a dot is 16px
     * wide with 16px between dots.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val gap = 8 * resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7E60BD")
        strokeWidth = resources.displayMetrics.density
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setPageIndicators(count: Int) {
        pageCount = count
        requestLayout()
        invalidate()
    }

    fun setCurrentPage(page: Int) {
        currentPage = page
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no pages the gap count is clamped to zero, so the width is only the padding; e.g. 3
        // pages at density 1 give 3·8 + 2·8 = 40px plus padding.
        val width = (pageCount * 2 * radius + (pageCount - 1).coerceAtLeast(0) * gap).toInt() + paddingLeft + paddingRight
        // The stroke width is added so the outlined dots are not clipped at the top and bottom.
        val height = (2 * radius + paint.strokeWidth).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rowWidth = pageCount * 2 * radius + (pageCount - 1).coerceAtLeast(0) * gap
        // x starts at the first dot's centre: half of the leftover width, then one radius in.
        var x = (width - rowWidth) / 2 + radius
        val y = height / 2f
        for (page in 0 until pageCount) {
            // A currentPage outside 0 until pageCount fills no dot.
            paint.style = if (page == currentPage) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(x, y, radius, paint)
            x += 2 * radius + gap
        }
    }
}
