/*
 * Screen tag strings for the catalog screens. Each value is spelled the same as its constant name.
 */
package com.garrorel.app.components.catalog

const val CATALOG_CATEGORIES_SCREEN = "CATALOG_CATEGORIES_SCREEN"
const val CATALOG_PRODUCTS_SCREEN = "CATALOG_PRODUCTS_SCREEN"
const val CATALOG_SEARCH_SCREEN = "CATALOG_SEARCH_SCREEN"
const val CATALOG_FAVORITES_SCREEN = "CATALOG_FAVORITES_SCREEN"
const val CATALOG_CART_SCREEN = "CATALOG_CART_SCREEN"
const val CATALOG_PRODUCT_SCREEN = "CATALOG_PRODUCT_SCREEN"
