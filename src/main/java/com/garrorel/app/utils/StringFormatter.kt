/*
 * Turns text that carries inline tags into a styled SpannableStringBuilder with the tags removed.
 * formatString splits on the bold tag, then splits each untagged piece on the semi-bold tag, and
 * styles every odd-indexed piece picked by isNeedFormat; addColorString does the same with the
 * color tag. Each call builds a new builder, and the class keeps only the Context, for loading
 * fonts.
 */
package com.garrorel.app.utils

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder

import androidx.core.content.res.ResourcesCompat

import com.garrorel.app.R
import com.garrorel.app.extentions.spannable

class StringFormatter(private val context: Context) {

    fun formatString(text: String, isDefaultFont: Boolean = false, color: Int? = null, toUpper: Boolean = false): SpannableStringBuilder {
        // Fonts are resolved again on every call, and if a font resource cannot be loaded, the
        // platform default typeface is used instead.
        var fontBold = ResourcesCompat.getFont(context, R.font.montserrat_bold) ?: Typeface.DEFAULT
        var fontSemiBold = ResourcesCompat.getFont(context, R.font.montserrat_semi_bold) ?: Typeface.DEFAULT
        // With isDefaultFont, both levels become the system bold typeface, so bold and semi-bold
        // pieces look the same.
        if (isDefaultFont) {
            fontBold = Typeface.DEFAULT_BOLD
            fontSemiBold = Typeface.DEFAULT_BOLD
        }
        val spannableString = SpannableStringBuilder()
        // Uppercasing before the split leaves the tags intact, since they are already uppercase.
        // Example: a[BB]b[BB]c[B]d[B]e splits into a, b and c[B]d[B]e, and only b becomes bold.
        val list = (if (toUpper) text.uppercase() else text).split(FONT_TAG_BOLD)
        list.forEachIndexed { index, value ->
            val isNeedFormatting = isNeedFormat(index)
            if (isNeedFormatting) {
                val formatString = spannable {
                    typeface(fontBold) {
                        if (color != null) {
                            color(color) {
                                +value
                            }
                        } else {
                            +value
                        }
                    }
                }.toCharSequence()
                spannableString.append(formatString)
            } else if (!isNeedFormatting) {
                // Only untagged pieces are searched for the semi-bold tag, so a [B] inside a [BB]
                // pair stays as literal text. Continuing the example, c[B]d[B]e splits into c, d
                // and e, and only d becomes semi-bold. An unpaired tag styles everything after it
                // up to the end of its piece.
                val subText = value.split(FONT_TAG_SEMI_BOLD)
                subText.forEachIndexed { subIndex, subValue ->
                    val isNeedMakeBold = isNeedFormat(subIndex)
                    if (isNeedMakeBold) {
                        val formatString = spannable {
                            typeface(fontSemiBold) {
                                if (color != null) {
                                    color(color) {
                                        +subValue
                                    }
                                } else {
                                    +subValue
                                }
                            }
                        }.toCharSequence()
                        spannableString.append(formatString)
                    } else if (!isNeedMakeBold) {
                        spannableString.append(subValue)
                    }
                }
            }
        }
        return spannableString
    }

    fun addColorString(text: String, color: Int): SpannableStringBuilder {
        val spannableString = SpannableStringBuilder()
        // Example: x[C]y[C]z splits into x, y and z, and only y gets the color.
        val list = text.split(COLORED)
        list.forEachIndexed { index, value ->
            val isNeedFormatting = isNeedFormat(index)
            if (isNeedFormatting) {
                val formatString = spannable {
                    color(color) {
                        +value
                    }
                }.toCharSequence()
                spannableString.append(formatString)
            } else if (!isNeedFormatting) {
                val subText = value.split(COLORED)
                subText.forEachIndexed { i, s ->
                    val isNeedMakeBold = isNeedFormat(i)
                    if (isNeedMakeBold) {
                        val formatString = spannable {
                            color(color) {
                                +s
                            }
                        }.toCharSequence()
                        spannableString.append(formatString)
                    } else if (!isNeedMakeBold) {
                        // Even-indexed pieces are appended without any span.
                        spannableString.append(s)
                    }
                }
            }
        }
        return spannableString
    }

    // Odd-indexed parts of a split text lie between a pair of tags.
    private fun isNeedFormat(index: Int): Boolean = index % 2 != 0

    companion object {
        /**
         * The tag markers are matched literally by String.split. Because [BB] does not contain
         * [B], neither bold level ever matches the other's tag.
         */
        const val FONT_TAG_BOLD = "[BB]"
        const val FONT_TAG_SEMI_BOLD = "[B]"
        const val COLORED = "[C]"
    }
}
