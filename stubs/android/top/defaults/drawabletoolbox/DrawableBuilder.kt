/*
 * Stand-in for top.defaults.drawabletoolbox.DrawableBuilder (the DrawableToolbox library, which no
 * registry here serves): builds a GradientDrawable of the chosen shape and fill colour.
 */
package top.defaults.drawabletoolbox

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

class DrawableBuilder {
    private var shape = GradientDrawable.RECTANGLE
    private var solidColor = Color.TRANSPARENT

    fun oval(): DrawableBuilder = apply { shape = GradientDrawable.OVAL }

    fun solidColor(color: Int): DrawableBuilder = apply { solidColor = color }

    fun build(): Drawable = GradientDrawable().also {
        it.shape = shape
        it.setColor(solidColor)
    }
}
