/*
 * Lists the users who collected a feed, paging through FeedApi.getCollectors with a string cursor.
 * launch sets mFeed and the optional user before the page starts, and onFragmentCreated pins that
 * user as the first row. queryUsers and its callback share nextCursor and firstLoadPending: the
 * flag lets the first request go out with an empty cursor, and after that an empty cursor means
 * the last page was reached.
 */
package com.talrato.placey.ui.post

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.ui.common.RelationshipPage
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.api.FeedApi

class CollectorListPage : RelationshipPage<Int>() {

  /**
   * Optional user who is pinned at row 0 and removed from every fetched page, so it appears only
   * once.
   */
  protected var user: User? = null
  protected lateinit var mFeed: Feed

  private var nextCursor = ""

  private var firstLoadPending = true

  companion object {
    fun launch(fragment: LayerFragment, feed: Feed, user: User? = null) {
      CollectorListPage().also {
        it.mFeed = feed
        it.user = user
      }.let {
        fragment.startFragment(it, bundleOf("title" to fragment.getString(R.string.collected_by)))
      }
    }
  }

  override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
    super.onFragmentCreated(view, savedInstanceState)

    user?.let { adapter.insertItem(0, it) }

    // A showroom change clears the paging state and runs the search again from the first page.
    LocalBroadcast.register(context, showroomReceiver, "ev.ShowroomChanged")
  }

  override fun onDestroyFragment(view: View) {
    super.onDestroyFragment(view)

    LocalBroadcast.unregister(context, showroomReceiver)
  }

  private val showroomReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        "ev.ShowroomChanged" -> {
          // Both must be reset together, because an empty cursor with firstLoadPending still false
          // would make queryUsers return the empty source.
          nextCursor = ""
          firstLoadPending = true
          search(searchText, true)
        }
      }
    }
  }

  override fun queryUsers(pagination: Pagination<Int>): ApiCallback<List<User>> {
    // Once the last page has been loaded, nothing more is fetched
    if (nextCursor == "" && !firstLoadPending) {
      return EmptyUserListSource()
    }
    firstLoadPending = false

    return FeedApi.getCollectors(mFeed.id, nextCursor)
        .into(object : ApiCallback<Pair<List<User>, String>>() {
          override fun onCompleted(data: Pair<List<User>, String>) {
            // Copied to a mutable list so the pinned user can be removed without changing the
            // response.
            val users = data.first.toMutableList()
            nextCursor = data.second

            // 先將自己移出列表
            user?.let { users.remove(it) }

            // 沒有下一頁了
            if (data.second == "") {
              pagination.setHasMore(false)
              // With 20 rows already shown, 5 users in the final page and collectedCount 30, 25 <
              // 30, so a User with id "-1" is appended after the real rows.
              if (adapter.itemCount + data.first.size < mFeed.collectedCount)
                users.add(User("-1", "", ""))
            }

            complete(users)
          }
        })
  }

  /**
   * Its onCompleted ignores the data it receives and completes with an empty list.
   */
  private class EmptyUserListSource : ApiCallback<List<User>>() {
    override fun onCompleted(data: List<User>) {
      complete(emptyList<User>())
    }
  }
}
