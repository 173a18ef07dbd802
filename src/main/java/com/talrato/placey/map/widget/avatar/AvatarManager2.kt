package com.talrato.placey.map.widget.avatar

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.talrato.app.function.Consumer
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.util.AvatarDownloader
import com.talrato.placey.util.AvatarFiles
import com.talrato.placey.util.DisplayUtils
import java.io.File

/**
 * What the users' avatars over a map page (AvatarVideoView) rest on: the
 * map page, the layout the avatars are placed in, their size at the map's zoom, and the avatar
 * animation each user exported for a post.
 */
class AvatarManager2(private val mapFragment: BaseMapPage, private val parentLayout: ViewGroup) {

    fun getContext(): Context? = mapFragment.context

    fun getMapFragment(): BaseMapPage = mapFragment

    /** The layout over the map that holds the avatars. */
    fun getMapView(): View = parentLayout

    /**
     * Image size in dp: the smallest up to zoom 12, then growing linearly to the largest at the
     * map's max zoom.
     */
    private fun avatarSize(): Float {
        val map = mapFragment.getMap()!!
        val zoom = map.cameraPosition.zoom
        if (zoom <= 12f) return AvatarFiles.getMinAvatarSize()
        return (AvatarFiles.getMaxAvatarSize() - AvatarFiles.getMinAvatarSize()) * (zoom - 12f) / (map.maxZoomLevel - 12f) + AvatarFiles.getMinAvatarSize()
    }

    fun getAvatarWidth(): Int = DisplayUtils.dpToPx(avatarSize())

    /** The image and the caption strip above it. */
    fun getAvatarHeight(): Int = DisplayUtils.dpToPx(avatarSize() + AvatarFiles.getCaptionHeight())

    /** The user's avatar animation for the post (downloaded when not kept yet); nothing is called back when it can't be had. */
    fun loadAvatarFile(userId: String, postId: String, callback: Consumer<File>) {
        AvatarDownloader.download(mapFragment.requireContext(), userId, postId, Consumer { file -> if (file != null) callback.accept(file) })
    }
}
