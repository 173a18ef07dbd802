/*
 * Animates the primary video's progress after an upload starts, seeking one step further on each
 * message.
 */
package com.talrato.placey.ui.home

import android.os.Handler
import android.os.Message

class ProgressHandler(private val receiver: HomeMapReceiver) : Handler() {

    private val progressMessage = 0

    private val doneMessage = 1

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // Advances the upload progress by 3 every 30 ms until it reaches 100
            progressMessage -> {
                val progress = msg.arg1 + 3
                // The new message keeps the default what of 0, so it reenters this branch;
                // starting at arg1 0 it seeks 3, 6 ... 99, then clamps 102 to 100.
                val nextMsg = Message.obtain()
                if (progress < 100) {
                    val videoManager = receiver.page.majorVideoViewManager
                    videoManager?.seekPrimaryTo(progress)
                    nextMsg.arg1 = progress
                    sendMessageDelayed(nextMsg, 30)
                } else {
                    val videoManager = receiver.page.majorVideoViewManager
                    videoManager?.seekPrimaryTo(100)
                    sendEmptyMessage(doneMessage)
                }
            }
        }
    }
}
