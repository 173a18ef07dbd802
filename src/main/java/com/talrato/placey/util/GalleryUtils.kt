/*
 * Turns gallery and document-picker URIs into file paths and classifies a video's shape by its
 * first frame. getAbsolutePath chooses a route by the URI's document authority or scheme and hands
 * most cases to getDataColumn. getDataColumn copies video content from any URI that has an
 * authority into the app's cache directory and returns the copy's path; only URIs without an
 * authority get the _data column read. The orientation constants match those in VideoUtils and are
 * what getOrientation returns.
 */
package com.talrato.placey.util

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.Date

object GalleryUtils {
    const val ORIENTATION_SQUARE = 0
    const val ORIENTATION_LANDSCAPE = 1

    const val ORIENTATION_PORTRAIT = 2

    /**
     * Classifies by the frame the retriever returns with no time given: wider is landscape, equal
     * sides square, otherwise portrait. Portrait is also the result when no frame comes back or
     * anything throws.
     */
    @JvmStatic
    fun getOrientation(path: String): Int {
        return try {
            var orientation = ORIENTATION_PORTRAIT
            MediaMetadataRetriever().run {
                setDataSource(path)
                frameAtTime?.let {
                    orientation = when {
                        it.width > it.height -> ORIENTATION_LANDSCAPE
                        // Reached only when the width is not greater, so this matches equal sides.
                        it.width >= it.height -> ORIENTATION_SQUARE
                        else -> ORIENTATION_PORTRAIT
                    }
                }
            }
            orientation
        } catch (e: Exception) {
            e.printStackTrace()
            ORIENTATION_PORTRAIT
        }
    }

    fun getAbsolutePath(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // For a docId like "primary:DCIM/a.mp4", split gives "primary" and "DCIM/a.mp4",
                // and the primary volume maps to the external storage root plus that relative
                // path; other volumes go to getDataColumn.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                return if ("primary".equals(type, ignoreCase = true)) {
                    Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                } else {
                    getDataColumn(context, uri)
                }
            } else if (isDownloadsDocument(uri)) {
                try {
                    // A numeric id is appended to the public downloads URI; an id that isn't a
                    // number makes toLong throw, and the original URI is used instead.
                    val id = DocumentsContract.getDocumentId(uri)
                    var contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id.toLong()
                    )
                    return getDataColumn(context, contentUri)
                } catch (e: Exception) {
                    return getDataColumn(context, uri)
                }
            } else if (isMediaDocument(uri)) {
                // A docId such as "video:123" picks the MediaStore collection and reads its item 123.
                // Types other than image, video and audio give null.
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                val contentUri: Uri = when (type) {
                    "image" -> {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                    "video" -> {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                    "audio" -> {
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    else -> {
                        return null
                    }
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                // The id is both appended to the collection URI and passed as the _id selection;
                // since that URI has an authority, getDataColumn uses them only to look up the
                // display name.
                return getDataColumn(context, ContentUris.withAppendedId(contentUri, split[1].toLong()), selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            return getDataColumn(context, uri)
        }
        // file URIs, and document URIs of other providers, give their path component as it stands.
        return uri.path
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    // With an authority, only videos are handled: they are copied into the cache directory and the copy's path is returned.
    private fun getDataColumn(
            context: Context,
            uri: Uri,
            selection: String? = null,
            selectionArgs: Array<String>? = null
    ): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)
        // Any URI with an authority takes this branch, so the _data lookup below runs only for
        // URIs without one.
        if (uri.authority != null) {
            val file = try {
                val mime = context.contentResolver.getType(uri)
                // A non-video type, or no type, returns null here; the finally still runs, with no
                // cursor open yet.
                if (!(mime ?: "").startsWith("video")) return null
                cursor = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                    Log.i("FileDirectory", "File name: $name")
                    // File(name).name drops any directory part of the display name, so the copy
                    // lands directly in cacheDir, replacing an earlier copy of the same name.
                    File(context.cacheDir, File(name).name)
                } else null
            } finally {
                cursor?.close()
            } ?: run {
                // Used when no row came back: the name is built from the MIME type and the current
                // time, such as VID_<millis>.mp4 for video/mp4.
                val fileType = context.contentResolver.getType(uri)
                val prefix = (fileType ?: "").let {
                    if (it.startsWith("image")) "IMG" else if (it.startsWith("video")) "VID" else "FILE"
                }
                val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType)
                File(context.cacheDir, "${prefix}_${Date().time}.$ext")
            }
            try {
                Log.d("GalleryUtils", "openInputStream uri:$uri")
                // The whole stream is copied into the chosen file, and use closes both streams.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(file).use {
                        input.copyTo(it)
                    }
                }
            } catch (e: Exception) {
                Log.d("GalleryUtils", e.toString())
            }
            return file.path
        }

        // Reads the first row's _data value; no rows or a null cursor give null.
        context.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        }
        return null
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
}
