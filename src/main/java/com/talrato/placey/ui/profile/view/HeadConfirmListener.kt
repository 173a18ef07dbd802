/*
 * Confirmation consumer that marks the profile adapter's head item as changed when the result is
 * true and ignores false.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.function.Consumer
import com.talrato.placey.ui.profile.adapter.ProfileAdapter.ItemId

internal class HeadConfirmListener(private val profileView: ProfileView) : Consumer<Boolean> {
    override fun accept(result: Boolean) {
        if (result)
            profileView.setAdapterItemChanged(ItemId.HEAD)
    }
}
