/*
 * Receives in-stream ads for a profile's post list and splices them into the posts after
 * basePosition. Each ad is tagged with a placement and an entry value before insertion. The
 * splicing runs inside postAction, and afterwards the post page's pending index is set.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.log.Logger
import com.talrato.placey.model.ads.AdsPost
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class InstreamAdsCallback internal constructor(
    private val profilePage: ProfilePageNew,
    private val basePosition: Int
) : ApiCallback<List<AdsPost>>() {
    override fun onCompleted(adPostList: List<AdsPost>) {
        Logger.log(ProfilePageNew.tag(), "getInstreamsFromServer adPostList size:${adPostList.size}")
        profilePage.getPostPage()?.let { postPage ->
            postPage.postAction {
                // The entry is 5 on the viewer's own profile and 6 on anyone else's.
                val entry = if (profilePage.user.isMe) 5 else 6
                // Each ad actually inserted shifts later indexes by one. With basePosition 10 and
                // two ads inserted, the pending index becomes 10 - 1 + 6 + 2 = 17.
                var extraOffset = 0
                adPostList.forEach { adPost ->
                    adPost.post.placement = "23"
                    adPost.post.entry = entry
                    // Worked example with basePosition 10. An ad at position 2 goes to index 12.
                    // The next ad at position 4 then lands at 10 + 4 + 1 = 15.
                    val index = basePosition + adPost.position + extraOffset
                    Logger.log(
                        ProfilePageNew.tag(),
                        "getInstreamsFromServer index:$index position:$basePosition adPost.position:${adPost.position} offset:$extraOffset items.size:${postPage.posts.size}"
                    )
                    // Ads whose index is not past basePosition, or not inside the current list,
                    // are skipped. They do not bump the offset, and an index equal to the list
                    // size is never used.
                    if (index > 0 && index > basePosition && index < postPage.posts.size) {
                        postPage.posts.add(index, adPost.post)
                        extraOffset++
                    }
                }
                // Next pending index, shifted by the ads inserted above
                postPage.setPendingIndex(basePosition - 1 + 6 + extraOffset)
            }
        }

    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        Logger.error("[getInstreamAds] e -> $e")
    }

}
