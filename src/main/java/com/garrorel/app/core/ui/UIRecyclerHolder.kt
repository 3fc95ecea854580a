/*
 * Base view holder whose subclasses fill their view from one item in set.
 */
package com.garrorel.app.core.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class UIRecyclerHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun set(data: T)
}
