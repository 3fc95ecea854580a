package com.garrorel.app.extentions

import android.text.SpannableStringBuilder

abstract class Span {
    /**
     * Renders this span into a new builder.
     */
    fun toCharSequence(): SpannableStringBuilder {
        // Each call renders into a fresh builder, so callers can change the result without
        // affecting later calls.
        return SpannableStringBuilder().also { render(it) }
    }

    abstract fun render(builder: SpannableStringBuilder)
}
