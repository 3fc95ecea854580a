/*
 * Names the three profile tabs: member, contacts and purchases.
 */
package com.garrorel.app.models.enums

enum class ProfileTabType {
    MEMBER, CONTACTS, PURCHASES
}
