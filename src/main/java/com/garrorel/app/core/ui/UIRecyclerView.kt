/*
 * RecyclerView that installs a vertical or horizontal LinearLayoutManager together with its
 * adapter, and maps a nullable Boolean onto the three Android visibility states.
 */
package com.garrorel.app.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class UIRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    val visible: Boolean
        get() = visibility == View.VISIBLE

    /**
     * Each call creates a fresh layout manager and sets it before the adapter.
     */
    fun setVAdapter(adapter: Adapter<*>) {
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager = mLayoutManager
        super.setAdapter(adapter)
    }

    fun setHAdapter(adapter: Adapter<*>) {
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        layoutManager = mLayoutManager
        super.setAdapter(adapter)
    }

    /**
     * null gives GONE, which frees the view's space; false gives INVISIBLE, which hides the view
     * but keeps its space.
     */
    fun setVisible(visible: Boolean?) {
        visibility = when (visible) {
            null -> View.GONE
            true -> View.VISIBLE
            false -> View.INVISIBLE
        }
    }
}
