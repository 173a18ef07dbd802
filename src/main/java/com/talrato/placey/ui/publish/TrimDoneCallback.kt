/*
 * Do-nothing Callback passed to FFmpegWrapper.cancel once a returned video is set up.
 */
package com.talrato.placey.ui.publish

import com.talrato.app.function.Callback

object TrimDoneCallback : Callback
{
    override fun call() { }
}
