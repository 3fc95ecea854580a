/*
 * Immutable record of one stored phrase: key, Russian text, English text.
 */
package com.garrorel.app.components.translater.data

data class Phrase(
        val key : String,

        val textRus: String,

        val textEng: String
)
