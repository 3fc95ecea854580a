/*
 * A data model for one catalog product that Gson fills from server JSON, matching each upper-case
 * key in SerializedName to a field. Only the first five fields have no default; every other field
 * keeps its default when its key is missing. A product can be used in two ways: copy builds a
 * partial duplicate, and badgeUpdate turns the badge fields into the text, colour and visibility
 * of up to six caller-supplied TextViews. The bitmap field is the only state that neither path
 * reads or writes.
 */
package com.garrorel.app.components.catalog.product

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.google.gson.annotations.SerializedName
import java.util.LinkedList

data class CatalogProduct (
    @SerializedName("NAME") var name: String,
    @SerializedName("CODE") var identifier: String,
    @SerializedName("BB") var bb: Float,
    @SerializedName("FORM") var form: String,
    @SerializedName("PRICE_FORMATED") var price: String,
    @SerializedName("PREVIEW_TEXT") var previewText: String? = null,
    @SerializedName("PREVIEW_PICTURE") var preview: String? = null,
    @SerializedName("DETAIL_TEXT") var text: String? = null,
    @SerializedName("MATERIALS") var materials: LinkedList<ProductMaterial>? = null,
    @SerializedName("DETAIL_COMPONENTS") var detailComponents: String? = null,
    @SerializedName("DETAIL_EXP") var detailExp: String? = null,
    @SerializedName("LABELS") var labels: ArrayList<CatalogProductLabels>? = null,
    @SerializedName("DETAIL_RECOMMENDATIONS") var detailRecommendations: String? = null,
    @SerializedName("DETAIL_STORAGE") var detailStorage: String? = null,
    @SerializedName("DETAIL_CONTRAINDICATIONS") var detailContraindications: String? = null,
    @SerializedName("BADGE") var badge: String? = null,
    @SerializedName("IC_NEW") var ic_new: Boolean = false,
    @SerializedName("IC_HIT") var ic_hit: Boolean = false,
    @SerializedName("AVAILABILITY") var available: ArrayList<CatalogProductAvailable>? = arrayListOf(),
    @SerializedName("IC_BADGET") var ic_badget: BadgetData? = null,
    @SerializedName("BADGE_SALE") var badgeSale: String? = null,
    @SerializedName("BADGE_EXP") var badgeExp: String? = null,
    @SerializedName("PRICE_FORMATED_DISCOUNT") var price_discount:String = "",
    @SerializedName("IS_AVAILABLE") var isAvailable:Int = 0,
    @SerializedName("IS_FAVORITE") var isFavorite:Int = 0,
    @SerializedName("REFFERAL_LINK") var link: String? = null,
    @SerializedName("SUPPLEMENT_FACTS") val stuff:String? = null,
    @SerializedName("SIMILAR") var similar: List<String> = listOf(),
    @SerializedName("DETAIL_PICTURES") var detailPictures: List<String>? = listOf(),
    @SerializedName("MADE_IN") var madeIn: String? = "",
    @SerializedName("CERT") var cert: ArrayList<ProductCert>? = null,
    @SerializedName("SECTION") var section: Int? = null,
    @SerializedName("NOT_PRODUCT_THIS_COUNTRY") var notExistInCountry: Boolean = false,
    @SerializedName("SUBSCRIBE") var isSubscribed: Boolean = false
) {
    // Declared in the class body, so it is left out of equals, hashCode and toString, and copy
    // leaves it null.
    var bitmap: Bitmap? = null

    // Copy that leaves detail pictures, origin, certificates and country flag at their defaults
    fun copy(): CatalogProduct {
        // Arguments up to similar are positional; section and isSubscribed must be named because
        // the four skipped parameters come before them. Collections and ic_badget are passed by
        // reference, so the copy shares the same materials, labels, availability, similar and
        // badge objects, and changing one of them changes both products.
        return CatalogProduct(name, identifier, bb, form, price, previewText, preview, text, materials,
            detailComponents, detailExp, labels, detailRecommendations, detailStorage, detailContraindications,
            badge, ic_new, ic_hit, available, ic_badget, badgeSale, badgeExp, price_discount, isAvailable,
            isFavorite, link, stuff, similar ?: listOf(), section = section, isSubscribed = isSubscribed)
    }

    // b: badge text, b2: "new", b3: "hit", b4: custom badge, sale: sale badge, exp: optional expiry badge
    fun badgeUpdate(context: Context, b: TextView, b2: TextView, b3: TextView, b4: TextView, sale: TextView, exp: TextView? = null)
    {
        // Any exception is swallowed here, and the badges after the failing step keep their
        // previous text and visibility.
        try {
            // isNullOrEmpty lets a whitespace-only badge through, so a badge of " " is shown as a
            // blank but visible label.
            if (!badge.isNullOrEmpty()) {
                b.text = badge
                visible(b)
            } else gone(b)

            // ic_badget is a mutable property, so Kotlin cannot smart-cast it after the null
            // check, and each read goes through ?. again.
            if (ic_badget != null){
                if (!ic_badget?.text.isNullOrEmpty()){
                    b4.text = ic_badget?.text?:""
                    // The colour must be a string Color.parseColor accepts, like "#RRGGBB" or
                    // "#AARRGGBB". A null, empty or malformed colour falls back to the fixed green.
                    if (!ic_badget?.color.isNullOrEmpty()) b4.setBackgroundColor(try { Color.parseColor(ic_badget?.color!!) } catch (e: IllegalArgumentException) { Color.parseColor("#91C063") })
                    else b4.setBackgroundColor(Color.parseColor("#91C063"))
                    visible(b4)
                }
                else gone(b4)
            }
            else gone(b4)

            // For example, with ic_new true and ic_hit false, b2 shows the localized "new" text on
            // the colorNew background and b3 is hidden.
            if (ic_new) {
                // The background colour and label come from app resources, which is why
                // badgeUpdate needs a Context.
                b2.setBackgroundColor(context.resources.getColor(R.color.colorNew))
                b2.text = context.getString(R.string.badge_new)
                visible(b2)
            } else gone(b2)

            if (ic_hit) {
                b3.setBackgroundColor(context.resources.getColor(R.color.colorHit))
                b3.text = context.getString(R.string.badge_hit)
                visible(b3)
            } else gone(b3)

            // When the caller passes no exp view, badgeExp is ignored and no view is touched.
            exp?.let {
                if (!badgeExp.isNullOrEmpty()) {
                    it.text = badgeExp
                    visible(it)
                }
                else gone(it)
            }

            // The sale badge is handled last, so any exception in an earlier step stops it from
            // being updated.
            if (!badgeSale.isNullOrEmpty()) {
                sale.text = badgeSale
                visible(sale)
            } else gone(sale)
        } catch (e: Exception) {
        }
    }
}
