package com.talrato.placey.ui.profile

import android.view.View
import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.R
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.sdk.ApiCallback

class VerificationInfoCallback internal constructor(
    private val profilePage: ProfilePageNew,
    private val callback: CompletionBarrier?
) : ApiCallback<VerificationInfo>() {

    override fun onCompleted(source: VerificationInfo) {
        // Stored and copied into prefs before the callback or any prompt work runs.
        profilePage.verificationInfo = source
        profilePage.run {
            prefs.isAccountDetailComplete =
                verificationInfo.accountDetailCard.isAccountDetailComplete()
            prefs.isProfileComplete = verificationInfo.profileCard.isProfileComplete()
        }
        // When a callback is given, only onDone runs and the prompts are left as they are.
        callback?.countDown() ?: run {
            // Prompts are rebuilt once the page is added; without a needed verification the
            // prompts layout is hidden at once when the page has a view.
            if (profilePage.verificationInfo.needVerify()) {
                profilePage.runWhenAdded {
                    profilePage.run {
                        buildPrompts()
                        initPromptsView()
                    }
                }
            } else {
                profilePage.view?.findViewById<View>(R.id.promptsLayout)?.visibility = View.GONE
            }
        }
    }
}
