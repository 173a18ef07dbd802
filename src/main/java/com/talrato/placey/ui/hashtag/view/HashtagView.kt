/*
 * Shows a hashtag's posts in a three-column grid and loads more whenever the list can no longer
 * scroll down. It asks for posts inside bounds when bounds is given, and for all of the hashtag's
 * posts otherwise. posts is the one list the grid adapter reads: loadMore appends to it,
 * updatePostAction edits it in place, and each change is reported to the adapter with the matching
 * notify call.
 */
package com.talrato.placey.ui.hashtag.view

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.sdk.api.Geo

/**
 * The body of HashtagPage: a three-column grid of the hashtag's posts,
 * within the map viewport when the page was opened with one, paged as it scrolls; a post opens the
 * post page. Feed updates from other screens replace or remove the post shown here.
 */
class HashtagView(
    private val fragment: LayerFragment,
    val hashtag: String,
    val source: HashtagPage.Source,
    private val bounds: LatLngBounds?,
) : FrameLayout(fragment.requireContext()) {

    /**
     * Backs the grid adapter and changes only in loadMore's posted action and in updatePostAction,
     * each followed by a notify call.
     */
    private val posts = ArrayList<Post>()
    private val pagination = Pagination.create<String>(30)
    /**
     * Set while a request is out, so repeated scroll events at the bottom start only one request;
     * cleared on both success and error.
     */
    private var loading = false
    private val listView = RecyclerView(context)

    init {
        listView.layoutManager = GridLayoutManager(context, 3)
        listView.adapter = PostGridAdapter()
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the last row is reached.
                if (!recyclerView.canScrollVertically(1)) loadMore()
            }
        })
        addView(listView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The first request is made on creation.
        loadMore()
    }

    private fun loadMore() {
        // Also stops once the pagination reports nothing more.
        if (loading || !pagination.hasMore()) return
        loading = true
        val request = if (bounds != null) Geo.getHashtagPostsInBounds(hashtag, bounds, pagination)
                      else Geo.getHashtagPosts(hashtag, pagination)
        request.then(object : ApiCallback<List<Post>>() {
            override fun onCompleted(result: List<Post>) {
                fragment.postAction {
                    loading = false
                    val start = posts.size
                    // Posts already shown are dropped by equals, so overlapping pages do not
                    // repeat tiles: with 30 shown and a page of 30 that has 2 already present, 28
                    // are added and reported as inserted from position 30.
                    posts.addAll(result.filter { it !in posts })
                    listView.adapter?.notifyItemRangeInserted(start, posts.size - start)
                }
            }

            override fun onError(e: com.talrato.sdk.ResponseException) {
                Logger.warn(TAG, "hashtag posts #$hashtag: $e")
                // Only the flag is reset, so the next scroll to the bottom can request again.
                fragment.postAction { loading = false }
            }
        })
    }

    /** "delete" drops the post; any other action shows the updated copy in its place. */
    fun updatePostAction(action: String?, post: Post?) {
        if (post == null) return
        // indexOf uses equals, so the updated copy must compare equal to the shown post to be
        // found; posts not in this grid are ignored.
        val index = posts.indexOf(post)
        if (index < 0) return
        if (action == "delete") {
            posts.removeAt(index)
            listView.adapter?.notifyItemRemoved(index)
        } else {
            posts[index] = post
            listView.adapter?.notifyItemChanged(index)
        }
    }

    fun onClosePresenter(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        Logger.debug(TAG, "onClosePresenter { presenter: $presenter, source: $viewSource }")
    }

    private inner class PostGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val image = ImageView(parent.context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            // Each cell fills its column, is 160 dp tall and crops its cover to fit.
            image.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(160))
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val post = posts[position]
            val image = holder.itemView as ImageView
            FeedUtils.loadPostCoverSimple(image.context, post, image)
            // The click opens the post bound at this moment; rebinding replaces the listener.
            image.setOnClickListener { PostPage.openPost(fragment, post) }
        }

        override fun getItemCount(): Int = posts.size
    }

    companion object {
        private val TAG = HashtagView::class.java.simpleName
    }
}
