/*
 * Four lead states: NEW, IN_WORK, PAUSED and ARCHIVED.
 */
package com.garrorel.app.models.enums

enum class LeadStatus {
    NEW, IN_WORK, PAUSED, ARCHIVED
}
