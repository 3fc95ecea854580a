/*
 * Builds styled text as a tree: string literals and nested style blocks become children, and
 * render walks the tree depth-first, appending text and then covering each block's appended range
 * with its span.
 */
package com.garrorel.app.extentions

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import com.garrorel.app.utils.MyTypefaceSpan

class SpanWithChildren(val what: Any? = null): Span() {

    val children: ArrayList<Span> = ArrayList()

    operator fun String.unaryPlus() {
        children.add(SpanWithText(this))
    }

    fun size(textSize: Int, init: SpanWithChildren.() -> Unit) = span(AbsoluteSizeSpan(textSize, true), init)

    fun color(color: Int, init: SpanWithChildren.() -> Unit) = span(ForegroundColorSpan(color), init)

    fun style(style: Int, init: SpanWithChildren.() -> Unit) = span(StyleSpan(style), init)

    fun typeface(typeface: Typeface, init: SpanWithChildren.() -> Unit) = span(MyTypefaceSpan("", typeface), init)

    /**
     * Creates the child and runs init so its own children fill in, then adds it to this node; the
     * return inside the last also exits span itself, so the caller gets this node, not the child.
     */
    fun span(what: Any, init: SpanWithChildren.() -> Unit): SpanWithChildren = SpanWithChildren(what)
        .also(init)
        .also(children::add)
        .also {return this}


    override fun render(builder: SpannableStringBuilder) {
        // The start is taken before the children render, so the span covers exactly their text;
        // with 5 characters already present and children adding 3, it covers 5 to 8.
        val start = builder.length
        children.forEach {it.render(builder)}
        // A null what only groups children and adds no span.
        what?.let {builder.setSpan(it, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)}
    }
}
