/*
 * Shows one promotional slide. onCreateView inflates the layout, puts the slide bitmap into the
 * preview, and fills the title, discount label and buy button from slide.format. Both slide and
 * click must be assigned before the view is created, or lateinit access throws. Tapping either the
 * preview or the buy button passes the slide to click. Every color string goes through checkColor,
 * which returns 0 (transparent) when the string is null or cannot be parsed.
 */
package com.garrorel.app.components.catalog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garrorel.app.R
import com.garrorel.app.components.catalog.slider.Slide
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

class CatalogPromoFragment: Fragment() {
    /**
     * Kept so that onDestroyView can release the inflated view.
     */
    private var v: View? = null
    lateinit var slide: Slide
    lateinit var click: (slide: Slide) -> Unit
    override  fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent means the root's layout_ attributes are not resolved
        // against the container.
        v = inflater.inflate(R.layout.catalog_promo_fragment, null)


        v?.findViewById<ImageView>(R.id.preview)?.setImageBitmap(slide.bitmap)
        v?.findViewById<TextView>(R.id.tvButtonBuy)?.setOnClickListener {
            click.invoke(slide)
        }
        v?.findViewById<ImageView>(R.id.preview)?.setOnClickListener {
            click.invoke(slide)
        }

        try{
        v?.findViewById<TextView>(R.id.tvTitle)?.text = slide.format.main.text
        val color = checkColor(slide.format.main.color)
        v?.findViewById<TextView>(R.id.tvTitle)?.setTextColor(color)
        // If parsing fails, 0 gives a fully transparent background, so the title shows no color
        // behind it.
        val bg = checkColor(slide.format.main.background)
        v?.findViewById<TextView>(R.id.tvTitle)?.background = ColorDrawable(bg)

        // An empty label text hides the discount view entirely, and its colors are not read.
        if (slide.format.label.text.isNotEmpty()) {
            v?.findViewById<TextView>(R.id.tvDiscount)?.visible()
            v?.findViewById<TextView>(R.id.tvDiscount)?.text = slide.format.label.text
            val bgLabel = checkColor(slide.format.label.background)
            v?.findViewById<TextView>(R.id.tvDiscount)?.background = ColorDrawable(bgLabel)
            try{
                val labelColor = checkColor(slide.format.label.color)
                // A result of 0 also comes from an unparsable or missing color, so this falls
                // through to the colorPrimaryDark fallback in the catch.
                if (labelColor == 0) throw NumberFormatException()
                v?.findViewById<TextView>(R.id.tvDiscount)?.setTextColor(labelColor)
            }catch (e: NumberFormatException){
                v?.findViewById<TextView>(R.id.tvDiscount)?.setTextColor(requireContext().resources.getColor(R.color.colorPrimaryDark))
            }

        }else{
            v?.findViewById<TextView>(R.id.tvDiscount)?.gone()
        }
            v?.findViewById<TextView>(R.id.tvButtonBuy)?.text = slide.format.button.text
            val buttonColor = checkColor(slide.format.button.color)
            v?.findViewById<TextView>(R.id.tvButtonBuy)?.setTextColor(buttonColor)

        }finally {

        }
        return v
    }

    /**
     * Returns the ARGB int from Color.parseColor, or 0 for null input or any parse exception. A
     * result of 0 looks the same as a parsed fully transparent color.
     */
    private fun checkColor(color: String?): Int {
        try {
            val clr: String? = color?.trim()
            clr?.let {
                var expanded = it
                // Expand the "#RGB" shorthand to "#RRGGBB"
                if (it.length == 4) {
                    // For example, "#f0a" becomes "#ff00aa". Any other length is passed through
                    // unchanged.
                    expanded = "${it[0]}${it[1]}${it[1]}${it[2]}${it[2]}${it[3]}${it[3]}"
                }
                return Color.parseColor(expanded)

            }
        } catch (e: Exception) {
        }
        return 0
    }
    override fun onDestroyView() {
        // Drops the reference so the destroyed view hierarchy is not held while the fragment
        // instance lives on.
        v = null
        super.onDestroyView()
    }
}
