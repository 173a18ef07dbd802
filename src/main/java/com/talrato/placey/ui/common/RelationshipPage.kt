/*
 * Shows a searchable, paged list of users whose rows carry a follow button, and leaves the actual
 * request to subclasses through queryUsers. onCreate builds the pagination and adapter, and
 * onFragmentCreated then wires the views and a load listener that requests the next page. Every
 * request is paired with handlerFor(pagination), which forwards results to queryUsersHandler only
 * while that pagination is still current; that handler appends the users and updates the load
 * state. search swaps in a new pagination and loads either at once or after a 300 ms delay, and a
 * broadcast receiver keeps follow buttons in step with follow-status changes.
 */
package com.talrato.placey.ui.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.searchbar.SearchBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import kotlinx.android.synthetic.main.relationship_page.*
import org.parceler.Parcels

open class RelationshipPage<PageType>(layoutId: Int = R.layout.relationship_page) : LayerFragment(layoutId) {

    companion object {
        private val TAG = RelationshipPage::class.java.simpleName
    }

    /**
     * Handed to the adapter in createAdapter; its emptiness decides loadEnabled in onCreate and
     * the initial loading indicator in onFragmentCreated.
     */
    private val users = mutableListOf<User>()
    protected lateinit var pagination: Pagination<Int>
    protected lateinit var adapter: UserFollowAdapter

    private var loadEnabled: Boolean = false
    /**
     * The delayed query scheduled by loadPage when immediate is false; kept so a newer call or
     * cancelPendingLoad can remove it first.
     */
    private var loadRunnable: Runnable? = null
    protected var searchText = ""
        private set

    /**
     * Shared completion step for every accepted page: more loading is allowed only while
     * pagination.hasMore() is true, and onEmpty fires when the adapter is still empty after
     * appending, for example when a first page returns zero users.
     */
    private val queryUsersHandler = object : ApiCallback<List<User>>() {
        override fun onCompleted(users: List<User>) {
            Logger.debug(TAG, "onQueryUsers: ${users.size}")
            runWhenAdded {
                swipeRefreshLayout.setLoadEnabled(pagination.hasMore())
                swipeRefreshLayout.setLoading(false)

                adapter.appendItems(users)

                if (adapter.isItemListEmpty) {
                    onEmpty()
                }
            }
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        (view.findViewById<SearchBar>(R.id.searchBar).layoutParams as ViewGroup.MarginLayoutParams).topMargin = DisplayUtils.getStatusBarHeight()
        view.findViewById<SearchBar>(R.id.searchBar).layoutParams = view.findViewById<SearchBar>(R.id.searchBar).layoutParams

        view.findViewById<AppImageView>(R.id.backImageView).setOnClickListener {
            onBackPressed()
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).run {
            addOnScrollListener(ScrollListener())
            layoutManager = AppLinearLayoutManager(requireContext())
            itemAnimator = DefaultItemAnimator()
            // The qualified this is needed because inside run the receiver is the RecyclerView,
            // whose own adapter property would shadow the fragment's; onCreate has already created
            // the adapter.
            adapter = this@RelationshipPage.adapter
        }

        view.findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).let {
            it.setOnLoadListener(object : AppSwipeRefreshLayout.OnLoadListener {
                override fun onLoad() {
                    // Loads the next page of whatever pagination is current at the moment the user
                    // reaches the end.
                    queryUsers(pagination)?.then(handlerFor(pagination))
                }
            })
            it.setEnabled(false)
            it.setLoadEnabled(loadEnabled)

            if (loadEnabled) {
                // The loading indicator shows only when no users are present yet.
                it.setLoading(users.isEmpty())
            }
        }

        registerAlwaysReceiver(followReceiver, "ev.FollowStatusChanged")
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    private val followReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.FollowStatusChanged" -> {
                    val follow: User = Parcels.unwrap(intent.getParcelableExtra<Parcelable>("data"))
                    // Matches by equality, so only the first equal item is updated and a user not
                    // in the list is ignored.
                    adapter.items.firstOrNull { it == follow }?.let { user ->
                        user.followStatus = follow.followStatus
                        adapter.indexOfItem(user).let { index ->
                            recyclerView.findViewHolderForAdapterPosition(index)?.let { holder ->
                                if (holder is UserFollowAdapter.UserViewHolder) {
                                    holder.followButton.setData(user, null, null)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    class ScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // Any drag or fling, not just a drag, hides the keyboard.
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                DisplayUtils.hideKeyboard(recyclerView)
            }
        }
    }

    /**
     * Compares by identity; if the user searches "a" and then "ab" before the reply for "a"
     * arrives, search has replaced the pagination and the reply for "a" is discarded.
     */
    private fun handlerFor(requested: Pagination<Int>) = object : ApiCallback<List<User>>() {
        override fun onCompleted(users: List<User>) {
            // Replies for a pagination that a newer search has replaced are dropped.
            if (requested === pagination) {
                queryUsersHandler.onCompleted(users)
            }
        }
    }

    fun cancelPendingLoad() {
        loadRunnable?.let { removeCallbacks(it) }
        loadRunnable = null
    }

    open fun createPagination(): Pagination<Int> {
        return Pagination.create(30, "offset")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs before onFragmentCreated, so these lateinit fields are set before the
        // views read them.
        loadEnabled = users.isEmpty()
        pagination = createPagination()
        adapter = createAdapter()
    }

    open fun createAdapter() = UserFollowAdapter(this, users)

    /**
     * The default returns null, so every ?.then call is skipped and no page is ever loaded.
     */
    open fun queryUsers(pagination: Pagination<Int>): ApiCallback<List<User>>? = null

    /**
     * A new pagination makes handlerFor reject any reply still in flight for the previous text.
     */
    open fun search(searchText: String, immediate: Boolean) {
        adapter.clearItems()
        this.pagination = createPagination()
        this.searchText = searchText

        this.loadPage(pagination, immediate)
    }

    /**
     * When offline only a toast is shown and no request or delayed load is started.
     */
    protected open fun loadPage(pagination: Pagination<Int>, immediate: Boolean) {
        if (!NetworkUtils.isConnected(context)) {
            ToastUtils.show(context, R.string.no_available_network)
        }
        else if (immediate) {
            cancelPendingLoad()
            queryUsers(pagination)?.then(handlerFor(pagination))
        }
        else {
            loadRunnable?.let { removeCallbacks(it) }
            // Debounces typing: with three keystrokes 100 ms apart, each call removes the previous
            // runnable, so only one query runs, 300 ms after the last keystroke.
            loadRunnable = Runnable {
                queryUsers(pagination)?.then(handlerFor(pagination))
            }
            postDelayed2(loadRunnable!!, 300L)
        }
    }

    open fun onEmpty() {}

    override fun onBackPressed(): Boolean {
        finish()
        return true
    }
}
