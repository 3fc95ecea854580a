/*
 * Converts density-independent pixels to whole pixels using the system display density, dropping
 * any fraction.
 */
package com.garrorel.app.common

import android.content.res.Resources

class Metrics {
    companion object {
        fun dpToPx(value: Int): Int {
            val displayMetrics = Resources.getSystem().displayMetrics
            return (value * displayMetrics.density).toInt()
        }
    }
}
