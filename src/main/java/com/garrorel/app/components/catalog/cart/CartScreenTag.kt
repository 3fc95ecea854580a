/*
 * Declares the CART_SCREEN string constant, whose value is its own name.
 */
package com.garrorel.app.components.catalog.cart

const val CART_SCREEN = "CART_SCREEN"
