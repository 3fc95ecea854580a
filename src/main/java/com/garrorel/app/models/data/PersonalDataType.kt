/*
 * Enumerates three fixed kinds of personal data: PERSONAL, PRIVACY and OTHER.
 */
package com.garrorel.app.models.data

enum class PersonalDataType {
    PERSONAL,
    PRIVACY,
    OTHER
}
