package com.talrato.placey.service.avatar

import android.content.Context
import com.talrato.placey.AppNativeLib
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

/**
 * The encrypted avatar database (its password comes from the native library): the accessories and
 * their categories from the accessory mapping, the animation mapping, and when each downloaded
 * accessory/animation zip was last modified.
 */
class AvatarDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "avatar.db", null, 1) {

    init {
        SQLiteDatabase.loadLibs(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE accessories(id TEXT PRIMARY KEY, category TEXT, state INTEGER, price INTEGER)")
        db.execSQL("CREATE TABLE accessory_category(category TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE anim_mappings(anim_id TEXT, a_type TEXT, p_type TEXT)")
        db.execSQL("CREATE TABLE dl_accessories(id TEXT PRIMARY KEY, last_modified INTEGER)")
        db.execSQL("CREATE TABLE dl_animations(id TEXT PRIMARY KEY, last_modified INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun readable(): SQLiteDatabase = getReadableDatabase(AppNativeLib.getAppDatabasePassword())

    fun writable(): SQLiteDatabase = getWritableDatabase(AppNativeLib.getAppDatabasePassword())

    /** Empties every table. */
    fun reset() {
        val db = writable()
        for (table in listOf("accessories", "accessory_category", "anim_mappings", "dl_accessories", "dl_animations"))
            db.execSQL("DELETE FROM $table")
    }
}
