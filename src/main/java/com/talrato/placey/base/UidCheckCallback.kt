/*
 * Handles the server's answer to a user-id update. On success it saves the new id to the user and
 * the config, and it always counts the barrier down once.
 */
package com.talrato.placey.base

import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.R
import com.talrato.sdk.UserConfig
import com.talrato.sdk.callback.BooleanCallback

class UidCheckCallback(private val saveListener: SaveClickListener,
                       private val changed: Boolean, private val uid: String,
                       private val barrier: CompletionBarrier) : BooleanCallback() {

    override fun onSuccess(success: Boolean) {
        if (success) {
            val user = UserConfig.getUser()
            if (changed) {
                UserConfig.getProfile().privateInfo.uidModified = true }

            saveListener.record.uidChanged = true
            user.uid = uid
            UserConfig.save() }
        // A false value here means the update failed, because SaveClickListener seeded it false
        // before sending; the error is set on the main thread.
        if (!saveListener.record.uidChanged) {
            saveListener.fragment.runOnMainThread(Runnable {
                saveListener.layout.error = saveListener.record.context.getResources().getString(R.string.user_id_already_exist) }) }
        barrier.countDown() }
}
