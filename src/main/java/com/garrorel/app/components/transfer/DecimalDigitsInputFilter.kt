package com.garrorel.app.components.transfer

import android.text.InputFilter
import android.text.Spanned

/**
 * Rejects an edit that would leave more than digitsAfterSeparator digits after the decimal point
 * or comma, e.g. with 2 "10.5" may become "10.55" but not "10.555".
 */
class DecimalDigitsInputFilter(private val digitsAfterSeparator: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        val separator = result.indexOfFirst { it == '.' || it == ',' }
        // Returning null keeps the edit, an empty string drops it.
        return if (separator >= 0 && result.length - separator - 1 > digitsAfterSeparator) "" else null
    }
}
