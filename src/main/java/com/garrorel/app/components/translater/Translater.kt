/*
 * Holds the table and column names that DataBaseHelper uses to build and query the phrase table;
 * onCreate has an empty body.
 */
package com.garrorel.app.components.translater

import android.provider.BaseColumns

object Translater {

    fun onCreate() {
    }

    /**
     * Implementing BaseColumns adds the inherited _ID and _COUNT names to these constants.
     */
    object DBEntry : BaseColumns {
        const val TABLE_NAME = "translater"
        const val COLUMN_KEY = "key"
        const val COLUMN_TEXT_RU = "text_ru"
        const val COLUMN_TEXT_EN = "text_en"
        const val COLUMN_COMMENT = "comment"
    }
}
