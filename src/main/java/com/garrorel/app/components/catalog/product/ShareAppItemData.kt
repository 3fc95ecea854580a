/*
 * Bundles a drawable with an app name and package name for one app entry.
 */
package com.garrorel.app.components.catalog.product

import android.graphics.drawable.Drawable

data class ShareAppItemData (var image: Drawable, var appName: String, var packageName: String )
