/*
 * Two gender codes whose title is read from string resources on every access.
 */
package com.garrorel.app.models.enums

import com.garrorel.app.CoralApp
import com.garrorel.app.R

enum class Gender {
    M,
    F;

    /**
     * The when covers M and F exhaustively, so a new constant needs a branch here.
     */
    val title: String get() {
        return when (this) {
            M -> CoralApp.instance.getString(R.string.gender_male)
            F -> CoralApp.instance.getString(R.string.gender_female)
        }
    }
}
