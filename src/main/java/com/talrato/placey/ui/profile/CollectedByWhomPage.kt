/*
 * Shows the people who collected a user's items, as a list that reloads each time the page becomes
 * visible and whenever a feed-update broadcast arrives. A reload clears the adapter and then asks
 * CollectionApi for pages of 60, fetching the next page while pages come back full. A generation
 * counter shared by reload and the page callbacks drops answers that belong to an earlier reload.
 * The receiver is registered in onAttach and unregistered in onDetach. The user must be set
 * through open before the page is shown.
 */
package com.talrato.placey.ui.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.CollectItem
import com.talrato.placey.model.User
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.adapter.CollectedByWhomAdapter
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.CollectionApi
import org.parceler.Parcels

class CollectedByWhomPage : LayerFragment(), PostCubePresenter.OnPostActionListener {

    private var feedReceiver: BroadcastReceiver? = null

    private lateinit var adapter: CollectedByWhomAdapter
    /**
     * Also the "maybe more" threshold: only a reply of exactly 60 items triggers another fetch.
     */
    private val pageSize = 60
    /**
     * Bumped by every reload; each request captures it, e.g. a reload while page 0 is in flight
     * moves it from 1 to 2, so the reply tagged 1 is dropped.
     */
    private var loadGeneration = 0

    /**
     * Only set by open; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var user: User

    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        // The unwrapped "current_item" is used only in the log line.
        val index = Parcels.unwrap<Any>(data.getParcelable("current_item"))
        Logger.log(TAG, "onClosePresenter [$this] $viewSource: $index")

        presenter?.closeWithView(this, view)
    }

    override val layoutResId get() = R.layout.collected_by_whom_page

    private fun reload() {
        // Bumped before clearing, so replies still in flight are ignored instead of being appended
        // to the emptied list.
        loadGeneration++
        adapter.clear()
        // A zero collection count finishes the page.
        if (user.profile.bizCollection.count == 0) {
            finish()
        }
        queryCollectsByPage(0)
    }

    private fun queryCollectsByPage(offset: Int) {
        // When the fragment is not added, no request is made and the paging chain stops here.
        if (!isAdded) return
        val generation = loadGeneration

        CollectionApi.queryCollects(user.id, pageSize, offset).then(object : ApiCallback<List<CollectItem>>() {
            override fun onCompleted(collectors: List<CollectItem>) {
                runWhenAdded {
                    if (generation != loadGeneration) return@runWhenAdded
                    adapter.addAll(collectors)

                    // A full page means there may be more to fetch
                    if (collectors.size == pageSize) {
                        // E.g. replies of 60, 60 and 13 items mean requests at offsets 0, 60 and
                        // 120; the third ends the chain.
                        queryCollectsByPage(offset + pageSize)
                    } else {
                        // The spinner is turned off only here, on a short page.
                        view?.findViewById<RecyclerView>(R.id.recyclerView)?.let {
                            RecyclerViewKit.setLoading(it, false)
                        }
                    }
                }
            }
        })
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        reload()
        // Turned on after reload starts; the last short page turns it off.
        RecyclerViewKit.setLoading(requireView().findViewById(R.id.recyclerView), true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Built once and reused if the fragment is attached again.
        if (feedReceiver == null) {
            feedReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if ("ev.FeedUpdated" == intent.action) {
                        reload()
                    }
                }
            }
        }

        // Each attach registers it; onDetach undoes this with the same receiver instance.
        LocalBroadcast.register(context, feedReceiver!!, "ev.FeedUpdated")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created in onCreate so that it exists before onViewCreated binds it and before reload
        // clears it.
        adapter = CollectedByWhomAdapter(this, ArrayList())
        adapter.setListener(object : CollectedByWhomAdapter.Listener {
            override fun onUserClick(user: User?) {
                if (user != null) {
                    ProfilePageNew.openByUid(this@CollectedByWhomPage, user.uid, "", "", "")
                }
            }

            override fun onFeedClick(feed: Post) {
                // The flags tell the post page that its single post is already supplied and that
                // no query is pending.
                val page = PostPage<Post>()
                page.posts.add(feed)
                val bundle = Bundle()
                bundle.putBoolean("feeds_provided", true)
                bundle.putBoolean("query_complete", true)
                this@CollectedByWhomPage.startFragment(page, bundle)
            }
        })
    }

    override fun onDetach() {
        super.onDetach()

        LocalBroadcast.unregister(context, feedReceiver!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setScreenName("Profile_FeaturedFramys")

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)

        toolbar.setTitleRes(R.string.profile_collected_by)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = CollectedByWhomPage::class.java.simpleName

        fun open(fragment: LayerFragment, user: User) {
            // Without a connection nothing opens.
            if (NetworkUtils.isConnected(fragment.context)) {
                fragment.startFragment(CollectedByWhomPage().apply {
                    this.user = user
                }, null)
            }
        }
    }
}
