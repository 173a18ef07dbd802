/*
 * Opens the share dialog for the page's current post once the login-and-terms check passes. While
 * the dialog is up, the video controller is marked busy and the shared player is prepared on the
 * layout's root view. The completion callback clears the stored dialog, unmarks busy and releases
 * that player. The pause callback shows the repost result and invalidates the current post's feed
 * content.
 */
package com.talrato.placey.ui.post

import android.view.View
import android.widget.FrameLayout
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.ShareDialogUtils

internal class ShareClickListener(
    private val layout: FrameLayout,
    private val page: PostPage<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Repeats the share click once the login terms are accepted
        val trigger: () -> Unit = { (page.findViewCached(R.id.shareLayout) as FrameLayout).performClick() }
        if (!page.checkLoginTermsOk(trigger, false)) {
            Logger.log(PostPage.tag, "checkLoginTerms false")
            return
        }

        // Busy is set before the dialog is built and cleared only in onComplete, so both ends must
        // stay matched.
        page.videoController.setBusy(true)
        val content = ShareDialogUtils.ShareContent2(layout.context!!, "post", page.currentPost)
        val onComplete: () -> Unit = {
            page.setLoadingDialog(null)
            page.videoController.setBusy(false)
            TalratoPlayers.getInstance().player.release(layout.rootView)
        }
        val onPause: (Boolean) -> Unit = { accept ->
            page.showRepostResult(accept)
            page.invalidateFeedContent(page.currentPost!!)
        }

        Analytics.logEvent("Post_ShareClick")
        // The returned dialog is kept on the page, which lets onComplete clear it with
        // setLoadingDialog(null).
        page.setLoadingDialog(
            ShareDialogUtils.showShareDialog(page, content, ShareDialogUtils.ShareFrom.FROM_POST, null, onComplete, onPause))

        // Prepare runs after the dialog is shown. It pairs with the release in onComplete on the
        // same root view.
        TalratoPlayers.getInstance().player.prepare(layout.rootView)
    }
}
