/*
 * The two ways of searching for an adviser: by CC or by phone.
 */
package com.garrorel.app.components.reg

enum class AdviserSearchType {
    CC, PHONE
}
