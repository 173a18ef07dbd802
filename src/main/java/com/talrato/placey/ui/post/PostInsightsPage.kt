/*
 * Shows a post's insight figures: the like and comment counts handed in when the page opens, plus
 * share, visit, reach, promotion, impression and follower figures fetched from the server by post
 * id. onCreate reads the id and counts back out of the arguments, and onLoadData shows a loading
 * indicator and starts the fetch. When the fetch completes, the indicator is dismissed and
 * showStats writes the figures, derived percentages and period labels into the layout and sets up
 * the action bar. View lookups go through a per-page cache that is emptied when the view is
 * destroyed.
 */
package com.talrato.placey.ui.post

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.insight.InsightsPostStruct
import com.talrato.placey.model.post.Post
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.EventApi2
import me.grantland.widget.AutofitTextView
import java.util.HashMap

/**
 * Shows insight figures for a single post; create it through open(), which hands the page its
 * post in the arguments.
 */
class PostInsightsPage : LayerFragment(R.layout.post_insights, false) {
    /**
     * Holds the post id used for the insights fetch; it is set in onCreate, so reading it earlier
     * throws as for any unset lateinit.
     */
    private lateinit var pstId: String
    private var collectCount: Int = 0
    private var likesCount: Int = 0
    private var commentCount: Int = 0

    companion object {
        fun open(fragment: LayerFragment, post: Post) {
            val page = PostInsightsPage()
            page.collectCount = 0
            // The post's id and counts go in the page's arguments, so a page the system recreates
            // still has them.
            fragment.startFragment(page, bundleOf("pstId" to post.postId, "likesCount" to post.count.favorites, "commentCount" to post.count.replies))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the page has no arguments, and the !! throws if the id key is
        // absent, so a page not started through open() fails here.
        pstId = requireArguments().getString("pstId")!!
        // A missing count key reads as 0 rather than failing.
        likesCount = requireArguments().getInt("likesCount")
        commentCount = requireArguments().getInt("commentCount")
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        setScreenName("PostInsight_View")

        (findViewCached(R.id.interactionsInfo) as ImageView).setOnClickListener {
            // Each info icon logs its own event before opening its explanation page.
            Analytics.logEvent("PostInsight_InteractonInfo")
            InteractionsInfoPage.open(this)
        }
        (findViewCached(R.id.discoveryInfo) as ImageView).setOnClickListener {
            Analytics.logEvent("PostInsight_DiscoveryInfo")
            DiscoveryInfoPage.open(this)
        }

        Analytics.logEvent("PostInsight_Main")

    }

    override fun onLoadData() {
        super.onLoadData()
        // The indicator stays up until the fetch completes, when the completion handler in
        // queryData dismisses it.
        LoadingIndicator.show(context)
        queryData()
    }

    private fun queryData() {
        EventApi2.fetchPostInsights(pstId).then(object : ApiCallback<InsightsPostStruct>() {
            override fun onCompleted(insights: InsightsPostStruct) {
                runWhenAdded {
                    LoadingIndicator.dismiss()
                    showStats(insights)
                }
            }
        })
    }

    /**
     * Counts are written as plain integer strings. The four percentages use integer division, so
     * they round down: 7 promotion visits out of 30 profile visits gives 7 * 100 / 30 = 23, which
     * num_percent formats before it goes into the matching insight phrase. Each promotion period
     * row is hidden when its period text is empty, and the text is set either way.
     */
    private fun showStats(insights: InsightsPostStruct) {
        (findViewCached(R.id.likesCountTextView) as AutofitTextView).text = likesCount.toString()
        (findViewCached(R.id.commentCountTextView) as AutofitTextView).text = commentCount.toString()
        (findViewCached(R.id.collectCountTextView) as AutofitTextView).text = collectCount.toString()
        (findViewCached(R.id.shareCountTextView) as AutofitTextView).text = insights.shareCount.toString()
        (findViewCached(R.id.profileVisitsValue1) as TextView).text = insights.profileVisitCount.toString()
        (findViewCached(R.id.reachValue) as TextView).text = insights.reachCount.toString()
        (findViewCached(R.id.promotionClicksValue) as TextView).text = insights.cmpProfilePromotionCount.toString()
        // Percentages fall back to 0 when the base count is zero
        (findViewCached(R.id.promotionValue) as TextView).text = String.format(getString(R.string.insight_from_promotion), getString(R.string.num_percent, if (insights.cmpProfileVisitCount == 0) 0 else insights.cmpProfilePromotionCount * 100 / insights.cmpProfileVisitCount))
        (findViewCached(R.id.profileVisitsValue2) as TextView).text = insights.cmpProfileVisitCount.toString()
        (findViewCached(R.id.textDiscovery2) as AutofitTextView).text = String.format(getString(R.string.insight_were_not_following_you), getString(R.string.num_percent, if (insights.cmpReachCount == 0) 0 else insights.cmpUnFollowingCount * 100 / insights.cmpReachCount))
        (findViewCached(R.id.textDiscovery3) as AutofitTextView).text = String.format(getString(R.string.insight_came_from_promotion), getString(R.string.num_percent, if (insights.cmpReachCount == 0) 0 else insights.cmpReachPromotionCount * 100 / insights.cmpReachCount))
        (findViewCached(R.id.promotionValue2) as TextView).text = String.format(getString(R.string.insight_from_promotion), getString(R.string.num_percent, if (insights.cmpImpressionCount == 0) 0 else insights.cmpPromotionImpression * 100 / insights.cmpImpressionCount))
        (findViewCached(R.id.impressionsValue) as TextView).text = insights.cmpImpressionCount.toString()
        (findViewCached(R.id.newFollowersValue) as TextView).text = insights.cmpFollowerCount.toString()
        (findViewCached(R.id.viewCurrentPeriod) as LinearLayout).visibility = if (insights.currentPeriod.isEmpty()) View.GONE else View.VISIBLE
        (findViewCached(R.id.viewPastPeriod) as LinearLayout).visibility = if (insights.pastPeriod.isEmpty()) View.GONE else View.VISIBLE
        (findViewCached(R.id.promotionPeriod) as TextView).text = insights.currentPeriod
        (findViewCached(R.id.promotionPastPeriod) as TextView).text = insights.pastPeriod
        (findViewCached(R.id.discoveryValue) as TextView).text = insights.cmpReachCount.toString()

        // The title and the back action on button 0 are wired here, after the insights arrive.
        val actionBar = findViewCached(R.id.actionBar) as HapticActionBar
        actionBar.setTitle(R.string.post_insights)
        actionBar.setButtonClickListener(0) {
            onBackPressed()
        }
    }

    //region CACHED VIEW
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * onDestroyView calls this so that a recreated view hierarchy is not handed stale views from
     * the old one.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Looks in the cache first and falls back to findViewById on the current root, storing what it
     * finds. A null result is stored too, but because null reads as a miss it is looked up again
     * next time. When the page has no view, it returns null and caches nothing.
     */
    override fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }
    //endregion

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
