/*
 * Keeps phrases in one SQLite table and reads them back as Phrase objects. SQLiteOpenHelper opens
 * the database file lazily: the first readableDatabase or writableDatabase access runs onCreate,
 * or onUpgrade/onDowngrade when DATABASE_VERSION differs from the stored version. Both version
 * paths drop and recreate the table, so stored rows survive only while the version stays the same.
 * getPhraseByKey returns the first row whose key matches exactly, and getAllPhrases returns every
 * row. Each read closes its cursor in a finally block.
 */
package com.garrorel.app.components.translater.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.garrorel.app.components.translater.Translater

class DataBaseHelper(
        context: Context
        ) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){

    /**
     * The key column has no UNIQUE constraint, so several rows may share a key; only _id
     * identifies a row.
     */
    private val SQL_CREATE_ENTRIES = "CREATE TABLE " + Translater.DBEntry.TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY," +
            Translater.DBEntry.COLUMN_KEY + " TEXT," +
            Translater.DBEntry.COLUMN_TEXT_RU + " TEXT," +
            Translater.DBEntry.COLUMN_TEXT_EN + " TEXT," +
            Translater.DBEntry.COLUMN_COMMENT + " TEXT)"

    private val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + Translater.DBEntry.TABLE_NAME

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    /**
     * Drops the table and creates it empty, discarding every stored phrase.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    /**
     * A downgrade takes the same path, so a version change in either direction leaves an empty
     * table.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Matches the key by exact equality through a bound "?" argument, so the key string is never
     * spliced into the SQL.
     */
    fun getPhraseByKey(key: String) : Phrase? {

        val db: SQLiteDatabase = this.readableDatabase

        val projection = arrayOf(Translater.DBEntry.COLUMN_KEY, Translater.DBEntry.COLUMN_TEXT_RU, Translater.DBEntry.COLUMN_TEXT_EN)

        val selection = "${Translater.DBEntry.COLUMN_KEY}=?"
        val selectionArgs = arrayOf(key)

        val cursor = db.query(
                Translater.DBEntry.TABLE_NAME,  // таблица
                projection,                     // массив выводимых колонок
                selection,                      // выражение для условия WHERE
                selectionArgs,                  // параметры запроса
                null,   // don't group the rows
                null,   // не фильтровать по "строке заголовка"
                null,   // порядок сортировки
                null          // без ограничения количества строк
        )

        // With no matching row there is no phrase; with several matches, only the first row is used.
        val phrase = try {
            if (!cursor.moveToFirst()) return null
            // Each column looked up here is listed in the projection, so getColumnIndex finds it.
            val keyDb = cursor.getString(cursor.getColumnIndex(Translater.DBEntry.COLUMN_KEY))
            val textRu = cursor.getString(cursor.getColumnIndex(Translater.DBEntry.COLUMN_TEXT_RU))
            val textEn = cursor.getString(cursor.getColumnIndex(Translater.DBEntry.COLUMN_TEXT_EN))

            Phrase(keyDb, textRu, textEn)
        } finally {
            // Runs even on the early return of null at the first row check, so the cursor is
            // always closed.
            cursor.close()
        }

        return phrase
    }

    /**
     * Returns rows in the order SQLite yields them; with no ORDER BY, that order is not specified.
     */
    fun getAllPhrases(): List<Phrase>{

        val phrasesList = mutableListOf<Phrase>()
        var phrase: Phrase
        var cursor: Cursor

        // Opening the database here can run onCreate or the version handlers first, just as in
        // getPhraseByKey.
        val db: SQLiteDatabase = this.writableDatabase

        var selectAllPhrases = "SELECT  * FROM ${Translater.DBEntry.TABLE_NAME}"

        cursor = db.rawQuery(selectAllPhrases, null)

        try {
            // The cursor starts before the first row, so the first moveToNext reads row one; an
            // empty table gives an empty list.
            while (cursor.moveToNext()){

                val key = cursor.getString(cursor.getColumnIndex(Translater.DBEntry.COLUMN_KEY))
                val textRu = cursor.getString(cursor.getColumnIndex(Translater.DBEntry.COLUMN_TEXT_RU))
                val textEn= cursor.getString(cursor.getColumnIndex(Translater.DBEntry.COLUMN_TEXT_EN))

                phrase = Phrase(key, textRu, textEn)
                phrasesList.add(phrase)
            }
        } finally {
            cursor.close()
        }

        return phrasesList
    }

    companion object {
        // Если вносятся изменения в схему базы данных, увеличьте версию базы данных
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "Translater.db"
    }
}
