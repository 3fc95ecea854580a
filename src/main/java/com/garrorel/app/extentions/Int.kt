/*
 * Converts a dp count to pixels, truncating: 120 at density 2.75 gives 330.
 */
package com.garrorel.app.extentions

import android.content.res.Resources

fun Int.toPx(resources: Resources): Int {
    return (this * resources.displayMetrics.density).toInt()
}
