package com.talrato.placey.ui.gallery

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.ui.gallery.model.GalleryItem
import org.json.JSONObject

/**
 * The places already found for gallery files (by MediaStore id), so NewGalleryActivity geocodes
 * each file once: a row holds the file's id, path, MIME type, date and its place as JSON.
 */
class MediaFileDbHelper(context: Context) : SQLiteOpenHelper(context, "media_files.db", null, 1) {
    private var db: SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE media_file (id INTEGER PRIMARY KEY, path TEXT, mime_type TEXT, date_taken INTEGER, location TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun open() {
        db = writableDatabase
    }

    override fun close() {
        db = null
        super.close()
    }

    fun insert(id: Long, path: String, mimeType: String, dateTaken: Long, location: String) {
        val values = ContentValues().apply {
            put("id", id)
            put("path", path)
            put("mime_type", mimeType)
            put("date_taken", dateTaken)
            put("location", location)
        }
        db?.insertWithOnConflict("media_file", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The stored file with its place, or null when the file has none yet. */
    fun findById(id: Long): GalleryItem? {
        db?.query("media_file", null, "id = ?", arrayOf(id.toString()), null, null, null)?.use {
            if (it.moveToFirst()) return read(it)
        }
        return null
    }

    /** Every stored file with its place, by id. */
    fun loadGeoMediaFiles(): HashMap<Long, GalleryItem> {
        val files = HashMap<Long, GalleryItem>()
        db?.query("media_file", null, null, null, null, null, null)?.use {
            while (it.moveToNext()) read(it).let { item -> files[item.id] = item }
        }
        return files
    }

    private fun read(cursor: android.database.Cursor): GalleryItem {
        val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
        val path = cursor.getString(cursor.getColumnIndexOrThrow("path"))
        val mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"))
        val dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow("date_taken"))
        val item: GalleryItem = if (mimeType.startsWith("image")) GalleryItem.GalleryImage(id, path, mimeType, dateTaken, 0)
        else GalleryItem.GalleryVideo(id, path, mimeType, dateTaken)
        item.location = GeoInfo.parse(JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("location"))))
        return item
    }
}
