/*
 * Shows a reusable list of users for a fragment. Its listTag is passed back with every callback,
 * so one Listener can serve several lists and tell them apart. setupViews runs from onViewReady:
 * it builds a UserListAdapter over items, sets a load listener and fills or hides the empty-result
 * image and texts, so those three fields must be set before the view is ready. addUser and
 * replaceUsers hide the no-result layout once data arrives and put a "-2" row in front of the
 * users.
 */
package com.talrato.placey.ui.post.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.post.view.adapter.UserListAdapter
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout

class UserListView(fragment: LayerFragment,
                   userList: List<User>,
                   private val listTag: Int) : ViewFragment(fragment.requireContext()) {

    companion object {
        private val TAG: String = UserListView::class.java.simpleName
    }

    /**
     * The same list instance the caller passed in; setupViews builds the adapter over it.
     */
    val items: List<User> = userList

    // content of the empty-result layout
    var noResultImageResource: Int? = null
    var noResultTitle: String? = null
    var noResultDescription: String? = null

    // the first load request also triggers onRefresh
    private var canRefresh = true

    // Callback interface for elements interaction
    interface Listener {
        fun onRefresh(listTag: Int)
        fun onLoadMore(listTag: Int)
        fun onItemClick(listTag: Int, user: User)
        fun onItemLongClick(listTag: Int, user: User)
    }

    val adapter: UserListAdapter
        get() = findViewById<AppRecyclerView>(R.id.recyclerView).adapter as UserListAdapter

    /**
     * Skips the "-2" and "-1" marker rows: items [-2, a, b] give 2.
     */
    val realUserSize: Int
        get() {
            var size = 0
            for (user in items) {
                if (user.id != "-2" && user.id != "-1")
                    size += 1
            }
            return size
        }

    var listener: Listener? = null

    init {
        id = R.id.user_list_view
        // Set during construction so setupViews can use parentFragment!!.
        parentFragment = fragment
    }

    private fun setupViews() {
        // basic recyclerview
        val recyclerView = findViewById<AppRecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = AppLinearLayoutManager(recyclerView.context)
        recyclerView.itemAnimator = DefaultItemAnimator()

        val adapter = UserListAdapter(parentFragment!!, items)
        adapter.setHasStableIds(true)
        adapter.setItemListener(object : UserListAdapter.ItemListener {

            override fun onItemClick(user: User) {
                listener?.onItemClick(listTag, user)
            }

            override fun onItemLongClick(user: User) {
                listener?.onItemLongClick(listTag, user)
            }
        })

        recyclerView.adapter = adapter

        // load-more handling
        val listView = findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        listView.isEnabled = false
        listView.setOnLoadListener(object : AppSwipeRefreshLayout.OnLoadListener {
            override fun onLoad() {
                // The first onLoad sends onRefresh and then onLoadMore; every later one sends only
                // onLoadMore.
                if (canRefresh) {
                    canRefresh = false
                    listener?.onRefresh(listTag)
                }

                listener?.onLoadMore(listTag)
            }
        })
        // Starts in the loading state right after the listener is set.
        listView.setLoading(true)

        // A null image resource hides the image; the title and description below are hidden when
        // null or empty.
        noResultImageResource.also {
            if (it == null) {
                findViewById<ImageView>(R.id.imageview).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.imageview).setImageResource(it)
            }
        }

        noResultTitle.also {
            if (it.isNullOrEmpty()) {
                findViewById<TextView>(R.id.textview_title).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textview_title).text = it
            }
        }

        noResultDescription.also {
            if (it.isNullOrEmpty()) {
                findViewById<TextView>(R.id.textview_description).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textview_description).text = it
            }
        }
    }

    override fun onViewReady(view: View) {
        super.onViewReady(view)
        setupViews()
    }

    override val layoutResource: Int get() = R.layout.user_list_view

    fun setLoadEnabled(enabled: Boolean) {
        findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setLoadEnabled(enabled)
    }

    fun setLoading(loading: Boolean) {
        findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setLoading(loading)
    }

    fun addUser(user: User) {
        // The "-2" row is appended only while the no-result layout is visible, so it goes in once,
        // ahead of the first user.
        if (findViewById<View>(R.id.noResultLayout).visibility == View.VISIBLE) {
            findViewById<View>(R.id.noResultLayout).visibility = View.GONE
            adapter.appendItem(User("-2", "", ""))
        }
        adapter.appendItem(user)
    }

    /**
     * Example: [a, b] arriving while the no-result layout is visible becomes [-2, a, b] and hides
     * the layout; if the layout is already hidden the list is used as given.
     */
    fun replaceUsers(list: List<User>) {
        val newItems = list.toMutableList()
        // An empty list leaves the no-result layout as it is and still replaces the adapter's
        // items with an empty list.
        if (!list.isEmpty()) {
            if (findViewById<View>(R.id.noResultLayout).visibility == View.VISIBLE) {
                findViewById<View>(R.id.noResultLayout).visibility = View.GONE
                newItems.add(0, User("-2", "", ""))
            }
        }

        adapter.setItems(newItems)
    }
}
