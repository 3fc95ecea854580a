/*
 * Base RecyclerView adapter over a LinkedList: the item count is the list size, and binding passes
 * each position's item to the holder's set.
 */
package com.garrorel.app.core.ui

import androidx.recyclerview.widget.RecyclerView
import java.util.LinkedList

abstract class UIRecyclerAdapter<T>(var data: LinkedList<T>) :
    RecyclerView.Adapter<UIRecyclerHolder<T>>() {

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: UIRecyclerHolder<T>, position: Int) =
        holder.set(data[position])
}
