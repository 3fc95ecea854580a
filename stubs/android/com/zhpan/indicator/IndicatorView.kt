/*
 * Stand-in for com.zhpan.indicator.IndicatorView (the viewpagerindicator library, which no registry
 * here serves): a row of one slider per page in the normal colour, with the current page's slider
 * drawn over it in the checked colour. The pager's callbacks are handed on to it.
 * Slide mode 0 moves the checked slider when a page is selected; any other mode makes it follow
 * the scroll. Indicator style 0 draws circles (ovals); any other style rounded bars.
 */
package com.zhpan.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class IndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var normalColor = Color.LTGRAY
    private var checkedColor = Color.DKGRAY
    private var sliderWidth = 8 * resources.displayMetrics.density
    private var sliderHeight = 8 * resources.displayMetrics.density
    private var slideMode = 0
    private var indicatorStyle = 0
    private var pageSize = 0
    private var currentPosition = 0
    private var positionOffset = 0f

    fun setSliderColor(normalColor: Int, checkedColor: Int) {
        this.normalColor = normalColor
        this.checkedColor = checkedColor
        invalidate()
    }

    fun setSliderWidth(width: Float) {
        sliderWidth = width
        requestLayout()
    }

    fun setSliderHeight(height: Float) {
        sliderHeight = height
        requestLayout()
    }

    fun setSlideMode(mode: Int) {
        slideMode = mode
    }

    fun setIndicatorStyle(style: Int) {
        indicatorStyle = style
        invalidate()
    }

    fun setPageSize(size: Int) {
        pageSize = size
    }

    fun notifyDataChanged() {
        currentPosition = currentPosition.coerceIn(0, maxOf(0, pageSize - 1))
        positionOffset = 0f
        requestLayout()
        invalidate()
    }

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (slideMode == 0) return
        currentPosition = position
        this.positionOffset = positionOffset
        invalidate()
    }

    fun onPageSelected(position: Int) {
        if (slideMode != 0) return
        currentPosition = position
        positionOffset = 0f
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sliders are one slider width apart.
        val width = maxOf(0f, (2 * pageSize - 1) * sliderWidth) + paddingLeft + paddingRight
        val height = sliderHeight + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(width.toInt(), widthMeasureSpec),
            resolveSize(height.toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (pageSize <= 0) return
        val left = paddingLeft + (width - paddingLeft - paddingRight - (2 * pageSize - 1) * sliderWidth) / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - sliderHeight) / 2
        paint.color = normalColor
        for (i in 0 until pageSize) drawSlider(canvas, left + 2 * i * sliderWidth, top)
        paint.color = checkedColor
        drawSlider(canvas, left + 2 * (currentPosition + positionOffset) * sliderWidth, top)
    }

    private fun drawSlider(canvas: Canvas, x: Float, y: Float) {
        rect.set(x, y, x + sliderWidth, y + sliderHeight)
        if (indicatorStyle == 0) canvas.drawOval(rect, paint)
        else canvas.drawRoundRect(rect, sliderHeight / 2, sliderHeight / 2, paint)
    }
}
