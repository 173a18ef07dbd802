/*
 * Handles the official-account announcement status. It counts down the optional barrier on success
 * and on error. On success it then waits until the profile page is added, sets whether the
 * official-account prompt shows, and rebuilds the prompts. It may also reload the profile display
 * from the first position.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.MainActivity
import com.talrato.placey.model.user.AnnouncementStatus
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class OfficialPromptStatusCallback internal constructor(
    private val profilePage: ProfilePageNew,
    private val callback: CompletionBarrier?,
    private val checkPrompts: Boolean
) : ApiCallback<List<AnnouncementStatus>>() {

    // A failed request still lets the work waiting on the barrier go on.
    override fun onError(e: ResponseException) {
        callback?.countDown()
    }

    override fun onCompleted(source: List<AnnouncementStatus>) {
        // The barrier is released before any page work, so waiters go on even if the page is never
        // added.
        callback?.countDown()
        profilePage.runWhenAdded {
            profilePage.run {
                // An empty list hides the prompt. Otherwise only a first status of "1" shows it.
                showOfficialAccountPrompt = !source.isEmpty() && source[0].status == "1"
            }
            // When the uid and password are both modified and checkPrompts is set, prompts are
            // rebuilt only if the page is ready. In every other case they are rebuilt at once.
            if (profilePage.profile.privateInfo.uidModified &&
                profilePage.profile.privateInfo.passwordModified && checkPrompts
            ) {
                if (profilePage.profile.privateInfo.uidModified &&
                    profilePage.profile.privateInfo.passwordModified && checkPrompts
                ) {
                    if (profilePage.isReady) {
                        profilePage.run {
                            buildPrompts()
                            initPromptsView()
                        }
                    }
                }
            } else {
                profilePage.run {
                    buildPrompts()
                    initPromptsView()
                }
            }

            // A refresh also requires MainActivity.pendingProfileRefresh. It turns on map loading,
            // moves currentPosition back to 0, and updates the display.
            if (profilePage.profile.privateInfo.uidModified &&
                profilePage.profile.privateInfo.passwordModified && checkPrompts && MainActivity.pendingProfileRefresh
            ) {
                profilePage.run {
                    setMapLoading(true)
                    currentPosition = 0
                    updateDisplay(true, false)
                }

            }

        }
    }
}
