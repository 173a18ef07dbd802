/*
 * Runnable that makes the page reload its accessories on the main thread.
 */
package com.talrato.placey.ui.avatar

private class LoadPageRunnable(private val page: AvatarWardrobePage) : Runnable {
    override fun run() {
        page.runOnMainThread {
            page.reloadAccessories()
        }
    }
}
