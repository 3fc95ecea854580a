/*
 * Shared string keys naming the shop's controllers; each value equals its constant's name.
 */
package com.garrorel.app.components.shop

const val CONTROLLER_CATEGORIES = "CONTROLLER_CATEGORIES"
const val CONTROLLER_CART = "CONTROLLER_CART"
const val CONTROLLER_SEARCH = "CONTROLLER_SEARCH"
const val CONTROLLER_PROFILE = "CONTROLLER_PROFILE"
const val CONTROLLER_FAVORITES = "CONTROLLER_FAVORITES"
