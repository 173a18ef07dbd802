/*
 * Do-nothing Callback passed to FFmpegWrapper.cancel when PublishPage resets its task.
 */
package com.talrato.placey.ui.publish

import com.talrato.app.function.Callback

object ResetCallback : Callback
{
    override fun call() { }
}
