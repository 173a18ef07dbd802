package com.talrato.placey.widget.videotrimmer

import com.talrato.app.util.StringUtils
import com.talrato.placey.base.FileSystem
import java.io.File

/**
 * A video being trimmed or given a cover: its path, its length in
 * frames, and the files its thumbnails go to, one per thumbnail, in the cache folder, named by
 * the prefix (or a hash of the path) and the thumbnail's index.
 */
class VideoMetadata(val path: String, val frames: Int, thumbnails: Int, prefix: String?) {
    val thumbnailFiles: List<String> = (0 until thumbnails).map { i ->
        File(FileSystem.getCacheDir(), "${prefix ?: StringUtils.toMD5(path)}_$i.jpg").path
    }
}
