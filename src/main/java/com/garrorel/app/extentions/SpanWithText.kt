/*
 * Leaf node that appends its content's string form when rendered.
 */
package com.garrorel.app.extentions

import android.text.SpannableStringBuilder

class SpanWithText(val content: Any): Span() {
    override fun render(builder: SpannableStringBuilder) {
        builder.append(content.toString())
    }
}
