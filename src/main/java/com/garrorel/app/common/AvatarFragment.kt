/*
 * Shows a circular avatar: the name's first letter over a background drawable, with an optional
 * bitmap and border. Callers set the public properties, then call refresh() to apply them to the
 * inflated layout, so changing a field alone does not update the screen. A background is picked at
 * random once for each instance, at construction.
 */
package com.garrorel.app.common

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garrorel.app.R
import com.garrorel.app.core.events.EventFragment
import com.garrorel.app.extentions.random

import de.hdodenhof.circleimageview.CircleImageView

class AvatarFragment : EventFragment() {

    var name: String = ""
    var bitmap: Bitmap? = null
    /**
     * Passed to TextView.setTextSize(float), which reads the value in sp.
     */
    var textSize: Int = 24
    var hasBorder = false
    /**
     * Parsed by Color.parseColor during refresh, so it must be a valid color string, for example
     * "#RRGGBB", or parsing throws.
     */
    var borderColor = "#7E60BD"
    /**
     * In dp. refresh multiplies it by the screen density, so 5 at density 3.0 gives 15 px.
     */
    var borderWidth = 5
    /**
     * 0 means no resource, and refresh then falls back to bg_avatar_1.
     */
    var backgroundResource: Int = 0

    init {
        // Pick one of three avatar backgrounds at random
        val number = (1..3).random()
        backgroundResource = when(number) {
            2 -> R.drawable.bg_avatar_2
            3 -> R.drawable.bg_avatar_3
            else -> R.drawable.bg_avatar_1
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        return inflater.inflate(R.layout.fragment_avatar, container, false)
    }

    fun refresh() {
        safe {
            // Only the first character is shown, unchanged: "anna" gives "a". An empty name shows
            // no letter.
            view!!.findViewById<TextView>(R.id.tvLetters).text = if (name.isNotEmpty()) name.first().toString() else ""
            if (bitmap != null) {
                view!!.findViewById<CircleImageView>(R.id.ivImage).setImageBitmap(bitmap)
            } else {
                // Clears the drawable and background so no earlier bitmap remains.
                view!!.findViewById<CircleImageView>(R.id.ivImage).setImageDrawable(null)
                view!!.findViewById<CircleImageView>(R.id.ivImage).background = null
            }
            if (hasBorder) {
                view!!.findViewById<CircleImageView>(R.id.ivImage).setBorderColor(Color.parseColor(borderColor))
                view!!.findViewById<CircleImageView>(R.id.ivImage).setBorderWidth(
                    (resources.displayMetrics.density * borderWidth).toInt()
                )
            } else {
                // Resets the width so a border from an earlier refresh with hasBorder disappears.
                view!!.findViewById<CircleImageView>(R.id.ivImage).setBorderWidth(0)
            }
            view!!.findViewById<TextView>(R.id.tvLetters).setTextSize(textSize.toFloat())
            // context!! requires the fragment to be attached when refresh runs.
            view!!.findViewById<ImageView>(R.id.ivBackground).background =
                ContextCompat.getDrawable(
                    context!!,
                    if (backgroundResource != 0)
                        backgroundResource
                    else
                        R.drawable.bg_avatar_1
                )
        }
    }

}
