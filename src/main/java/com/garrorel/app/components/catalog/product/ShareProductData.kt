/*
 * Mutable holder pairing a product name with a link string.
 */
package com.garrorel.app.components.catalog.product

data class ShareProductData(var name: String, var link: String) {

}
