/*
 * Adapts RequestRecommendUsers to Runnable; run simply invokes the action.
 */
package com.talrato.placey.ui.publish

class RequestRecommendUsersRunnable(private val action: RequestRecommendUsers) : Runnable {
    override fun run() = action()
}
