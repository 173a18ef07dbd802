package com.talrato.placey.service.avatar

import android.content.Context
import android.database.Cursor
import android.widget.ImageView
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem

/**
 * One avatar accessory (an outfit item), a row of the avatar database's accessories table: its id,
 * category, state (1: on sale; 3: listed only to the users who own it) and price in points.
 */
data class Accessory(val id: String, val category: String = "", val state: Int = 1, val price: Int = 0) {

    /** Whether its files are on the device (bundled, or downloaded and unpacked). */
    fun isDownloaded(context: Context): Boolean = AvatarManager.getInstance(context).isAccessoryDownloaded(id)

    /** Loads its sticker icon into the view. */
    fun loadInto(view: ImageView) {
        val url = AvatarManager.getInstance(view.context).getStickerUrl(id)
        val request = ImageLoader.with(view.context)
        request.from(url)
        request.to(FileSystem.getThumbnailFromUrl(url).path)
        request.placeholder(R.drawable.loading)
        request.into(view)
    }

    companion object {
        @JvmStatic
        fun fromCursor(cursor: Cursor): Accessory = Accessory(
                cursor.getString(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("category")),
                cursor.getInt(cursor.getColumnIndexOrThrow("state")),
                cursor.getInt(cursor.getColumnIndexOrThrow("price")))
    }
}
