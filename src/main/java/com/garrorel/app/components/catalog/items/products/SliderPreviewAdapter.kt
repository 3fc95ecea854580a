/*
 * Feeds an image slider with pictures that Glide loads from the strings in sliderList, one page
 * per entry. addItems replaces the whole list and refreshes the slider. onBindViewHolder loads
 * each page's image and, when addPaddings is on, pads the page to suit the image's shape once the
 * image arrives. Binding any page after the first also reports its position through
 * callbackViewFotoPage.
 */
package com.garrorel.app.components.catalog.items.products

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.garrorel.app.R
import com.garrorel.app.common.Metrics
import com.smarteist.autoimageslider.SliderViewAdapter

class SliderPreviewAdapter : SliderViewAdapter<SliderPreviewAdapter.SliderViewHolder>() {

    /**
     * Does nothing by default; position 0 is never passed to it.
     */
    var callbackViewFotoPage: (position: Int) -> Unit = {}

    var sliderList: ArrayList<String> = ArrayList()

    /**
     * Read when each image finishes loading, not when the page is bound.
     */
    var addPaddings = true

    override fun getCount(): Int {
        return sliderList.size
    }

    /**
     * The list is cleared before adding, so afterwards it holds only sliderItems; passing an empty
     * list empties the slider.
     */
    fun addItems(sliderItems: ArrayList<String>){
        sliderList.clear()
        sliderList.addAll(sliderItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup?): SliderViewHolder {
        // Inflated with no parent, so the layout params on the layout file's root are not applied.
        val inflate: View = LayoutInflater.from(parent?.context)
            .inflate(
                R.layout.item_product_slider_item,
                null
            )
        return SliderViewHolder(inflate)
    }

    override fun onBindViewHolder(viewHolder: SliderViewHolder?, position: Int) {
        viewHolder?.let {
            try {
                Glide.with(it.itemView)
                    .load(sliderList[position])
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(object : DrawableImageViewTarget(it.imageView) {
                        // Runs when Glide delivers the drawable, which may be some time after the
                        // page was bound.
                        override fun setResource(resource: Drawable?) {
                            super.setResource(resource)
                            if (addPaddings && resource != null) {
                                // Padding follows the orientation of the loaded image.
                                if (resource.intrinsicHeight > resource.intrinsicWidth) {
                                    // Portrait images get 19 dp above and below, while landscape
                                    // and square ones get 39 dp at each side, so an 800x600 image
                                    // is padded at the sides.
                                    it.itemView?.setPadding(0, Metrics.dpToPx(19), 0, Metrics.dpToPx(19))
                                } else {
                                    it.itemView?.setPadding(Metrics.dpToPx(39), 0, Metrics.dpToPx(39), 0)
                                }
                            }
                        }
                    })
            } catch (e: Exception) {
                // image loading and padding errors are ignored
            }
            // For example, binding pages 0, 1 and 2 calls back with 1 and 2 only.
            if (position > 0) {
                callbackViewFotoPage(position)
            }
        }

    }

    class SliderViewHolder(itemView: View?) : ViewHolder(itemView) {
        var imageView: ImageView = itemView!!.findViewById(R.id.previewItem)

    }

}
