/*
 * Lists the users who follow a given user and keeps their follow buttons in step with follow
 * changes broadcast elsewhere. open starts the page only when the network is up, passing the User
 * under "data". onCreate reads it back and builds an empty adapter, and onFragmentCreated wires
 * that adapter into the list and registers a receiver for follow-status broadcasts. onLoadData
 * fires a single request whose callbacks touch the view only through runWhenAdded, appending the
 * results and then disabling pull-to-refresh. The receiver updates the matching row's follow state
 * and rebinds it when it is on screen.
 */
package com.talrato.placey.ui.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.common.UserAdapter
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.ShowroomApi
import org.parceler.Parcels

class ProfileFollowedByPage : LayerFragment(R.layout.profile_followed_by_page) {
    private lateinit var mAdapter: UserAdapter
    private lateinit var user: User
    private lateinit var mUserId: String

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        // Business accounts and personal accounts report under different screen names.
        setScreenName(if (user.isBiz) "OBP_Followedby_View" else "OthersProfile_FollowedByView")

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = AppLinearLayoutManager(requireActivity())
            itemAnimator = DefaultItemAnimator()
            adapter = this@ProfileFollowedByPage.mAdapter
        }
        view.findViewById<HapticActionBar>(R.id.actionBar).setButtonClickListener(0) { onBackPressed() }

        registerAlwaysReceiver(broadcastReceiver, "ev.FollowStatusChanged")
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)
        toolbar.setTitle(R.string.followed_by)
    }

    override fun onLoadData() {
        super.onLoadData()
        queryMore()
        // Set as soon as the request is sent, before any result arrives; a failure clears it.
        setLoadCompleted(true)
    }

    private fun queryMore() {
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The spinner is shown before the request so it covers the wait; both callbacks turn it
        // off.
        swipeRefreshLayout.isRefreshing = true

        ShowroomApi.getFollowedBy(mUserId).then(object : ApiCallback<List<User?>>() {
            override fun onCompleted(source: List<User?>) {
                // Hidden outside runWhenAdded, so the shared indicator goes away even when the
                // fragment is no longer added.
                LoadingIndicator.hide()
                runWhenAdded {
                    val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    // Pull-to-refresh is turned off after a successful load, so the user can't
                    // start another fetch by pulling.
                    swipeRefreshLayout.isEnabled = false
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    // Results are appended to what the adapter already holds, not swapped in.
                    mAdapter.appendItems(source)
                }
            }

            // A failed request lets the spinner and the indicator go, and leaves the page to load
            // again when it is next shown.
            override fun onError(e: ResponseException) {
                LoadingIndicator.hide()
                runWhenAdded {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    setLoadCompleted(false)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = UserAdapter(this, ArrayList())
        // The "data" argument must hold a User, as open supplies; without it the cast of null to
        // User throws.
        user = arguments?.get("data") as User
        mUserId = user.id
    }

    /**
     * Built with the fragment, so it already exists when onFragmentCreated registers it.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val user = Parcels.unwrap<User>(intent.getParcelableExtra("data"))
            for (item in mAdapter!!.getItems()) {
                // Matches rows by User equality and acts only when the follow flag differs, so a
                // repeated broadcast with the same state changes nothing.
                if (item == user && item.isFollowing != user.isFollowing) {
                    item.followStatus = user.followStatus

                    val index = mAdapter!!.indexOfItem(item)
                    // findViewHolderForAdapterPosition returns null for rows off screen; those
                    // show the new followStatus when next bound, since the item itself was
                    // updated.
                    val holder = requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(index)
                    if (holder is UserAdapter.UserViewHolder) {
                        holder.bindFollowState(item)
                    }
                    // Stops at the first matching row.
                    break
                }
            }
        }
    }

    companion object {
        private val TAG = ProfileFollowedByPage::class.java.simpleName

        fun open(fragment: LayerFragment, user: User) {
            // Without a connection the call does nothing and tells the user nothing.
            if (NetworkUtils.isConnected(fragment.context))
                fragment.startFragment(ProfileFollowedByPage(), bundleOf("data" to user))
        }
    }
}
