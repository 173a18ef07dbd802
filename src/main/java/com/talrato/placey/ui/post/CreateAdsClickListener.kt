/*
 * Handles a tap on the create-ads button. The tap must first pass the login-and-terms check. It
 * then logs an analytics event and opens the business browser on the ads builder path, tagged with
 * the post's id.
 */
package com.talrato.placey.ui.post

import android.view.View
import com.talrato.app.log.Logger
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.styled.SmallTipsButton

internal class CreateAdsClickListener(
    private val button: SmallTipsButton,
    private val page: PostPage<*>,
    autoLogin: Boolean,
    private val btnCreateAds: SmallTipsButton?,
    private val post: Post,
    visible: Boolean,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The lambda given to the check clicks btnCreateAds again. When btnCreateAds is null, the
        // lambda does nothing.
        if (!UserUtils.checkLoginTermsOkWithAction(button.context, page.parentLayer()) { btnCreateAds?.performClick() }) {
            Logger.log(PostPage.tag, "checkLoginTerms false")
            return
        }

        Analytics.logEvent("Post_CreateAdsClick")

        // The post id is the last query parameter, so a post with id X gives a path ending in
        // postId=X.
        BizBrowserActivity.launch(page.requireActivity(),
            "/builder?utm_source=DemoClient&utm_medium=BPAdsBuilder&utm_campaign=LoginorCreateAds&tracker_source=DemoClient_BPAdsBuilder_LoginorCreateAds&postId=${post.id}")
    }
}
