/*
 * Float helpers for density scaling and for printing whole values without a trailing ".0", so 3.0f
 * gives "3" and 2.5f gives "2.5".
 */
package com.garrorel.app.extentions

import android.content.res.Resources

fun Float.toPx(resources: Resources): Int {
   return  (this * resources.displayMetrics.density).toInt()
}

fun Float.isZeroDecimal() = this.toString().endsWith(".0")

fun Float.toggleZeroDecimalToString() =
    if (isZeroDecimal()) toInt().toString()
    else toString()
