package com.talrato.placey.ui.post

import android.view.View
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.sdk.Pagination

open class PostPage<PageType> : LayerFragment(), PostCubePresenter.Listener, ChitChatLayoutManager.ChatLayoutListener {

    interface PostsCallback<PageType> {
        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

    companion object {

        /**
         * This flag lives in the companion, so every PostPage instance shares it.
         */
        private var enabled: Boolean = false

        private val TAG: String = PostPage::class.java.simpleName

        fun isEnabled(): Boolean = enabled

        fun getTag(): String = TAG

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }

    private var isVisibleToUser: Boolean = false

    /**
     * Shows one slot per suggested user, up to three, and hides unused slots with GONE. For
     * example, two users bind slots 1 and 2 and hide slot 3.
     */
    private fun showSuggestions(post: Post, enabled: Boolean) {
        when (post.suggestUsers.size) {
            2 -> {
                // A slot already set INVISIBLE stays invisible. Only a GONE or VISIBLE slot is
                // made visible here.
                if (findViewCached(R.id.suggestion1).visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion1).visibility = View.VISIBLE
                }
                if (findViewCached(R.id.suggestion2).visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion2).visibility = View.VISIBLE
                }
                findViewCached(R.id.suggestion3).visibility = View.GONE
                bindSuggestion(findViewCached(R.id.suggestion1), post.suggestUsers[0], enabled)
                bindSuggestion(findViewCached(R.id.suggestion2), post.suggestUsers[1], enabled)
            }
            1 -> {
                if (findViewCached(R.id.suggestion1).visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion1).visibility = View.VISIBLE
                }
                findViewCached(R.id.suggestion2).apply { visibility = View.GONE }
                findViewCached(R.id.suggestion3).apply { visibility = View.GONE }
                bindSuggestion(findViewCached(R.id.suggestion1), post.suggestUsers[0], enabled)
            }
            // With no suggested users, all three slots keep whatever visibility and binding they
            // had before.
            0 -> {
                // do nothing
            }
            else -> {
                // With three or more users, only the first three are bound and the rest are
                // ignored.
                if (findViewCached(R.id.suggestion1).visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion1).visibility = View.VISIBLE
                }
                if (findViewCached(R.id.suggestion2).visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion2).visibility = View.VISIBLE
                }
                if (findViewCached(R.id.suggestion3).visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion3).visibility = View.VISIBLE
                }
                bindSuggestion(findViewCached(R.id.suggestion1), post.suggestUsers[0], enabled)
                bindSuggestion(findViewCached(R.id.suggestion2), post.suggestUsers[1], enabled)
                bindSuggestion(findViewCached(R.id.suggestion3), post.suggestUsers[2], enabled)
            }
        }
    }
}
