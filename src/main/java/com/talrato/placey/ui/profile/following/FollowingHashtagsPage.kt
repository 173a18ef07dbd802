/*
 * Lists the hashtags a user follows and lets the list be filtered by text, inside a parent
 * LayerFragment. fetchPage picks the full following list or a search, based on searchText. Each
 * response is parsed from its "hashtag_list" array and applied on the UI through postAction.
 * There, results for text that is no longer current are dropped, and the adapter's rows are
 * replaced in full or the empty state is shown. search clears the rows, resets firstPage and
 * reloads; the guard at the top of fetchPage lets a fetch through only while firstPage is true.
 */
package com.talrato.placey.ui.profile.following

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.styled.FollowButton
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.ShowroomApi
import com.google.common.collect.Lists
import com.google.gson.Gson
import org.json.JSONObject

class FollowingHashtagsPage : FollowingListFragment<HashtagInfo, Int>() {
    private var searchText = ""
    /**
     * Only ever set to empty in this class, so the guard in fetchPage depends on firstPage alone.
     */
    private var lastSearchText = ""
    private var firstPage = true

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
    }

    override fun createAdapter(): AppRecyclerView.ObjectListAdapter<HashtagInfo, *> = HashtagAdapter(this, Lists.newArrayList<HashtagInfo>())

    /**
     * view!! throws on a null view; the three child views are looked up once per holder.
     */
    class HashtagViewHolder(view: View?) : AppRecyclerView.ItemViewHolder(view!!) {
        val titleView: TextView = itemView.findViewById(R.id.textview)
        val countView: TextView = itemView.findViewById(R.id.textview2)
        val followButton: FollowButton = itemView.findViewById(R.id.followButton)
    }

    class HashtagAdapter(fragment: Fragment, objects: List<HashtagInfo>): AppRecyclerView.ObjectListAdapter<HashtagInfo, AppRecyclerView.ItemViewHolder>(fragment, objects) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
            val viewHolder =  HashtagViewHolder(inflateView(parent, R.layout.profile_hashtag_view_item))
            viewHolder.setOnItemClickListener(object : AppRecyclerView.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    val hashtag = getItem(position)
                    // Opens the hashtag from the parent fragment, which must be a LayerFragment or
                    // the cast throws.
                    HashtagPage.launch(getFragment<Fragment>().parentFragment as LayerFragment, hashtag.text,
                            HashtagPage.Source.Follow, null)
                }
            })
            return viewHolder
        }

        override fun onBindViewHolder(viewHolder: AppRecyclerView.ItemViewHolder, position: Int) {
            val hashtag: HashtagInfo = getItem(position)
            // Holders are recycled, so the padding is set on every bind. The first row gets an 8dp
            // top inset and every other row gets 0, with 16dp on both sides in all cases.
            if (position == 0) {
                viewHolder.itemView.setPadding(DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(16), 0)
            } else {
                viewHolder.itemView.setPadding(DisplayUtils.dpToPx(16), 0, DisplayUtils.dpToPx(16), 0)
            }
            if (viewHolder is HashtagViewHolder) {
                viewHolder.titleView.text = hashtag.text
                // The post count is shortened by formatCompactNumber before the localized posts
                // label is appended.
                val countdesc = formatCompactNumber(hashtag.hashtagCount.postCount)
                viewHolder.countView.text = "$countdesc ${getString(R.string.posts)}"
                viewHolder.followButton.apply {
                    init(getFragment<Fragment>().parentFragment as LayerFragment, false)
                    setData(hashtagInfo = hashtag)
                }
            }
        }
    }

    override fun fetchPage(user: User, pagination: Pagination<Int>?) {
        // After one fetch has run, later calls only stop the spinner. This lasts until search, or
        // a failed search, sets firstPage back to true.
        if (lastSearchText == "" && !firstPage) {
            swipeRefreshLayout.setLoading(false)
            return
        }
        firstPage = false

        if (searchText.isEmpty()) {
            ShowroomApi.getFollowingHashtags(user.id)
                    .then(object : ApiCallback<JSONObject>() {
                        override fun onCompleted(msg: JSONObject) {
                            val data = ArrayList<HashtagInfo>()
                            // A missing array gives an empty list and so the empty state. Each
                            // element is read as a string and mapped to HashtagInfo by Gson.
                            val list = msg.optJSONArray("hashtag_list")
                            if (list != null) {
                                for (i in 0 until list.length()) {
                                    data.add(Gson().fromJson(list.optString(i), HashtagInfo::class.java))
                                }
                            }
                            postAction {
                                // A search started while this request was running takes priority,
                                // so the unfiltered result is thrown away.
                                if (searchText.isNotEmpty()) return@postAction
                                swipeRefreshLayout.setLoading(false)
                                if (data.isEmpty()) {
                                    // The empty image and message are applied only when
                                    // updateEmptyVisibility(true) returns false. For another user
                                    // the message includes their uid.
                                    if (!updateEmptyVisibility(true)) {
                                        val msg = if (user.isMe) getString(R.string.no_following_hashtags_self) else getString(R.string.no_following_hashtags, user.uid)
                                        showEmptyState(R.drawable.ic_pic_no_hashtag_following_pic, R.string.follow_hashtags, msg)
                                    }
                                } else {
                                    updateEmptyVisibility(false)
                                    // The whole list comes in one response, so the old rows are
                                    // cleared rather than appended to.
                                    adapter.clearItems()
                                    adapter.appendItems(data)
                                }
                            }
                        }
                    })
        } else {
            queryWithSearchText(user, createPager())
        }
    }

    protected fun queryWithSearchText(user: User, pagination: Pagination<Int>?) {
        // Captured so that both callbacks can tell whether the text changed while the request was
        // running.
        val query = searchText
        ShowroomApi.searchFollowingHashtags(query, user.id)
                .then(object : ApiCallback<JSONObject>() {
                    override fun onCompleted(msg: JSONObject) {
                        val data = ArrayList<HashtagInfo>()
                        val list = msg.optJSONArray("hashtag_list")
                        if (list != null) {
                            for (i in 0 until list.length()) {
                                data.add(Gson().fromJson(list.optString(i), HashtagInfo::class.java))
                            }
                        }
                        postAction {
                            // A stale result, from text typed over since, leaves the list as it
                            // is.
                            if (query != searchText) return@postAction
                            swipeRefreshLayout.setLoading(false)
                            if (data.isEmpty()) {
                                if (!updateEmptyVisibility(true)) {
                                    val msg = if (user.isMe)
                                        getString(R.string.no_following_hashtags_self)
                                    else
                                        getString(R.string.no_following_hashtags, user.uid)
                                    showEmptyState(R.drawable.ic_pic_no_hashtag_following_pic, R.string.follow_hashtags, msg)
                                }
                            } else {
                                updateEmptyVisibility(false)
                                adapter.clearItems()
                                adapter.appendItems(data)
                            }
                        }
                    }

                    // A failed search is logged, the spinner stops, and the next fetch may retry it.
                    override fun onError(e: ResponseException) {
                        Logger.error(e)
                        postAction {
                            if (query != searchText) return@postAction
                            // Setting firstPage back to true lets the next fetchPage pass its
                            // guard and send the search again.
                            firstPage = true
                            swipeRefreshLayout.setLoading(false)
                        }
                    }
                })
    }

    fun search(searchText: String, enter: Boolean) {
        val adapter = listView.adapter as HashtagAdapter
        // Rows are cleared and the flags reset before searchText is assigned and loadItems runs.
        // The fetch that follows therefore passes the guard and takes the branch for the new text.
        adapter.clearItems()
        lastSearchText = ""
        firstPage = true
        this.searchText = searchText
        loadItems(user, null, enter)
    }

    companion object {
        private val TAG = FollowingHashtagsPage::class.java.simpleName
    }
}
