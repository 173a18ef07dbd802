/*
 * Shows a one-line "reposted by" summary for a repost and, when tapped, opens the reposters. At
 * the end of XML inflation it adds either the layout named by the rptt_a_layout attribute or a
 * default one, and looks up its text view by id. setRepost fills the text from the first two
 * reposter uids and the follower count and hides the view when there is nothing to show.
 * Navigation on tap needs a fragment, given through one of the longer setRepost overloads.
 * Callers' click listeners are stored and run after the view's own handling.
 */
package com.talrato.placey.widget.styled

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.Repost
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.post.EngagementsPage
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.PostApi

/**
 * Structure:
 *
 * FrameLayout
 * --TextView
 */
class RePostTipTextView : FrameLayout, View.OnClickListener {
    /**
     * -1 means no layout attribute was given and the default repost list layout is used.
     */
    private var layoutRes: Int = -1
    private var repostTextView: TextView? = null

    private var fragment: LayerFragment? = null
    private var repost: Repost? = null
    private var clickListener: View.OnClickListener? = null
    private var user: User? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RePostTipTextView)
        layoutRes = typedArray.getResourceId(R.styleable.RePostTipTextView_rptt_a_layout, -1)
        typedArray.recycle()
    }

    /**
     * With exactly one reposter the tap opens that user's profile. With any other count, including
     * zero, it loads the post behind repost.id and opens the engagements page. Nothing opens
     * without a fragment or, in the second case, without an id.
     */
    override fun onClick(v: View?) {

        val repost = this.repost
        Logger.log(
            logTag,
            "count: ${repost?.my_following_count} fragment:$fragment $repost"
        )

        if (repost != null) {
            val repostUserList = repost.reposterList
            repostUserList?.also {
                val firstReposter = if (it.isEmpty()) {
                    null
                } else {
                    it[0]
                }
                val size = it.size

                if (size == 1) {
                    // 單一反貼文使用者，直接push
                    val fragment = this.fragment
                    firstReposter?.let {
                        if (fragment != null) {
                            ProfilePageNew.openUser(fragment, it)
                        }
                    }
                } else {
                    val fragment = this.fragment
                    val repostId = repost.id
                    if (fragment != null && !repostId.isNullOrEmpty()) {
                        PostApi.getPost(repostId, "")
                            .then(object : ApiCallback<Post>() {
                                override fun onCompleted(post: Post) {
                                    // The fragment is read again when the post arrives, so
                                    // clearing it through setRepost in the meantime stops the
                                    // launch.
                                    val current = this@RePostTipTextView.fragment ?: return
                                    EngagementsPage.launch(
                                        current,
                                        post,
                                        1,
                                        this@RePostTipTextView.user
                                    )
                                }
                            })
                    }
                }
            }
        }

        // The caller's listener runs whether or not any navigation happened.
        this.clickListener?.onClick(v)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The content is added only in onFinishInflate, so repostTextView stays null until the
        // view has been inflated from XML and setRepost can then only change visibility.
        val v: View = if (layoutRes == -1) {
            inflate(getContext(), R.layout.repost_list_layout, this)
        } else {
            inflate(getContext(), layoutRes, this)
        }
        repostTextView = v.findViewById(R.id.repostby_textview)

        // Set on super because this class overrides setOnClickListener to store external listeners
        // instead.
        super.setOnClickListener { this@RePostTipTextView.onClick(this@RePostTipTextView) }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        this.clickListener = l
    }

    /**
     * user is kept only for the engagements page opened on tap.
     */
    fun setRepost(fragment: LayerFragment?, repost: Repost?, user: User?) {
        this.user = user
        this.setRepost(fragment, repost)
    }

    fun setRepost(fragment: LayerFragment?, repost: Repost?) {
        this.fragment = fragment
        this.setRepost(repost)
    }

    /**
     * Keeps any fragment and user set earlier; only the repost and the text change.
     */
    fun setRepost(repost: Repost?) {
        this.repost = repost

        var name1 = ""
        var name2 = ""
        // Cleared first so names from an earlier repost do not remain when the new one has no
        // reposters.
        repostTextView?.setText("")

        if (repost != null && repost.reposterList != null) {
            run {

                var flag = true
                // Takes the first two uids in list order; flag stops the scan after name2 is set.
                // An empty uid leaves its slot empty, and the next uid fills it.
                repost.reposterList!!.forEach {
                    if (flag) {
                        if (name1.isEmpty()) {
                            name1 = it.uid
                        } else if (name2.isEmpty()) {
                            name2 = it.uid
                            flag = false
                        }
                    }
                }
            }

            when (repost.reposterList!!.size) {
                0 -> this.visibility = View.GONE

                1 -> {
                    repostTextView?.text = resources.getString(
                        R.string.reposted_by_a, name1
                    )
                    this.visibility = View.VISIBLE
                }

                else -> {
                    // A null following count counts as 2 and so picks the two-name text. Example:
                    // 5 gives "a, b and 3 others", with the remainder never shown below 1.
                    if ((repost.my_following_count ?: 2) > 2) {
                        repostTextView?.text = resources.getString(
                            R.string.reposted_by_a_b_and_others,
                            name1,
                            name2,
                            ((repost.my_following_count ?: 3) - 2).coerceAtLeast(1).toString()
                        )
                        this.visibility = View.VISIBLE
                    } else {
                        repostTextView?.text = resources.getString(
                            R.string.reposted_by_a_and_b,
                            name1,
                            name2
                        )
                        this.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            this.visibility = View.GONE
        }
    }

    companion object {
        val logTag: String
            get() = RePostTipTextView::class.java.getSimpleName()
    }
}
