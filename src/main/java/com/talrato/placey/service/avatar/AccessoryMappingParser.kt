/*
 * Loads the accessory mapping JSON into the avatar database as a stream. beforeParse empties the
 * accessories and accessory_category tables. parseEntries walks the top object with JsonReader and
 * inserts one row per category name and one per accessory object.
 */
package com.talrato.placey.service.avatar

import android.util.JsonReader
import net.sqlcipher.database.SQLiteDatabase

/**
 * Reads the accessory mapping (the avatar bucket's acc/inf.json) into the accessories and
 * accessory_category tables, replacing what they held:
 * {"category_list": ["hair", ...], "accessory_list": [{"id", "category", "state", "price"}, ...]}.
 */
open class AccessoryMappingParser(manager: AvatarManager) : AvatarManager.DataParser(manager) {

    /**
     * Emptying both tables first means an accessory or category dropped from the mapping does not
     * stay in the database.
     */
    override fun beforeParse(database: SQLiteDatabase) {
        database.execSQL("DELETE FROM accessories")
        database.execSQL("DELETE FROM accessory_category")
    }

    override fun parseEntries(reader: JsonReader, database: SQLiteDatabase) {
        reader.beginObject()
        while (reader.hasNext()) {
            // Top-level keys may come in any order; an unknown key has its whole value skipped so
            // the reader stays aligned for the next name.
            when (reader.nextName()) {
                "category_list" -> {
                    reader.beginArray()
                    while (reader.hasNext())
                        // category is the primary key, so a category listed twice ends up as a
                        // single row.
                        database.execSQL("INSERT OR REPLACE INTO accessory_category(category) VALUES(?)", arrayOf<Any>(reader.nextString()))
                    reader.endArray()
                }
                "accessory_list" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // These values stay for a field the entry leaves out: id and category
                        // empty, state 1, price 0.
                        var id = ""
                        var category = ""
                        var state = 1
                        var price = 0
                        reader.beginObject()
                        while (reader.hasNext()) {
                            // Fields are matched by name, so their order inside an entry does not
                            // matter; unknown fields are skipped.
                            when (reader.nextName()) {
                                "id" -> id = reader.nextString()
                                "category" -> category = reader.nextString()
                                "state" -> state = reader.nextInt()
                                "price" -> price = reader.nextInt()
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        // The row is written only after the entry's object is closed, once every
                        // field is known. id is the primary key, so a repeated id keeps the later
                        // entry: prices 10 then 20 for "x" leave 20.
                        database.execSQL("INSERT OR REPLACE INTO accessories(id, category, state, price) VALUES(?,?,?,?)", arrayOf<Any>(id, category, state, price))
                    }
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }
}
