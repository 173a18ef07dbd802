/*
 * A single shared, stateless action that dismisses the loading indicator when run.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.widget.LoadingIndicator

object DismissLoadingAction : () -> Unit {
    override fun invoke() = dismissLoading()

    private fun dismissLoading() {
        LoadingIndicator.dismiss()
    }
}
