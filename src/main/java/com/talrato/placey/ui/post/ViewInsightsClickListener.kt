/*
 * Handles a tap on the view-insights button. Once the login-and-terms check passes, it logs an
 * analytics event and opens the business browser on the ads management path.
 */
package com.talrato.placey.ui.post

import android.view.View
import com.talrato.app.log.Logger
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.styled.SmallTipsButton

internal class ViewInsightsClickListener(
    private val button: SmallTipsButton,
    private val page: PostPage<*>,
    autoLogin: Boolean,
    private val btnViewInsights: SmallTipsButton?,
    post: Post,
    visible: Boolean,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The retry lambda clicks btnViewInsights again. When that button is null, it does
        // nothing.
        if (!UserUtils.checkLoginTermsOkWithAction(button.context, page.parentLayer()) { btnViewInsights?.performClick() }) {
            Logger.log(PostPage.tag, "checkLoginTerms false")
            return
        }

        Analytics.logEvent("Post_ViewInsightsClick_R")

        // The path is fixed, so every post opens the same management page.
        BizBrowserActivity.launch(page.requireActivity(),
            "/manage/ads")
    }
}
