/*
 * Stand-in for com.smarteist.autoimageslider.SliderViewAdapter (the SliderView library, which no
 * registry here serves): a ViewPager adapter whose pages are the item views of view holders that
 * the subclass creates and binds.
 */
package com.smarteist.autoimageslider

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

abstract class SliderViewAdapter<VH : SliderViewAdapter.ViewHolder> : PagerAdapter() {

    open class ViewHolder(itemView: View?) {
        @JvmField
        val itemView: View = itemView!!
    }

    abstract fun onCreateViewHolder(parent: ViewGroup?): VH

    abstract fun onBindViewHolder(viewHolder: VH?, position: Int)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val holder = onCreateViewHolder(container)
        container.addView(holder.itemView)
        onBindViewHolder(holder, position)
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView((`object` as ViewHolder).itemView)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean =
        (`object` as ViewHolder).itemView === view

    // Every page is rebuilt on notifyDataSetChanged, so changed items show.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
