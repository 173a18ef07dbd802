/*
 * Base RelativeLayout for profile sections that list items. Construction inflates the shared
 * layout, binds it with ButterKnife, hides the empty state and then calls the subclass's
 * setupContent. Subclasses then call showEmptyContent or hideEmptyContent. showEmptyContent picks
 * its icon and text from whether the user is the viewer, is followed, or is private.
 */
package com.talrato.placey.ui.profile.vh.sub

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import butterknife.ButterKnife
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.adapter.ProfileAdapter

abstract class BaseItemView<T>(val fragment: LayerFragment, protected var title: String, protected var user: User, var items: List<T>) : RelativeLayout(fragment.context) {

    /**
     * Not set during construction, so reading it from setupContent throws
     * UninitializedPropertyAccessException.
     */
    lateinit var actionDelegate: ProfileAdapter.ActionDelegate

    init {
        // setup calls setupContent from here, before subclass property initializers run, so
        // subclass fields are still unset at that point.
        setup(fragment.requireContext())
    }

    /**
     * The result depends only on the fragment type and items: share_moments for a ProfilePageNew
     * with no items, otherwise share_moments_and_repost.
     */
    private fun getShareMomentsResId(hasActivity: Boolean): Int {
        return if (fragment is ProfilePageNew && items.isEmpty()) {
            R.string.share_moments
        }
        else  {
            R.string.share_moments_and_repost
        }
    }

    private fun setup(context: Context) {
        // Inflating without a parent drops the root's XML layout params, so addView supplies full
        // width and wrap height.
        val view = LayoutInflater.from(context).inflate(R.layout.videos_collections_view, null)
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        ButterKnife.bind(this, view)
        // The empty state starts hidden; only showEmptyContent reveals it.
        findViewById<View>(R.id.noActivityView).visibility = View.GONE
        findViewById<View>(R.id.emptyDivider).visibility = View.GONE

        setupContent()
    }

    abstract fun setupContent()

    /**
     * Hides only the container and divider; the icon and text views keep whatever visibility
     * showEmptyContent last gave them.
     */
    protected fun hideEmptyContent() {
        findViewById<View>(R.id.noActivityView).visibility = View.GONE
        findViewById<View>(R.id.emptyDivider).visibility = View.GONE
    }

    /**
     * Makes every empty-state view visible first, then each branch below hides or fills the ones
     * it needs.
     */
    protected fun showEmptyContent(hasActivity: Boolean) {
        findViewById<View>(R.id.noActivityView).visibility = View.VISIBLE
        val emptyIconImageView = findViewById<ImageView>(R.id.emptyIconImageView)
        emptyIconImageView.visibility = View.VISIBLE
        val emptyTitleTextView = findViewById<TextView>(R.id.emptyTitleTextView)
        emptyTitleTextView.visibility = View.VISIBLE
        val emptyDescriptionTextView = findViewById<TextView>(R.id.emptyDescriptionTextView)
        emptyDescriptionTextView.visibility = View.VISIBLE
        findViewById<View>(R.id.emptyDivider).visibility = View.VISIBLE

        Logger.info("BaseItemView", "showEmptyContent { isMe: ${user.isMe}, isFollowing: ${user.isFollowing}, user.isPrivate: ${user.isPrivate}}")
        // Own profile: no icon, a plain 14sp title and a description chosen by
        // getShareMomentsResId.
        if (user.isMe) {
            emptyIconImageView.visibility = View.GONE
            emptyTitleTextView.setTypeface(emptyTitleTextView.typeface, android.graphics.Typeface.NORMAL)
            emptyTitleTextView.textSize = 14f
            emptyTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.label_l1))
            emptyTitleTextView.setText(R.string.profile_publish_videos)
            emptyDescriptionTextView.setText(getShareMomentsResId(hasActivity))
            emptyDescriptionTextView.visibility = View.VISIBLE
            emptyDescriptionTextView.setTextColor(ContextCompat.getColor(context, R.color.label_l2))
        }
        else {
            // Followed user: the description shows no_activity when hasActivity is true, otherwise
            // no_post.
            if (user.isFollowing) {
                emptyIconImageView.setImageResource(R.drawable.no_activity_pic_profile)
                emptyTitleTextView.visibility = View.GONE

                emptyDescriptionTextView.setText(if (hasActivity) R.string.no_activity else R.string.no_post)
            }
            else {
                // Private account the viewer does not follow: show the private icon, title and
                // explanation instead of an empty-content message.
                if (user.isPrivate) {
                    emptyIconImageView.setImageResource(R.drawable.pic_private_account)
                    emptyTitleTextView.setText(R.string.profile_private_account)
                    emptyDescriptionTextView.setText(R.string.profile_private_account_desc)
                }
                else {
                    emptyIconImageView.setImageResource(R.drawable.no_activity_pic_profile)
                    emptyTitleTextView.visibility = View.GONE
                    emptyDescriptionTextView.setText(if (hasActivity) R.string.no_activity else R.string.no_post)
                }
            }
        }
    }
}
