package com.talrato.placey.ui.profile

import com.talrato.placey.util.ToastUtils
import com.talrato.sdk.ResponseException

/**
 * Tells the user that the profile could not be loaded.
 */
class ShowLoadErrorAction(private val callback: ProfileLoadCallback, private val e: ResponseException) : () -> Unit {
    override fun invoke() {
        ToastUtils.show(callback.page.context)
    }
}
