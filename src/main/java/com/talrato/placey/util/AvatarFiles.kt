package com.talrato.placey.util

import android.content.Context
import com.talrato.app.util.StringUtils
import com.talrato.placey.base.FileSystem
import com.talrato.sdk.UserConfig
import java.io.File

/**
 * Local files of the signed-in user's own avatar. Idle, walk and run are the files the avatar
 * export caches for the items "<userId>_idle" (a snapshot) and "<userId>_walk"/"<userId>_run" (WebPs).
 */
object AvatarFiles {

    /** The user's 24-hour avatar image in the avatar folder; with [create] the folder is made. */
    @JvmStatic
    fun get24hrAvatarFile(context: Context, create: Boolean): File {
        if (create) FileSystem.avatarDir.mkdirs()
        return FileSystem.createFile(FileSystem.avatarDir, StringUtils.toMD5("${UserConfig.getUserId()}_24hr.png"))
    }

    @JvmStatic
    fun getIdleFile(): File = FileSystem.getSnapshotCacheFile("${UserConfig.getUserId()}_idle")

    @JvmStatic
    fun getWalkFile(): File = FileSystem.getAvatarWebp("${UserConfig.getUserId()}_walk")

    @JvmStatic
    fun getRunFile(): File = FileSystem.getAvatarWebp("${UserConfig.getUserId()}_run")

    /** Smallest map avatar (the image, without its caption), in dp: the map_avatar_view image's size. */
    @JvmStatic
    fun getMinAvatarSize(): Float = 56f

    /** Largest map avatar, at the map's closest zoom, in dp. */
    @JvmStatic
    fun getMaxAvatarSize(): Float = 112f

    /** Height of the caption strip over a map avatar, in dp. */
    @JvmStatic
    fun getCaptionHeight(): Float = 30f
}
