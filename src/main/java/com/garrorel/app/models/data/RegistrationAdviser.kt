/*
 * Holds adviser details; avatarBitmap sits outside equals, hashCode and copy.
 */
package com.garrorel.app.models.data

import android.graphics.Bitmap

data class RegistrationAdviser(val cc: String, val avatar: String, val nameLastLetter: String, val nameFirst: String, var phone: String) {
    var avatarBitmap: Bitmap? = null
}
