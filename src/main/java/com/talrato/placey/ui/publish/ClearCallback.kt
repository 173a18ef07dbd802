/*
 * Do-nothing Callback passed to FFmpegWrapper.cancel when a trimmed video returns.
 */
package com.talrato.placey.ui.publish

import com.talrato.app.function.Callback

object ClearCallback : Callback
{
    override fun call() { }
}
