/*
 * Gson model of a certificate entry holding a nullable name and link.
 */
package com.garrorel.app.components.catalog.product

import com.google.gson.annotations.SerializedName

data class ProductCert(
    @SerializedName("name")
    var name: String?,

    @SerializedName("link")
    var link: String?
){
    /**
     * Builds a new instance from the current name and link.
     */
    fun copy(): ProductCert {
        return ProductCert(name, link)
    }
}
