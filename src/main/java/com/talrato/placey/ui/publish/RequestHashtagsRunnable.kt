/*
 * Adapts RequestHashtags to Runnable; run simply invokes the action.
 */
package com.talrato.placey.ui.publish

class RequestHashtagsRunnable(private val action: RequestHashtags) : Runnable {
    override fun run() = action()
}
