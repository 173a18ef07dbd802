/*
 * Handles a tap on an ad call-to-action, all inside the callback given to ClickLock.tryLock with
 * the layout. It launches the ad action for the page's current post, then logs events chosen by
 * the asset source and, on list pages, by the view source.
 */
package com.talrato.placey.ui.post

import android.view.View
import android.widget.LinearLayout
import com.talrato.app.function.Callback
import com.talrato.app.base.ClickLock
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.util.AdsActionLauncher
import com.talrato.placey.util.Analytics

class AdCtaClickListener(
    private val layout: LinearLayout,
    private val page: PostPage<*>,
    post: Post
) : View.OnClickListener {

    override fun onClick(view: View?) {
        ClickLock.tryLock(layout, object : Callback {
            override fun call() {
                // With no current post, nothing is launched or logged.
                val feedPost = page.currentPost ?: return

                AdsActionLauncher.launch(layout.context, page, feedPost)
                // Any asset source other than picture or text is logged as video.
                when (feedPost.campaign.assetSource) {
                    Campaign.ASSET_SOURCE_PIC_ADS -> Analytics.logEvent("AdPost_PhotoSponsored_Lead")
                    Campaign.ASSET_SOURCE_TEXT_ADS -> Analytics.logEvent("AdPost_TextSponsored_Lead")
                    else -> Analytics.logEvent("AdPost_VideoSponsored_Lead")
                }
                if (page is PostListPage<*>) {
                    // Each ISTR event fires only when the index differs from its argument, and a
                    // missing argument or bundle reads as -1. For example, pageIndex 3 with
                    // default_page 0 logs, but 0 with 0 does not.
                    when (page.viewSource) {
                        "poi" -> if (page.pageIndex != (page.arguments?.getInt("default_page", -1)
                                ?: -1)
                        ) {
                            Analytics.logEvent("HomeMap_AdISTR_CTA")
                        }

                        "profile_all_videos" -> {
                            if (page.position != (page.arguments?.getInt(
                                    "position",
                                    -1
                                ) ?: -1)
                            ) {
                                Analytics.logEvent("OthersProfile_AdISTR_CTA")
                            }
                        }
                    }
                }

                // Both generic events follow on every launched tap, after any source-specific
                // ones.
                Analytics.logEvent("AdPost_CTAClick")
                Analytics.logEvent("AdPost_CTA")
            }
        })
    }
}
