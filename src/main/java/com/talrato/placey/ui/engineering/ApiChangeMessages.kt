package com.talrato.placey.ui.engineering

import com.talrato.placey.ApplicationLoader
import com.talrato.placey.util.ToastUtils

/**
 * Posted by the engineering page after it switched the API host: tells
 * the developer that the new host is used from the next app start.
 */
object ApiChangeMessages : Runnable {
    override fun run() {
        ToastUtils.show(ApplicationLoader.context, "API host changed: restart the app to use it.")
    }
}
