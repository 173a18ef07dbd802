package com.talrato.placey.util

import android.content.Context
import com.talrato.app.function.Consumer
import com.talrato.placey.base.FileSystem
import com.talrato.placey.service.file.FileDownloadCallback
import com.talrato.placey.service.file.FileDownloader
import com.talrato.placey.service.file.TransferTask
import java.io.File

/** Fetches the avatar animation a user exported for a post (uploaded as avr/usr/<user>/pst/<post>.webp). */
object AvatarDownloader {

    /** Calls back with the local file (downloaded when not kept yet), or null when the download fails. */
    @JvmStatic
    fun download(context: Context, userId: String, postId: String, callback: Consumer<File?>) {
        val file = FileSystem.getAvatarWebp(userId, postId)
        if (file.exists() && file.length() > 0) {
            callback.accept(file)
            return
        }
        FileDownloader.getOrCreate(context).enqueueFromBucket("photo", "avr", "usr/$userId/pst/$postId.webp", file,
            object : FileDownloadCallback<TransferTask>() {
                override fun onComplete(task: TransferTask) = callback.accept(file)

                override fun onFailed(task: TransferTask, reason: Int) = callback.accept(null)
            })
    }
}
