/*
 * Fills index views and their preview views with values, titles, tints and a progress bar, marks a
 * value change with an icon and text color, and steps values up or down by 50. Both index setters
 * end by making their views visible and share setIndexColor for tinting.
 */
package com.garrorel.app.extentions

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garrorel.app.R
import com.garrorel.app.models.data.ForecastIndex
import com.garrorel.app.models.data.Index

const val MAX_GO_VALUE = 20000

fun View.setIndexes(previewIndexView: View? = null, index: ForecastIndex) {
    val userInfoIndexView = this
    // Progress as a percentage of the forecast: current 30 and forecast 120 give 25. A forecast of
    // 0 gives Infinity, or NaN when current is also 0.
    val percent = (index.currentValue * 100f) / index.forecastValue
    userInfoIndexView.findViewById<TextView>(R.id.indexType).text = index.type.shortTitle
    userInfoIndexView.findViewById<TextView>(R.id.indexCurrentValue).text =
        index.currentValue.toggleZeroDecimalToString()
    userInfoIndexView.findViewById<TextView>(R.id.indexGoalValue).text =
        index.forecastValue.toggleZeroDecimalToString()
    with(userInfoIndexView) {
        context.setIndexColor(
            findViewById(R.id.indexCircle),
            findViewById(R.id.indexProgressView),
            index.type.color
        )
        findViewById<TextView>(R.id.indexPercent).text =
            context.getString(R.string.entry_progress_percent, percent.toInt().toString())
        val maxWidthPxIndexView = 120.toPx(resources)
        // At density 2 the full width is 240px, so 25% gives 240 / 100 * 25 = 60px. Infinity
        // converts to Int.MAX_VALUE and fills the bar; NaN converts to 0 and gets 1px.
        findViewById<View>(R.id.indexProgressView).layoutWidth =
            when (val progress = percent.toInt()) {
                // zero progress still gets a 1px wide bar
                0 -> 1
                in 100..Int.MAX_VALUE -> maxWidthPxIndexView
                else -> (maxWidthPxIndexView / 100f * percent).toInt()
            }
        visible()
    }
    previewIndexView?.let {
        it.findViewById<TextView>(R.id.tvValue).text = index.forecastValue.toggleZeroDecimalToString()
        it.findViewById<TextView>(R.id.tvTitle).text = index.type.shortTitle
        it.context.setIndexColor(it.findViewById(R.id.ivIndicator), null, index.type.color)
        it.visible()
    }
}

fun View.setNonForecastIndexes(previewIndexView: View?, index: Index) {
    val userInfoIndexView = this
    userInfoIndexView.findViewById<TextView>(R.id.tvValue).text = index.value
    // A null type leaves the title null and skips the tinting below.
    userInfoIndexView.findViewById<TextView>(R.id.tvTitle).text = index.type?.shortTitle
    index.type?.let {
        userInfoIndexView.context.setIndexColor(userInfoIndexView.findViewById(R.id.ivIndicator), null, it.color)
    }
    userInfoIndexView.visible()
    previewIndexView?.let {
        it.findViewById<TextView>(R.id.tvValue).text = index.value
        it.findViewById<TextView>(R.id.tvTitle).text = index.type?.shortTitle
        index.type?.let { t ->
            it.context.setIndexColor(it.findViewById(R.id.ivIndicator), null, t.color)
        }
        it.visible()
    }
}

/**
 * color is a color resource id: it is resolved to a color to tint the circle, while the optional
 * progress view takes it directly as its background resource.
 */
fun Context.setIndexColor(circle: ImageView, progress: View? = null, color: Int) {
    circle.setColorFilter(
        ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_IN
    )
    progress?.let {
        it.setBackgroundResource(color)
    }
}

/**
 * A drop gives red text and a down icon, a rise green text and an up icon, equal values grey text
 * and a circle. If either value is NaN no branch runs, and the icon is still made visible.
 */
fun Context.setChangeColor(previous: Float, current: Float, tv: TextView, iv: ImageView) {
    iv.visible()
    if (previous > current) {
        iv.setImageResource(R.drawable.ic_triangle_rank_down)
        tv.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryRed))
    }
    else if (previous < current) {
        iv.setImageResource(R.drawable.ic_triangle_rank)
        tv.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryGreen2))
    }
    else if (previous == current) {
       iv.setImageResource(R.drawable.circle_structure)
        tv.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkGrey))
    }
}

fun Context.setChangeColor(previous: Int, current: Int, tv: TextView, iv: ImageView) =
    setChangeColor(previous.toFloat(), current.toFloat(), tv, iv)

/**
 * Rounds up to the next multiple of 50, with the MAX_GO_VALUE cap checked first: 1230 gives
 * "1250", 1270 and 1250 give "1300", 19980 gives "20000". The fraction is dropped before the
 * remainder is taken.
 */
fun setIncreaseCorrectValue(currentValue: Float): String =
    currentValue.toInt().let {
        val hundreds = it / 100
        val rem = it % 100
        return@let when {
            currentValue + 50 > MAX_GO_VALUE -> "${MAX_GO_VALUE}"
            rem > 50 -> "${(hundreds + 1) * 100}"
            rem < 50 -> "${hundreds * 100 + 50}"
            else -> (currentValue + 50).toInt().toString()
        }
    }

/**
 * Rounds down to the previous multiple of 50 with no lower bound: 1270 gives "1250", 1230 gives
 * "1200", exact multiples drop a full 50 (1200 gives "1150"), and 0 gives "-50".
 */
fun setDecreaseCorrectValue(currentValue: Float): String =
    currentValue.toInt().let {
        val hundreds = it / 100
        val rem = it % 100
        return@let when {
            rem > 50 -> "${hundreds * 100 + 50}"
            rem == 0 -> (currentValue - 50).toInt().toString()
            rem < 50 -> "${hundreds * 100}"
            else -> (currentValue - 50).toInt().toString()
        }
    }
