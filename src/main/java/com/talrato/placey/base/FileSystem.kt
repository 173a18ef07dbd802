/*
 * Maps each kind of app data (backgrounds, tasks, resources, thumbnails, covers, avatars, video
 * cache, geo info, temp files) to a folder or file under one of two roots, the application files
 * folder and the cache folder. Both roots are resolved lazily from the Context given to
 * initialize, preferring external storage when it is mounted, and are cached until initialize runs
 * again. Most file names are the MD5 of a logical name, so the same name always maps to the same
 * path. Returned files are only paths, but folder getters create their folders on the way. It also
 * copies videos into the public DCIM album and asks the media scanner to index them.
 */
package com.talrato.placey.base

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.talrato.app.base.ConsoleLog
import com.talrato.app.util.StringUtils
import com.google.common.base.Preconditions
import com.google.common.base.Predicate
import com.google.common.io.Files
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper of managing the file system.
 */
object FileSystem {
    const val DEBUG = false
    private const val TAG = "FileSystem"

    /**
     * Cached roots; null means not yet resolved, and initialize resets them to null so the next
     * access resolves them again.
     */
    private var applicationDir: File? = null
    private var cacheDir: File? = null

    const val FOLDER_BACKGROUND: String = "background"
    const val FOLDER_TASK: String = "task"
    const val FOLDER_RESOURCES: String = "resources"
    const val FOLDER_THUMBNAIL: String = "thumbnail"
    const val FOLDER_FACE: String = "face"
    const val FOLDER_COVER: String = "cover"
    const val FOLDER_AVATAR = "avatar"
    const val FOLDER_TEMP = "tmp"
    const val FOLDER_GEOINFO = "geoinfo"

    /**
     * Every folder getter below calls createDir on each access, so the folder is created if
     * missing; a failed mkdirs is only logged and the File is returned anyway.
     */
    @JvmStatic
    val backgroundDir: File
        get() = getApplicationDir(FOLDER_BACKGROUND)

    @JvmStatic
    val taskDir: File
        get() = getApplicationDir(FOLDER_TASK)

    @JvmStatic
    val resourcesDir: File
        get() = getApplicationDir(FOLDER_RESOURCES)

    @JvmStatic
    val thumbnailDir: File
        get() = getCacheDir(FOLDER_THUMBNAIL)

    @JvmStatic
    val coverDir: File
        get() = getCacheDir(FOLDER_COVER)

    @JvmStatic
    val faceDir: File
        get() = getCacheDir(FOLDER_FACE)

    @JvmStatic
    val avatarDir: File
        get() = getCacheDir(FOLDER_AVATAR)

    @JvmStatic
    val tempDir: File
        get() = getCacheDir(FOLDER_TEMP)

    @JvmStatic
    val geoinfoDir: File
        get() = getCacheDir(FOLDER_GEOINFO)

    // for caching
    @JvmStatic
    val videoCacheDir: File
        get() = createDir(getCacheDir(), "video-cache")

    /**
     * Kept for the life of the process; before initialize it is null, so the root lookups fall
     * through to their fallbacks.
     */
    private var context: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        FileSystem.context = context
        applicationDir = null  // the folders are the given context's, not those resolved before it
        cacheDir = null
    }

    @JvmStatic
    fun getAvailableSpace(context: Context): Long {
        val file: File = when {
            externalStorageAvailable() -> context.getExternalFilesDir(null)!!
            else -> context.filesDir
        }
        val fs = StatFs(file.path)
        // toLong before the multiply keeps blocks times block size from overflowing Int, and the
        // two divisions give whole MiB, rounded down: 1000 blocks of 4096 bytes are 4,096,000
        // bytes, so 4000 KiB, so 3 MiB.
        val size = (fs.availableBlocks.toLong() * fs.blockSize) / 1024 / 1024

        ConsoleLog.v(TAG, "getAvailableSpace : $file:$size, blocks: ${fs.availableBlocks}, ${fs.blockSize}")
        return size
    }

    @JvmStatic
    fun externalStorageAvailable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    @JvmStatic
    fun getApplicationDir(): File {
        // Lookup order is the external files folder when media is mounted, then internal filesDir,
        // then a folder named files beside the parent of the temp-file folder; if all three yield
        // nothing it throws.
        if (applicationDir == null) {
            if (externalStorageAvailable())
                applicationDir = context?.getExternalFilesDir(null)

            if (applicationDir == null)
                applicationDir = context?.filesDir

            if (applicationDir == null) {
                try {
                    // The temp file is only made to learn where the platform puts temp files.
                    val dummy = File.createTempFile("dummy", null)
                    applicationDir = File(dummy.parentFile.parent, "files").also { it.mkdir() }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }

            if (applicationDir == null)
                throw IllegalStateException("No available application directory is found.")
        }

        return checkNotNull(applicationDir) { "null cannot be cast to non-null type java.io.File" }
    }

    @JvmStatic
    fun getCacheDir(): File {
        if (cacheDir == null) {
            // External cache when mounted, otherwise the internal cache; if both are null the
            // application folder is used as the cache root.
            cacheDir = if (externalStorageAvailable()) context?.externalCacheDir else context?.cacheDir
        }

        if (cacheDir == null)
            cacheDir = getApplicationDir()

        return checkNotNull(cacheDir) { "null cannot be cast to non-null type java.io.File" }
    }

    @JvmStatic
    fun getApplicationDir(name: String): File {
        return createDir(getApplicationDir(), name)
    }

    @JvmStatic
    fun getCacheDir(name: String): File {
        return createDir(getCacheDir(), name)
    }

    @JvmStatic
    fun getCacheFile(context: Context, name: String): File {
        return File(getCacheDir(), name)
    }

    @JvmStatic
    fun create(path: String): File {
        val file = File(path)
        val dir = file.parentFile
        if (!dir.exists())
            dir.mkdirs()
        return file
    }

    /**
     * Returns null for a missing path and for a directory, so a non-null result is always an
     * existing regular file.
     */
    @JvmStatic
    operator fun get(path: String): File? {
        val file = File(path)
        return if (file.exists() && !file.isDirectory) file else null
    }

    @JvmStatic
    fun exists(file: File?): Boolean {
        return when {
            file == null || !file.exists() -> false

            // Side effect: a zero-length file is removed and reported as absent, so a half-written
            // download counts as missing and is fetched again.
            file.length() == 0L -> {
                // delete file with zero size
                file.delete()
                false
            }

            else -> true
        }
    }

    @JvmStatic
    fun exists(path: String): Boolean {
        return exists(File(path))
    }

    /**
     * True for no paths at all; stops at the first missing path, and each check may delete an
     * empty file as above.
     */
    @JvmStatic
    fun exists(vararg paths: String): Boolean {
        for (path in paths)
            if (!exists(path)) {
                return false
            }
        return true
    }

    @JvmStatic
    fun delete(vararg files: File) {
        for (file in files)
            delete(file, null)
    }

    /**
     * The filter is applied only to the direct children of a directory; each picked child is then
     * deleted with no filter, so nested folders are emptied of files but no directory itself is
     * deleted. A plain file is deleted whatever the filter.
     */
    @JvmStatic
    fun delete(file: File?, filter: Predicate<File>?) {
        when {
            file == null || !file.exists() -> return

            file.isDirectory -> {
                // listFiles returns null when the folder cannot be read, and then nothing is
                // deleted.
                val files = file.listFiles() ?: return

                val subFiles: MutableList<File> = ArrayList()
                var i = 0
                val j = files.size
                while (i < j) {
                    val child = files[i]
                    if (filter == null || filter.apply(child))
                        subFiles.add(child)
                    i++
                }

                for (subFile in subFiles)
                    delete(subFile)
            }

            else -> file.delete()
        }
    }

    @JvmStatic
    fun delete(filePath: String) {
        delete(File(filePath))
    }

    /**
     * Same as createDir: makes the folder and its parents if missing, logs a failure and still
     * returns the File.
     */
    @JvmStatic
    fun createFolder(root: File, name: String): File {
        val dir = File(root, name)
        if (!dir.exists()) {
            val succeed = dir.mkdirs()

            if (!succeed)
                ConsoleLog.wtf(TAG, "Failed creating directory : $dir")
        }

        return dir
    }

    /**
     * Always internal storage from the given context, not the cached roots, so the result does not
     * depend on external media state or on initialize.
     */
    @JvmStatic
    fun getPrivateFile(context: Context, name: String): File {
        return File(context.filesDir, name)
    }

    @JvmStatic
    fun getPrivateCacheFile(context: Context, name: String): File {
        return File(context.cacheDir, name)
    }

    /**
     * Face files are keyed by the MD5 of the name inside the resources folder.
     */
    @JvmStatic
    fun getFaceFile(fileName: String): File {
        return getResourcesFile(StringUtils.toMD5(fileName))
    }

    @JvmStatic
    fun getTempFile(fileName: String): File = createTempFile(fileName, "")

    @JvmStatic
    fun getTempFile(fileName: String, ext: String): File = createTempFile(fileName, ext)

    @JvmStatic
    @JvmOverloads
    fun createTempFile(ext: String = ""): File = createTempFile("", ext)

    /**
     * An empty name becomes a random one and a non-empty extension is appended with a dot: ("",
     * "mp4") gives a random name plus .mp4, and ("clip", "") gives clip. Only a path is built,
     * inside tempDir, and no file is created.
     */
    @JvmStatic
    fun createTempFile(name: String, ext: String): File {
        var fileName = name
        if (TextUtils.isEmpty(fileName))
            fileName = StringUtils.random()
        if (!TextUtils.isEmpty(ext))
            fileName = "$fileName.$ext"
        return createFile(tempDir, fileName)
    }

    @JvmStatic
    fun getTaskDir(name: String): File {
        return createDir(taskDir, name)
    }

    @JvmStatic
    fun createDir(base: File, name: String): File {
        val dir = File(base, name)
        if (!dir.exists()) {
            val succeed = dir.mkdirs()
            if (!succeed)
                ConsoleLog.wtf(TAG, "Failed creating directory: $dir")
        }
        return dir
    }

    @JvmStatic
    fun createFile(dir: File, name: String): File {
        // Throws IllegalArgumentException for an empty name, which the temp and background helpers
        // avoid by substituting a random name.
        Preconditions.checkArgument(!TextUtils.isEmpty(name), "Cannot deflate a file with empty name.")
        return File(dir, name)
    }

    @JvmStatic
    @JvmOverloads
    fun getBackgroundFile(fileName: String, ext: String = ""): File {
        // ("bg", "png") gives bg.png; an empty extension leaves the name unchanged.
        val name = if (TextUtils.isEmpty(ext)) fileName else fileName + '.' + ext
        return createFile(backgroundDir, name)
    }

    @JvmStatic
    fun createBackgroundFile(ext: String): File {
        return getBackgroundFile(StringUtils.random(), ext)
    }

    @JvmStatic
    fun getThumbnail(fileName: String): File {
        ConsoleLog.d(TAG, "getThumbnail fileName:$fileName")
        return createFile(thumbnailDir, StringUtils.toMD5(fileName))
    }

    @JvmStatic
    fun getThumbnailFromUrl(url: String): File {
        return getThumbnail(getFileNameFromUrl(url))
    }

    @JvmStatic
    fun getThumbnail(fileName: String, extension: String): File {
        // Guava strips both the path and the extension before the new one is added, so
        // ("dir/photo.png", "webp") is hashed as photo.webp.
        return getThumbnail(Files.getNameWithoutExtension(fileName) + "." + extension)
    }

    @JvmStatic
    fun getAvatarWebp(userId: String, pstId: String): File {
        // ("u1", "") hashes u1.webp and ("u1", "p2") hashes u1-p2.webp; the one-argument overload
        // with "u1" hashes u1.webp too, so both reach the same avatar file.
        val file: String = if (TextUtils.isEmpty(pstId))
            userId + ".webp"
        else
            userId + "-" + pstId + ".webp"
        return createFile(avatarDir, StringUtils.toMD5(file))
    }

    @JvmStatic
    fun getAvatarWebp(fileNameWithoutExtension: String): File {
        return createFile(avatarDir, StringUtils.toMD5(fileNameWithoutExtension + ".webp"))
    }

    @JvmStatic
    fun getResourcesFile(fileName: String): File {
        return File(resourcesDir, fileName)
    }

    @JvmStatic
    fun getVideo(fileName: String): File {
        return createFile(videoCacheDir, StringUtils.toMD5(fileName))
    }

    @JvmStatic
    fun getCover(fileName: String): File {
        return createFile(coverDir, StringUtils.toMD5(fileName))
    }

    @JvmStatic
    fun getFileNameFromUrl(url: String): String {
        ConsoleLog.d(TAG, "getFileNameFromUrl url:$url")
        val index = url.lastIndexOf("/") + 1
        return if (index < 0 || index >= url.length) url else url.substring(index)
    }

    @JvmStatic
    fun getVideoSnapshotById(id: String): File {
        // The four video image helpers share the thumbnail folder and differ only by suffix (none,
        // _n, _c, _m), so each id gives four distinct hashed names.
        return getThumbnail("$id.jpg")
    }

    @JvmStatic
    fun getVideoThumbnailById(id: String): File {
        return getThumbnail("${id}_n.jpg")
    }

    @JvmStatic
    fun getVideoCoverById(id: String): File {
        return getThumbnail("${id}_c.jpg")
    }

    @JvmStatic
    fun getVideoSmallCoverById(id: String): File {
        return getThumbnail("${id}_m.jpg")
    }

    @JvmStatic
    fun getVideoCacheFile(id: String): File {
        return File(videoCacheDir, StringUtils.toMD5(id))
    }

    @JvmStatic
    fun getVideoUrlCacheFile(url: String): File {
        // An empty URL is replaced by empty.mp4, so all empty URLs share one cache file; otherwise
        // only the last path segment is hashed, so URLs that end the same share a file too.
        return File(videoCacheDir, StringUtils.toMD5(getFileNameFromUrl(url.ifEmpty { "empty.mp4" })))
    }

    @JvmStatic
    fun getGeoInfo(placeName: String): File {
        return File(geoinfoDir, StringUtils.toMD5(placeName))
    }

    /**
     * Copy video file to the public DCIM album, and refresh the gallery to show the video in it.
     */
    @JvmStatic
    fun copyVideoToAlbum(context: Context, source: String) {
        copyVideoToAlbum(context, File(source), null)
    }

    /**
     * Copy video file to the public DCIM album, and refresh the gallery to show the video in it.
     */
    @JvmStatic
    fun copyVideoToAlbum(context: Context, source: File, callback: ((Boolean) -> Unit)?) {
        // The callback always runs exactly once, with false when the source is missing or an
        // IOException is thrown.
        var success = false
        if (source.exists()) {
            try {
                val appDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Lorvilio")
                if (!appDir.exists())
                    appDir.mkdirs()

                var index = 0
                val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                var target: File

                // The name is the current time to the second; while a file of that name exists a
                // counter suffix is added, so a second copy within the same second becomes
                // name_1.mp4, then name_2.mp4.
                do {
                    var name = format.format(Date())
                    if (index > 0)
                        name += "_$index"
                    target = File(appDir, "$name.mp4")
                    index++
                } while (target.exists())

                Files.copy(source, target)
                // The scan only starts here and runs asynchronously, so the callback can fire
                // before the video appears in the gallery.
                FileSystem.FileRefresher.refresh(context, target, "video/mp4")

                ConsoleLog.v(TAG, "exported video is copied : $target")
                success = true
            } catch (ex: IOException) {
                ConsoleLog.captureException(ex)
                ex.printStackTrace()
            }
        } else {
            ConsoleLog.w(TAG, "Abort to copy video because source file doesn't exist: $source")
        }

        callback?.invoke(success)
    }

    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        return FileProvider.getUriForFile(context, "com.talrato.placey.fileprovider", file)
    }

    /**
     * Connects to the media scanner on construction, scans its one path once connected and
     * disconnects when the scan completes; the private constructor makes refresh the only entry
     * point and nothing else needs to be kept.
     */
    class FileRefresher private constructor(context: Context, private val mPath: String, private val mMimeType: String) : MediaScannerConnection.MediaScannerConnectionClient {

        private val mConnection: MediaScannerConnection

        init {
            ConsoleLog.v(TAG, "FileRefresher { path: $mPath, mime_type: $mMimeType }")
            mConnection = MediaScannerConnection(context, this)
            mConnection.connect()
        }

        override fun onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType)
        }

        override fun onScanCompleted(path: String?, uri: Uri?) {
            ConsoleLog.v(TAG, "onScanCompleted { path: $path, uri: $uri }")
            mConnection.disconnect()
        }

        companion object {
            val TAG = FileRefresher::class.java.simpleName

            fun refresh(context: Context, file: File, mimeType: String) {
                refresh(context, file.path, mimeType)
            }

            fun refresh(context: Context, path: String, mimeType: String) {
                FileRefresher(context, path, mimeType)
            }
        }
    }

    // ---- publish tasks and cached post pictures ----

    /** The folder holding one sub-folder per publish task. */
    @JvmStatic
    fun getPublishFolder(): File = taskDir

    /**
     * Unlike getChildFile, this creates the task sub-folder if it is missing.
     */
    @JvmStatic
    fun getTaskFolder(id: String): File = getTaskDir(id)

    @JvmStatic
    fun getVideoFolder(): File = videoCacheDir

    @JvmStatic
    fun getChildFile(folder: File, name: String): File = File(folder, name)

    /** Deletes what the folder holds, keeping the folder. */
    @JvmStatic
    fun deleteContents(folder: File?) {
        // Directory children are emptied by delete but stay in place; a null or unreadable folder
        // does nothing.
        folder?.listFiles()?.let { delete(*it) }
    }

    /** A cached file's path, whether it exists and its size, for the log. */
    @JvmStatic
    fun describeCacheFile(url: String): String {
        val file = getVideoUrlCacheFile(url)
        // File.length reports 0 for a missing file, so a missing entry shows exists false and
        // length 0.
        return "${file.path} (exists: ${file.exists()}, length: ${file.length()})"
    }

    @JvmStatic
    fun getSnapshotCacheFile(postId: String): File = getVideoSnapshotById(postId)

    @JvmStatic
    fun getStickerCoverFile(postId: String): File = getVideoCoverById(postId)

    /** The cached cover picture of a post's video (from its cover URL). */
    @JvmStatic
    fun getCoverCacheFile(res: com.talrato.placey.model.post.DisplayResources): File = getThumbnailFromUrl(res.cover_url)

    @JvmStatic
    fun getSmallCoverCacheFile(res: com.talrato.placey.model.post.DisplayResources): File = getThumbnailFromUrl(res.middle_cover_url)

    @JvmStatic
    fun getSnapshotCacheFile(res: com.talrato.placey.model.post.DisplayResources): File = getThumbnailFromUrl(res.thumbnail_url)
}
