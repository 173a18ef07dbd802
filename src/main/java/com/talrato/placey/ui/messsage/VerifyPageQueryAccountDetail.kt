/*
 * Handles a completed account-detail query by dismissing the loading indicator, storing the result
 * on the page and then asking the page to populate its views.
 */
package com.talrato.placey.ui.messsage

import com.talrato.placey.model.user.AccountDetail
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback

class VerifyPageQueryAccountDetail(private val page: VerifyPage) : ApiCallback<AccountDetail>() {

    override fun onCompleted(source: AccountDetail) {
        LoadingIndicator.dismiss()
        page.accountDetail = source
        page.runWhenAdded {
            page.populateViews()
        }
    }
}
