/*
 * Names the two top tabs of lead info: client and interactions.
 */
package com.garrorel.app.models.enums

enum class LeadInfoTopTab {
    CLIENT, INTERACTIONS
}
