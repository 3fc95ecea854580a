/*
 * Carries a slide's CLASS string and a URL_BLANK value of any JSON type.
 */
package com.garrorel.app.components.catalog.slider

import com.google.gson.annotations.SerializedName

data class SlideFormatClass(
        @SerializedName("CLASS") var _class: String,
        @SerializedName("URL_BLANK") var url_blank: Any?
)
