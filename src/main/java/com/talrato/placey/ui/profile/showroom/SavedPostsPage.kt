/*
 * Shows the current user's showroom collections in a two-column grid, with an empty-state text
 * when nothing is left after filtering. reloadShowrooms does the loading. It runs once after the
 * view is created, on swipe-to-refresh, and whenever an "ev.ShowroomChanged" broadcast arrives.
 * Each run clears the grid and fetches the list. For the user's own collections, it also attaches
 * publish tasks that failed or are still uploading. Results go into showrooms, and
 * updateCollectionList then copies a filtered subset into the adapter. The user is read in
 * onCreate, so it is set before the action-bar listeners or any load use it.
 */
package com.talrato.placey.ui.profile.showroom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.profile.showroom.adapter.CollectionAdapter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppGridLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ShowroomApi
import com.google.common.collect.Lists

open class SavedPostsPage : LayerFragment(R.layout.saved_posts_page) {

    /**
     * Holds the full, unfiltered server list. The adapter's items hold only the filtered subset,
     * and the editor is built from this full list.
     */
    private val showrooms = mutableListOf<ShowroomInfo>()
    private lateinit var adapter: CollectionAdapter
    private lateinit var user: User

    private fun setupActionBar() {
        requireView().findViewById<HapticActionBar>(R.id.actionBar)!!.run {
            setTitle(R.string.saved_posts)
            setButtonClickListener(0) { onBackPressed() }
            setImageButton(2, true, R.drawable.navi_btn_collection_list)
            // Button 2 opens the collection editor with request code 4097, the only code this page
            // passes.
            setButtonClickListener(2) {
                Analytics.logEvent(if (user.isBiz) "BP_Hamburger_SavedPostsEdit" else "Profile_Hamburger_SavedPostsEdit")
                openCollectionEditor(4097)
            }
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setupActionBar()

        adapter = CollectionAdapter(this, showrooms)
        requireView().findViewById<AppRecyclerView>(R.id.recyclerView)!!.apply {
            // Two columns with 16dp spacing. With no item animator, the full-list rebinds from
            // notifyDataSetChanged appear without animation.
            layoutManager = AppGridLayoutManager(context!!, 2)
            itemAnimator = null
            addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(2, DisplayUtils.dpToPx(16f), true))
            adapter = this@SavedPostsPage.adapter
        }
        requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)!!.apply {
            setOnRefreshListener { reloadShowrooms() }
        }

        // The first load is queued through postAction instead of running inside onFragmentCreated.
        postAction {
            reloadShowrooms()
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.user = UserConfig.getUser()

        registerAlwaysReceiver(broadcastReceiver, "ev.ShowroomChanged")

        setScreenName(if (user.isBiz) "BP_Hamburger_SavedCollectionView" else "ProfileSaveCollectionView")
    }

    private fun invalidateCollections() {
        // Called from the API callbacks. The refresh spinner stops whether the load succeeded or
        // failed.
        runWhenAdded {
            updateCollectionList()
            view?.findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.apply {
                isRefreshing = false
            }
        }
    }

    private fun updateCollectionList() {
        // This first toggle reflects the raw list, and the filtered list below decides the final
        // state. For example, three collections each with count 0 and no tasks pass this check but
        // still end with the empty text shown.
        if (showrooms.isEmpty()) {
            requireView().findViewById<TextView>(R.id.emptyText)!!.apply { visibility = View.VISIBLE }
            requireView().findViewById<AppRecyclerView>(R.id.recyclerView)!!.apply { visibility = View.GONE }
        } else {
            requireView().findViewById<TextView>(R.id.emptyText)!!.apply { visibility = View.GONE }
            requireView().findViewById<AppRecyclerView>(R.id.recyclerView)!!.apply { visibility = View.VISIBLE }
        }

        val list = Lists.newArrayList<ShowroomInfo>()
        for (info in showrooms) {
            if (user.isMe) {
                // keep collections with posts or with failed / uploading posts
                val isEmpty = info.count <= 0
                if (!isEmpty || info.getFailedTasks().isNotEmpty() || info.getUploadingPosts().isNotEmpty()) {
                    list.add(info)
                }
            } else {
                // Other users' collections appear only when isShow() is true and they hold at
                // least one post.
                if (info.isShow() && info.count > 0) {
                    list.add(info)
                }
            }
        }
        // The adapter's items are replaced in place and the whole grid is rebound, since the
        // filter can drop any number of entries.
        adapter.items.clear()
        adapter.items.addAll(list)
        adapter.notifyDataSetChanged()

        requireView().findViewById<AppRecyclerView>(R.id.recyclerView)!!.apply { visibility = View.VISIBLE }
        if (list.isEmpty()) {
            requireView().findViewById<TextView>(R.id.emptyText)!!.apply { visibility = View.VISIBLE }
            requireView().findViewById<AppRecyclerView>(R.id.recyclerView)!!.apply { visibility = View.GONE }
        }
    }

    private fun openCollectionEditor(requestCode: Int) {
        val list = Lists.newArrayList<ShowroomInfo>()
        // The own user, or any code other than 4097, gets every collection. Anyone else with 4097
        // gets only visible collections with a nonzero count.
        if (user.isMe || 4097 != requestCode) {
            list.addAll(showrooms)
        } else {
            for (i in showrooms.indices) {
                if (showrooms[i].count != 0 && showrooms[i].isShow()) {
                    list.add(showrooms[i])
                }
            }
        }

        val source = if (user.isBiz) "BP_CollectionEdit_View" else "ProfileCollectionEditView"
        // Code 4097 opens the editor through show4. Any other code goes through showWithPost with
        // no post and false.
        if (4097 == requestCode)
            ShowroomPage.show4(this, source, requestCode, user, list)
        else
            ShowroomPage.showWithPost(this, source, requestCode, user, list, null, false)
    }

    /**
     * Gathers the publisher's failed and uploading tasks. Each one is attached to this collection
     * when its post's showroom id matches, or, for type "1", when the place name matches. A type
     * "2" collection takes every such task.
     */
    private fun attachFailedPosts(showroomInfo: ShowroomInfo) {
        val tasks = Publisher.getInstance(requireContext()).listTasks()
        val failedTask = ArrayList<PublishTask>()
        for (task in tasks) {
            if (task.isFailed || task.isUploading) {
                failedTask.add(task)
            }
        }
        for (task in failedTask) {
            if (TextUtils.equals(showroomInfo.srmId, task.post.showroomId))
                showroomInfo.putFailedPost(task)
            if (TextUtils.equals(showroomInfo.type, "2"))
                showroomInfo.putFailedPost(task)
            if (TextUtils.equals(showroomInfo.type, "1") && TextUtils.equals(showroomInfo.getSrmN(), task.post.geo.place.name))
                showroomInfo.putFailedPost(task)
        }
    }

    private fun reloadShowrooms() {
        requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)!!.apply { isRefreshing = true }

        // The grid is emptied before the request so stale entries are not shown during the
        // refresh. showrooms itself is cleared only in the callbacks.
        adapter.clearItems()
        ShowroomApi.getShowrooms(user.id).then(object : ApiCallback<List<ShowroomInfo>>() {
            override fun onCompleted(result: List<ShowroomInfo>) {
                showrooms.clear()
                if (user.isMe) {
                    for (showroomInfo in result) {
                        // Tasks are attached only for the user's own collections, which matches
                        // the rule in updateCollectionList that keeps such collections even at
                        // count 0.
                        attachFailedPosts(showroomInfo)
                    }
                }
                showrooms.addAll(result)
                invalidateCollections()
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                LoadingIndicator.dismiss()
                // On failure the list is emptied, so the page shows its empty text and the spinner
                // stops.
                showrooms.clear()
                invalidateCollections()
            }
        })
    }

    /**
     * Registered in onCreate for "ev.ShowroomChanged", and each such broadcast triggers a full
     * reload.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.ShowroomChanged" -> reloadShowrooms()
            }
        }
    }

    companion object {

        @Suppress("UNUSED_VARIABLE")
        private val TAG = SavedPostsPage::class.java.simpleName

        /**
         * Starts a new page from the given fragment. The page always shows UserConfig.getUser(),
         * not a user passed in.
         */
        fun show(fragment: LayerFragment) {
            fragment.startFragment(SavedPostsPage())
        }
    }
}
