/*
 * Sets the activity's status bar color from a color resource id, first clearing the translucent
 * flag and enabling system bar background drawing so the color is shown.
 */
package com.garrorel.app.extentions

import android.app.Activity
import android.view.WindowManager
import androidx.core.content.ContextCompat

fun statusBarColorUpdate(activity: Activity, color: Int){
    activity.window.apply {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarColor = ContextCompat.getColor(activity.applicationContext,color)
    }
}
