/*
 * Shows one user's followers as a paged list that the search bar can filter. The companion
 * functions open the page and set mUser and mUserProfile on the new instance before it starts.
 * Both are lateinit and are read in onFragmentCreated and queryUsers. Unfiltered loading follows
 * the server cursor kept in nextCursor. A search uses the base class's pagination instead. Each
 * new search resets the cursor state before the base class queries again.
 */
package com.talrato.placey.ui.profile.followers

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.ui.common.RelationshipPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.placey.widget.searchbar.SearchBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.UserListApi

class ProfileFollowersPage : RelationshipPage<Int>(), SearchBar.QueryTextListener {
    // Cursor of the next followers page, empty once the last page was loaded
    private var nextCursor = ""
    /**
     * Tells the first request apart from a request after the last page, since nextCursor is empty
     * in both cases; search sets it back to true.
     */
    private var firstPage = true
    protected lateinit var mUserProfile: UserProfile
    lateinit var mUser: User

    /**
     * Sets up the action bar.
     */
    private fun setupActionBar() {
        view!!.findViewById<HapticActionBar>(R.id.action_bar).apply {
            visibility = View.VISIBLE
            // Reads the title that openByUserProfile puts under "title" in the arguments.
            setTitle(arguments?.getString("title"))
            setButtonClickListener(0, View.OnClickListener { onBackPressed() })
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        // The screen name and event are one of four pairs, picked by isBiz and isMe.
        if (mUser.isBiz) {
            setScreenName(if (mUser.isMe) "BP_FollowersView" else "OBP_Followers_View")
            Analytics.logEvent(if (mUser.isMe) "BP_FollowersMain" else "OBP_Follower_Main")
        } else {
            setScreenName(if (mUser.isMe) "ProfileFollowerView_Own" else "ProfileFollowerView_Others")
            Analytics.logEvent(if (mUser.isMe) "Profile_Follower_Main" else "OthersProfile_Follower_Main")
        }
        Analytics.trackScreen("Follower_list")

        view!!.findViewById<SearchBar>(R.id.searchBar).apply {
            setBackButtonShow(false)
            // The cast throws unless the search bar's parent supplies margin layout params.
            val params: ViewGroup.MarginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = 0
            layoutParams = params
            queryTextListener = this@ProfileFollowersPage
        }
        setupActionBar()
    }

    override fun onQueryChanged(query: String) = true.also { search(query, false) }

    override fun onQuerySubmit(query: String) = true.also { search(query, true) }

    override fun queryUsers(pagination: Pagination<Int>): ApiCallback<List<User>> {
        Logger.debug(TAG, "onQueryMoreUsers $nextCursor $firstPage")
        // Once the last unfiltered page has loaded, no request is sent and the callback only
        // yields an empty list.
        if (nextCursor == "" && !firstPage) return object : ApiCallback<List<User>>() {
            override fun onCompleted(list: List<User>?) {
                complete(emptyList<User>())
            }
        }
        firstPage = false
        // The response pairs one page of users with the next cursor, and the cursor is stored for
        // the following call.
        if (searchText.isEmpty()) return UserListApi.getFollowers(mUser.id, nextCursor).into(object : ApiCallback<Pair<List<User>, String>>() {
            override fun onCompleted(data: Pair<List<User>, String>) {
                val users = ArrayList<User>().apply { addAll(data.first) }
                nextCursor = data.second
                if (data.second == "") {
                    pagination.setHasMore(false)
                    // Placeholder entry when fewer followers were listed than counted
                    if (adapter.items.size + data.first.size < mUserProfile.count.followerCount) {
                        users.add(User("-1", "", ""))
                    }
                }
                complete(users)
            }
        })

        // The query is captured so that a response for text the user has since changed is dropped,
        // not merged with the new results.
        val text = searchText
        val callback = object : ApiCallback<List<User>>() {
            override fun onCompleted(data: List<User>) {
                Logger.debug(TAG, "onQueryMoreUsers searchText: $text resultSize: ${data.size}")
                if (text == searchText) {
                    val newUsers = ArrayList<User>()
                    newUsers.addAll(data)
                    complete(newUsers)
                }
            }
        }
        return UserListApi.searchFollowers(mUser.id, text, pagination).then(callback)
    }

    override fun search(searchText: String, enter: Boolean) {
        Logger.debug(TAG, "startNewQuery $searchText $enter")
        // The cursor state is reset before delegating, so the first page of the new text starts
        // from the beginning.
        firstPage = true
        this.nextCursor = ""
        super.search(searchText, enter)
    }

    companion object {
        private val TAG = ProfileFollowersPage::class.java.simpleName

        fun openByUser(fragment: LayerFragment, user: User) {
            // The profile is fetched first because the page needs it for mUserProfile, whose
            // follower count queryUsers compares against.
            ProfileApi.getUserProfile(user.id).then(object : ApiCallback<UserProfile>() {
                override fun onCompleted(userProfile: UserProfile) {
                    openByUserProfile(fragment, userProfile)
                }
            })
        }

        fun openByUserProfile(fragment: LayerFragment, userProfile: UserProfile) {
            fragment.apply {
                runWhenAdded {
                    // The fields are assigned on the instance before startFragment, so they exist
                    // when onFragmentCreated runs.
                    fragment.startFragment(
                        ProfileFollowersPage().apply {
                            mUserProfile = userProfile
                            mUser = userProfile.user
                        },
                        bundleOf("title" to getString(R.string.followers)))
                }
            }
        }
    }
}
