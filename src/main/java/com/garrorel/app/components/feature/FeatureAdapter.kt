/*
 * Shows a list of feature pages, each with an image, an optional description and left/right arrow
 * icons. setData replaces the list and the two arrow callbacks, which every row then shares.
 * onBindViewHolder loads the image with Glide and places the description by the feature's position
 * code through a ConstraintSet. It also greys out the arrow at either end of the list. Arrow
 * clicks only call the caller's callbacks, so any change of page is handled outside the adapter.
 */
package com.garrorel.app.components.feature

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrorel.app.R
import com.garrorel.app.common.Metrics
import com.garrorel.app.models.data.FeatureResponse

class FeatureAdapter(val context: Context) : RecyclerView.Adapter<FeatureAdapter.ViewHolder>() {

    private val features = mutableListOf<FeatureResponse>()
    private var onLeftClick: () -> Unit = {}
    private var onRightClick: () -> Unit = {}

    /**
     * The icons depend only on the row's index. With 3 features, index 0 gets a disabled left
     * arrow, index 2 a disabled right arrow, and index 1 two enabled ones. With a single feature,
     * 0 equals size - 1, so both are disabled.
     */
    private fun updateButtons(currentItem: Int, holder: ViewHolder) {
        holder.leftIcon.setImageResource(if (currentItem == 0) R.drawable.ic_arrow_left_unenabled else R.drawable.ic_arrow_left)
        holder.rightIcon.setImageResource(if (currentItem == features.size - 1) R.drawable.ic_arrow_right_unenabled else R.drawable.ic_arrow_right)
    }

    /**
     * Clears and refills the list, so the caller's list is not kept and an empty list leaves the
     * adapter with no rows.
     */
    fun setData(newFeatures: List<FeatureResponse>, onLeftClick: () -> Unit, onRightClick: () -> Unit) {
        features.clear()
        features.addAll(newFeatures)
        this.onLeftClick = onLeftClick
        this.onRightClick = onRightClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(context).inflate(R.layout.item_feature, parent, false)
        return ViewHolder(layoutInflater)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val feature = features[position]
        // Text and constraints are only set when a description exists; otherwise the text is cleared.
        if (feature.description != null) setDescription(feature, holder) else holder.description.text = null
        updateButtons(position, holder)
        // With zero or one feature the arrows are INVISIBLE, keeping their layout space, and no
        // click listeners are set.
        if (features.size <= 1) {
            holder.leftIcon.visibility = View.INVISIBLE
            holder.rightIcon.visibility = View.INVISIBLE
        } else {
            // After the callback the icons are recomputed from this row's bound position, not from
            // any page the callback moves to.
            holder.leftIcon.setOnClickListener {
                onLeftClick()
                updateButtons(position, holder)
            }

            holder.rightIcon.setOnClickListener {
                onRightClick()
                updateButtons(position, holder)
            }
        }

        // Glide loads the image asynchronously into the holder, and AUTOMATIC lets it choose what
        // to keep in the disk cache.
        Glide.with(context)
            .load(feature.image)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(holder.image)


    }

    /**
     * Starts from the root's current constraints and re-anchors the description, where 0 is
     * ConstraintSet.PARENT_ID and -1 is ConstraintSet.UNSET. Codes 1 and 2 pin its top 100dp or
     * 192dp below the parent's top, 3 centres it vertically, and 4 and 5 pin its bottom 164dp or
     * 60dp above the parent's bottom. Any other code leaves the cloned constraints unchanged.
     */
    private fun setDescription(feature: FeatureResponse, holder: ViewHolder) {
        holder.description.text = feature.description
        val set = ConstraintSet()
        set.clone(holder.root)
        when (feature.position) {
            1 -> {
                set.connect(holder.description.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, Metrics.dpToPx(100))
                set.connect(holder.description.id, ConstraintSet.BOTTOM, -1, ConstraintSet.BOTTOM, 0)
            }
            2 -> {
                set.connect(holder.description.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, Metrics.dpToPx(192))
                set.connect(holder.description.id, ConstraintSet.BOTTOM, -1, ConstraintSet.BOTTOM, 0)
            }
            3 -> {
                set.connect(holder.description.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0)
                set.connect(holder.description.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0)
                set.setVerticalBias(holder.description.id, 0.5f)
            }
            4 -> {
                set.connect(holder.description.id, ConstraintSet.TOP, -1, ConstraintSet.TOP, 0)
                set.connect(holder.description.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, Metrics.dpToPx(164))
            }
            5 -> {
                set.connect(holder.description.id, ConstraintSet.TOP, -1, ConstraintSet.TOP, 0)
                set.connect(holder.description.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, Metrics.dpToPx(60))
            }
        }
        // Nothing reaches the layout until the modified set is applied back to the root.
        set.applyTo(holder.root)
    }

    override fun getItemCount(): Int {
        return features.size
    }

    /**
     * The views are non-null, so the item_feature layout must contain each of these ids, or
     * binding the row fails.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.imagePreview)
        var description: TextView = itemView.findViewById(R.id.description)
        var leftIcon: ImageView = itemView.findViewById(R.id.leftIcon)
        var rightIcon: ImageView = itemView.findViewById(R.id.rightIcon)
        var root: ConstraintLayout = itemView.findViewById(R.id.itemFeatureContainer)
    }


}
