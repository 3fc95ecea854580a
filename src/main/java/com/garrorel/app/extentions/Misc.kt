/*
 * Miscellaneous helpers: string keys, a random pick from an Int range, percent formatting, email
 * matching, dp-to-pixel conversion and a formatted-text shortcut.
 */
package com.garrorel.app.extentions

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.Patterns
import android.util.TypedValue
import com.garrorel.app.utils.StringFormatter
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.Random

val KEY_DIRS = "Dirs"
val KEY_DIR_BRANCHES = "DirBranches"
val KEY_GO = "GO"
val KEY_LO = "LO"
val KEY_SOP = "SOP"
val KEY_SOP2 = "SOP2"

/**
 * Both ends are included: 1..6 calls nextInt(6) and adds 1. An empty range passes 0 or less, and
 * nextInt throws IllegalArgumentException.
 */
fun ClosedRange<Int>.random() =
    Random().nextInt(((endInclusive + 1) - start)) + start

/**
 * Multiplies by 100 and keeps at most two decimals with a dot separator, so 0.5f gives "50%".
 */
fun Float.formatToPercent(): String {
    val decimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
    decimalFormat.applyPattern("##.##")
    return "${decimalFormat.format(this*100)}%"
}

fun CharSequence.isValidEmail(): Boolean =
    Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun Context.convertDpToPxFloat(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
fun Context.convertDpToPx(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

fun Context.setFormattedString(text: String): SpannableStringBuilder =
    StringFormatter(context = this).formatString(text = text, toUpper = true)
