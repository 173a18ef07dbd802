package com.talrato.placey.service.avatar

import android.util.JsonReader
import net.sqlcipher.database.SQLiteDatabase

/**
 * Reads the animation mapping (the avatar bucket's anim/mapping.json) into the anim_mappings table,
 * replacing what it held: [{"anim_id", "a_type", "p_type"}, ...], types kept in lower case (the
 * queries look them up that way; an animation for any type has a_type "no_type").
 */
class AnimationMappingJsonReader(manager: AvatarManager) : AvatarManager.DataParser(manager) {

    override fun beforeParse(database: SQLiteDatabase) {
        database.execSQL("DELETE FROM anim_mappings")
    }

    override fun parseEntries(reader: JsonReader, database: SQLiteDatabase) {
        reader.beginArray()
        while (reader.hasNext()) {
            var id = ""
            var aType = ""
            var pType = ""
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "anim_id" -> id = reader.nextString()
                    "a_type" -> aType = reader.nextString()
                    "p_type" -> pType = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            database.execSQL("INSERT INTO anim_mappings(anim_id, a_type, p_type) VALUES(?,?,?)",
                    arrayOf<Any>(id, aType.lowercase(), pType.lowercase()))
        }
        reader.endArray()
    }
}
