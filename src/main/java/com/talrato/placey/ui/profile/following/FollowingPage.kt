/*
 * Sets up an action bar with a back button and a two-tab pager of child fragments. The userProfile
 * and geoInfos fields are filled by start before the page is shown. The pager's getItem reads
 * userProfile when a tab is first built, so the page has to be opened through start.
 */
package com.talrato.placey.ui.profile.following

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.widget.haptic.HapticActionBar

/**
 * The profile's Following page: the places and the hashtags the user follows, one tab each
 * (FollowingLocationsPage, FollowingHashtagsPage, child pages of this one). Opened by [start].
 */
class FollowingPage : LayerFragment(R.layout.profile_following_page) {
    /**
     * Reading this before start sets it throws UninitializedPropertyAccessException, which getItem
     * below would hit.
     */
    private lateinit var userProfile: UserProfile
    /** The places the profile's owner has claimed, as the profile page had them. */
    var geoInfos: List<GeoInfo> = emptyList()
        private set

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val actionBar = view.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.following)
        actionBar.setButtonClickListener(0) { onBackPressed() }

        val titles = intArrayOf(R.string.locations, R.string.hashtags)
        view.findViewById<ViewPager>(R.id.followingPager).adapter =
                object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getCount(): Int = titles.size

                    // The positions index titles, so the tab order in getItem must match this
                    // array.
                    override fun getPageTitle(position: Int): CharSequence = getString(titles[position])

                    override fun getItem(position: Int): Fragment {
                        // Position 0 builds the locations list and any other position builds the
                        // hashtags list. Both share user and profile.
                        val page: FollowingListFragment<*, *> = if (position == 0) FollowingLocationsPage() else FollowingHashtagsPage()
                        page.user = userProfile.user
                        page.profile = userProfile
                        return page
                    }
                }
    }

    companion object {
        @JvmStatic
        fun start(host: LayerFragment, userProfile: UserProfile, geoInfos: List<GeoInfo>) {
            val page = FollowingPage()
            page.userProfile = userProfile
            // The list is copied into a new ArrayList, so later changes to the caller's list do
            // not reach the page.
            page.geoInfos = ArrayList(geoInfos)
            host.startFragment(page)
        }
    }
}
