/*
 * Shows one post's comment thread in a RecyclerView panel with an input bar, and sends new replies
 * and sub replies. The nested CommentAdapter turns each Reply into a run of rows: optional Int
 * marker rows, the sub reply or a filtered-text marker, then the reply itself. getItemViewType
 * maps these objects to view types 0 to 6. As the user types, a TextWatcher finds the @ or # token
 * under the cursor, stores its span in tagStart and tagEnd, and picks the emoji, hashtag or user
 * picker through setTagMode; a picker click rewrites that span. A send inserts a local row marked
 * as posting, which the server result later replaces or marks failed, matched by localCreatedAt.
 */
package com.talrato.placey.ui.post.view.commentview

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.home.explore.ExploreBaseView
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.ChangeUidUtils
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.KeyboardUtil
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.AppEditText
import com.talrato.placey.util.ToastUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.TranslationApi
import kotlinx.android.synthetic.main.post_comments_page.view.*

@SuppressLint("ViewConstructor")
class NewCommentView(fragment: LayerFragment) : ExploreBaseView(fragment) {

    // The post whose comments are shown. It is lateinit and initAdapter reads it, so create
    // assigns it before show().
    lateinit var mPost: Post
    // Passed unchanged, with mReplyCAt, to every PostApi.listReplies call in queryReplies. create
    // sets both values.
    var mCommentCAt: Long = 0
    var mReplyCAt: Long = 0
    // When null, queryHashtags only filters the local hashtag history and never calls the server.
    var mLocation: GeoInfo? = null

    // Set in onCreateView to the inflated recyclerView and handed to setVerticalRecyclerView.
    var commentsList: RecyclerView? = null
    // Called with getState() after every view state change reported to the listener set in
    // onViewCreated.
    var onViewStateChangeCallback: ((Int) -> Unit)? = null

    // When true, attach and detach switch the window's soft input mode. create sets it to false
    // for each view it builds.
    var changeInputMode = true
    // Screen Y of the input bar from the last keyboard check. -1 means the next layout pass only
    // records a baseline.
    private var inputCommentPosY: Int = -1
    // Becomes true when a page of older replies comes back empty. From then on onScrolled stops
    // asking for older pages and isVerticalAtTop returns false. Any non-empty page sets it back to
    // false.
    internal var loadingOld = false

    // The latest hashtag or user query posted to the message queue. It is removed before a new one
    // is posted, so a query that has not run yet is dropped when the prefix changes.
    private var pendingQuery: Runnable? = null
    // Index of the @ or # character of the current token. tagEnd is the exclusive end of the typed
    // token. insertHashtag and insertRecommendUser replace this range.
    private var tagStart: Int = 0
    private var tagEnd: Int = 0

    // Maps tag text to its post count as a string and is persisted through UserPrefs.
    internal var hashtagHistoryList: LinkedHashMap<String, String> = LinkedHashMap()
    // Every hashtag returned by the server in this view's lifetime, with refreshed counts.
    // filterHashtagHistory matches typed prefixes against it.
    internal var hashtagSearchedHistoryList: MutableList<HashtagInfo> = ArrayList()
    // Prefix of the query in flight. setTagMode sets it to null for USER_INPUT and EMOJI_PICKER,
    // and API callbacks then drop their results. queryHashtags also skips a prefix equal to it.
    internal var currentStartWith: String? = null
    // Set by insertHashtag so the focus loss caused by tapping a hashtag does not hide the
    // pickers. The focus listener clears it on every focus change.
    internal var hashtagInserted = false
    // Kept in a field so showSubReplyHint and hideSubReplyHint can detach it while they rewrite
    // the text, and so the rewrite does not open pickers.
    private var textWatcher: TextWatcher? = null

    internal lateinit var mAdapter: CommentAdapter
    // The top-level reply that a new sub reply is sent under. The reply buttons set it, and the
    // input listener reads it while the sub reply hint is visible.
    private var replyTarget: Reply? = null
    private var subReplyTarget: SubReply? = null

    // Set to false while the keyboard opens after a tap on the input. This stops onScrolled, which
    // fires during the resize, from hiding the keyboard again.
    internal var allowHideKeyboard = true

    // Both paginations use pages of 10. oldPagination feeds queryOldReplies and newPagination
    // feeds queryNewReplies. reloadComments resets both.
    internal val oldPagination: Pagination<Long> = Pagination.create(10)
    internal val newPagination: Pagination<Long> = Pagination.create(10, true)

    // Created on first use, which requires an attached activity. onAttachedToWindow starts it and
    // onDetachedFromWindow stops it.
    private val keyboardUtil by lazy { KeyboardUtil(getActivity()!!, userInputView) }

    // Builds the adapter with an empty list. Row buttons call back into this listener, which logs
    // analytics under the ad or regular event name and then calls the API or opens the sub reply
    // hint. onViewCreated must call this before the adapter is attached to the RecyclerView.
    fun initAdapter() {
        mAdapter = CommentAdapter(this, ArrayList(), mPost, object : CommentAdapter.ButtonListener {
            override fun onLikeReply(reply: Reply) {
                if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) {
                    Analytics.logEvent("AdPost_CommentLike")
                } else {
                    Analytics.logEvent("Post_CommentLike")
                }
                // setReplayInfo flips like.status before calling this, so status 1 means the user
                // has just liked the reply, and that boolean is sent to the server.
                PostApi.likeReply(mPost.id, reply.createdAt, reply.like.status == 1)
            }

            override fun onReplyToReply(reply: Reply) {
                if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) {
                    Analytics.logEvent("AdPost_CommentReply")
                } else {
                    Analytics.logEvent("Post_CommentReply")
                }
                // A private post disables the edit text. Reply taps are then still logged but
                // change nothing.
                if (!userInputView.editText.isEnabled) return
                // showSubReplyHint rewrites the input to start with the mention. subReplyTarget
                // set to null marks an answer to the top-level reply itself.
                showSubReplyHint(reply.originator.uid)
                replyTarget = reply
                subReplyTarget = null
            }

            override fun onLikeSubReply(reply: Reply, subReply: SubReply) {
                if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) {
                    Analytics.logEvent("AdPost_CommentLike")
                } else {
                    Analytics.logEvent("Post_CommentLike")
                }
                PostApi.likeSubReply(mPost.id, reply.createdAt, subReply.createdAt, subReply.like.status == 1)
            }

            override fun onReplyToSubReply(reply: Reply, subReply: SubReply) {
                if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) {
                    Analytics.logEvent("AdPost_CommentReply")
                } else {
                    Analytics.logEvent("Post_CommentReply")
                }
                if (!userInputView.editText.isEnabled) return
                // The sub reply's author is mentioned, but the new sub reply is still filed under
                // the parent reply through replyTarget.
                showSubReplyHint(subReply.originator.uid)
                replyTarget = reply
                subReplyTarget = subReply
            }
        })
    }

    // The input listener uses this visibility to choose between sendSubReply and sendReply.
    private fun isSubReplyHintShown(): Boolean {
        return subReplyHintLayout.visibility == View.VISIBLE
    }

    // Logs the event even when emoji is null. The emoji is inserted at selectionStart, so a
    // selected range is kept and the emoji goes in front of it.
    private fun insertEmoji(emoji: String?) {
        if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) {
            Analytics.logEvent("AdPost_Comment_Emoji")
        } else {
            Analytics.logEvent("Post_Comment_Emoji")
        }
        if (emoji == null) {
            return
        }
        val editText = userInputView.editText
        val index = editText.selectionStart
        editText.text.insert(index, emoji)
    }

    // Shows matching local history at once, then sends a server query through the message queue.
    // currentStartWith changes only when a location is known, so without a location every
    // keystroke filters history again.
    private fun queryHashtags(startWith: String) {
        Logger.debug(TAG, "queryHashtagList startWith: $startWith currentStartWith: $currentStartWith mLocation: $mLocation")

        // Skips the request when the prefix has not changed. setTagMode clears currentStartWith,
        // so the same prefix is queried again after the picker closes.
        if (currentStartWith == startWith) {
            return
        }

        // Runs before the location check so history matches appear even when no server query will
        // be made.
        filterHashtagHistory(startWith)

        if (mLocation == null) return

        Logger.debug(TAG, "queryHashtagList startWith: $startWith currentStartWith: $currentStartWith")

        // Recorded before the request so the callback can tell that the picker was closed in the
        // meantime, which sets this to null.
        currentStartWith = startWith
        val query: () -> Unit = {
            PostApi.queryHashtags(startWith, mLocation).then(object : ApiCallback<List<HashtagInfo>>() {
                override fun onCompleted(result: List<HashtagInfo>) {
                    // Null means setTagMode closed the picker after the request was sent, so the
                    // results are dropped.
                    if (currentStartWith == null) return
                    updateHashtagHistory(result)
                    // An empty list would switch the mode to USER_INPUT through setHashtagList, so
                    // an empty server answer leaves the local matches on screen.
                    if (result.isNotEmpty()) {
                        setHashtagList(result)
                    }
                }
            })
        }

        // removeCallbacks cancels a query that is still waiting. The new Runnable is posted to the
        // view's queue, so the request starts on a later loop pass, not within this call.
        removeCallbacks(pendingQuery)
        pendingQuery = Runnable(query)
        post(pendingQuery!!)
    }

    // Runs from the swipe layout's load listener. Index 0 is the bottom row because the layout
    // manager is reversed, so newer replies are inserted there.
    private fun queryNewReplies() {
        Logger.debug(TAG, "queryNewReplies newPagination $newPagination")
        queryReplies(newPagination).then(object : ApiCallback<List<Reply>>() {
            override fun onCompleted(result: List<Reply>) {
                post {
                    // Row 0 of type 1 is the filtered notice added by showFilteredNotice. New
                    // replies go after it so the notice stays at index 0.
                    val pos = if (mAdapter.getItemViewType(0) == 1) 1 else 0
                    mAdapter.addReplies(pos, result)
                }
            }
        })
    }

    // Runs on pull-to-refresh and when scrolling nears the end of the list. Older replies are
    // appended at the end of the list.
    private fun queryOldReplies() {
        Logger.debug(TAG, "queryOldReplies oldPagination $oldPagination")
        swipeRefreshLayout.setRefreshing(true)
        queryReplies(oldPagination).then(object : ApiCallback<List<Reply>>() {
            override fun onCompleted(result: List<Reply>) {
                post {
                    // An empty page means there is nothing older, and loadingOld then blocks
                    // further automatic loading.
                    loadingOld = result.isEmpty()
                    mAdapter.addReplies(result)
                }
            }
        })
    }

    // Shared by both loaders. It stops the refresh and load indicators on success and on error,
    // and callers chain their own callback with then. The indicator updates go through post so
    // they run on the thread that owns the view.
    private fun queryReplies(pagination: Pagination<Long>): ApiCallback<List<Reply>> {
        return PostApi.listReplies(mPost.id, mCommentCAt, mReplyCAt, pagination)
                .then(object : ApiCallback<List<Reply>>() {
                    override fun onCompleted(result: List<Reply>) {
                        post {
                            swipeRefreshLayout.setRefreshing(false)
                            swipeRefreshLayout.setLoading(false)
                        }
                    }

                    override fun onError(error: ResponseException) {
                        super.onError(error)
                        post {
                            swipeRefreshLayout.setRefreshing(false)
                            swipeRefreshLayout.setLoading(false)
                        }
                    }
                })
    }

    // Updates two stores. The persisted map only has counts refreshed for tags it already holds,
    // stored as strings. The session list gains new tags and refreshes counts for tags it holds.
    // For example, with the map holding cafe to "12" and a result of cafe with 15 posts, the map
    // becomes "15" and is saved; a new tag tea joins only the session list.
    internal fun updateHashtagHistory(result: List<HashtagInfo>) {
        var needUpdate = false
        result.forEach {
            // Only keys already in the persisted history are updated; no new keys are added to it
            // here.
            if (hashtagHistoryList.containsKey(it.text) &&
                    hashtagHistoryList[it.text] != it.hashtagCount.postCount.toString()) {
                hashtagHistoryList[it.text] = it.hashtagCount.postCount.toString()
                needUpdate = true
            }
            var isContains = false
            // The whole list is scanned without a break, so every entry with the same text gets
            // the new count.
            hashtagSearchedHistoryList.forEach { historyHashtagInfo ->
                if (it.text == historyHashtagInfo.text) {
                    historyHashtagInfo.hashtagCount.postCount = it.hashtagCount.postCount
                    isContains = true
                }
            }
            if (!isContains) {
                hashtagSearchedHistoryList.add(it)
            }
        }
        // The map is written only when a stored count actually changed.
        if (needUpdate) {
            UserPrefs.getInstance(context).saveHashtagHistory(hashtagHistoryList)
        }
    }

    // An empty prefix, meaning the user typed only @, shows locally stored recommended users. Any
    // other prefix sends a deferred server query, as queryHashtags does. currentStartWith is set
    // in both cases.
    private fun queryRecommendUsers(startWith: String) {
        currentStartWith = startWith
        if (TextUtils.isEmpty(startWith)) {
            // The business of the post's place is offered only when the place is claimed and not
            // owned by the current user. It is passed to getRecommendUsers and also put first in
            // the list.
            val biz = if (mPost.geo.isClaimed() && !mPost.geo.isMine()) mPost.geo.biz else null
            val users = UserPrefs.getInstance(context).getRecommendUsers(biz)
            biz?.let {
                users.add(0, it)
            }
            setRecommendUserList(users)
            return
        }

        val query: () -> Unit = {
            PostApi.queryRecommendUsers(startWith).then(object : ApiCallback<List<User>>() {
                override fun onCompleted(result: List<User>) {
                    // Null means the user picker was closed after the request, so the results are
                    // ignored.
                    if (currentStartWith == null) return
                    setRecommendUserList(result)
                }
            })
        }

        removeCallbacks(pendingQuery)
        pendingQuery = Runnable(query)
        post(pendingQuery!!)
    }

    // Compares the prefix with each tag's text after removing one leading #. For example, both
    // "#cafe" and "cafe" match "ca". An empty prefix matches every entry.
    private fun filterHashtagHistory(startWith: String) {
        val historyList = hashtagSearchedHistoryList.filter {
            if (it.text.startsWith("#")) {
                it.text.substring(1).startsWith(startWith)
            } else {
                it.text.startsWith(startWith)
            }
        }
        // An empty match list switches the mode to USER_INPUT inside setHashtagList.
        setHashtagList(historyList)
    }

    // Runs on the UI thread because API callbacks call it. An empty list hides all pickers, but
    // the picker still receives the empty list.
    internal fun setHashtagList(list: List<HashtagInfo>) = runOnUiThread {
        if (list.isEmpty()) {
            setTagMode(USER_INPUT)
        }
        hashtagPicker.updateHashtags(list)
    }

    // An empty user list falls back to the emoji picker instead of hiding all pickers as the
    // hashtag path does.
    internal fun setRecommendUserList(list: List<User>) = runOnUiThread {
        if (list.isEmpty()) {
            setTagMode(EMOJI_PICKER)
        }
        recommendUserPicker.setUsers(list)
    }

    // At most one picker is visible after each call. USER_INPUT and EMOJI_PICKER also clear
    // currentStartWith, which makes pending query callbacks discard their results. The two picker
    // modes keep it.
    internal fun setTagMode(mode: Int) {
        Logger.debug(TAG, "setTagMode: $mode")
        when (mode) {
            EMOJI_PICKER -> {
                currentStartWith = null
                emojiPicker.visibility = View.VISIBLE
                recommendUserPicker.visibility = View.GONE
                hashtagPicker.visibility = View.GONE
            }
            USER_INPUT -> {
                currentStartWith = null
                emojiPicker.visibility = View.GONE
                recommendUserPicker.visibility = View.GONE
                hashtagPicker.visibility = View.GONE
            }
            HASHTAG_PICKER -> {
                emojiPicker.visibility = View.GONE
                recommendUserPicker.visibility = View.GONE
                hashtagPicker.visibility = View.VISIBLE
            }
            RECOMMEND_USER -> {
                emojiPicker.visibility = View.GONE
                recommendUserPicker.visibility = View.VISIBLE
                hashtagPicker.visibility = View.GONE
            }
        }
    }

    // Disabling the input also turns the reply buttons into no-ops, because onReplyToReply and
    // onReplyToSubReply check isEnabled.
    internal fun setUserInputEnabled(enabled: Boolean) {
        userInputView.editText.isEnabled = enabled
        userInputView.setHint(if (enabled) R.string.add_comment else R.string.comments_unavailable)
    }

    // serverKeyMessage values already reported since the last reloadComments, so each value is
    // logged and sent at most once.
    private val recordedServerKeys = mutableListOf<String>()

    // Runs when scrolling goes idle. It reports every fully visible Reply row whose
    // serverKeyMessage is not empty and has not been reported yet. Sub reply and marker rows are
    // skipped.
    private fun recordVisibleReplies() {
        val layoutMgr = recyclerView.layoutManager as LinearLayoutManager
        var firstVisibleItemPosition = layoutMgr.findFirstCompletelyVisibleItemPosition()
        val lastVisibleItemPosition = layoutMgr.findLastCompletelyVisibleItemPosition()
        Logger.debug(TAG, "onScrollStateChanged visible item first:$firstVisibleItemPosition last:$lastVisibleItemPosition")

        // -1 means no row is fully visible, so nothing is reported.
        if (firstVisibleItemPosition == -1) return

        // Visits both ends inclusive. For example, first 3 and last 5 visit positions 3, 4 and 5,
        // and the equality check breaks after 5.
        while (firstVisibleItemPosition <= lastVisibleItemPosition) {
            val item = mAdapter.getItem(firstVisibleItemPosition)
            if (item is Reply && item.serverKeyMessage.isNotEmpty() && !recordedServerKeys.contains(item.serverKeyMessage)) {
                recordedServerKeys.add(item.serverKeyMessage)
                Logger.debug(TAG, "send record serverKeyMessage: ${item.serverKeyMessage}")
                Analytics.logEvent(item.serverKeyMessage)
                // Sends the author id, the key and the reply's createdAt.
                EventApi2.sendRecord(item.originator.id, item.serverKeyMessage, null, null, null, null, null, null, null, null, null, null, null, item.createdAt)
            }
            if (firstVisibleItemPosition == lastVisibleItemPosition) {
                break
            }
            firstVisibleItemPosition++
        }
    }

    // Tracks the input bar position to tell when the soft keyboard opens or closes
    private val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val coordinate = IntArray(2)
            Logger.debug(TAG, "inputCommentListener inputCommentPosY:$inputCommentPosY coordinate[1]:${coordinate[1]}")
            userInputView.getLocationOnScreen(coordinate)

            // The first pass after the listener is added only stores the baseline position.
            if (inputCommentPosY < 0) {
                inputCommentPosY = coordinate[1]
            } else if (Math.abs(inputCommentPosY - coordinate[1]) >= 200) {
                if (coordinate[1] < inputCommentPosY) {
                    setTagMode(EMOJI_PICKER)
                } else if (coordinate[1] > inputCommentPosY) {
                    setTagMode(USER_INPUT)
                    if (userInputView.viewTreeObserver.isAlive) {
                        userInputView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
                inputCommentPosY = coordinate[1]
            }
        }
    }

    // Makes two passes. The first drops empty pieces between spaces, so runs of spaces become one.
    // The second drops empty lines. For example, "  hi   there\n\n\nyou " becomes "hi there" and
    // "you" joined by one newline. Tabs are kept, and blank input returns an empty string.
    private fun normalizeComment(content: CharSequence): String {
        var message = ""
        var line = ""

        content.trim().split(" ").forEach {
            if (TextUtils.isEmpty(it)) return@forEach
            line = if (TextUtils.isEmpty(line)) it else "$line $it"
        }

        line.split("\n").forEach {
            if (TextUtils.isEmpty(it)) return@forEach
            message = if (TextUtils.isEmpty(message)) it else "$message\n$it"
        }

        return message
    }

    // Sends a top-level reply with an optimistic row. A local Reply keyed by localCreatedAt = now
    // is inserted and scrolled into view, then replaced by the server's Reply on success or marked
    // failed on error. If that row is gone by then, for example after reloadComments, the result
    // is ignored.
    private fun sendReply(message: CharSequence) {
        val post = mPost
        // Ad posts also send an ad event with the place's business, the post and its campaign
        // fields.
        if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
            val geo = post.geo
            EventApi2.sendAdEvent(geo.biz.id, "242", post.id, geo.place.id, post.cmpId, 0, post.adId, post.placement)
            Analytics.logEvent("AdPost_CommentSent")
        } else {
            Analytics.logEvent("Post_CommentSent")
        }

        val now = System.currentTimeMillis()
        val comment = normalizeComment(message)

        val reply = Reply(UserConfig.getUser())
        reply.localCreatedAt = now
        reply.commentStatus = Reply.COMMENT_STATUS_POSTING
        reply.comment = comment

        // Keeps the filtered notice, when present at row 0, below the new reply, as
        // queryNewReplies does.
        val pos = if (mAdapter.getItemViewType(0) == 1) 1 else 0

        mAdapter.addReply(pos, reply)
        // Scrolls to the inserted row at the bottom of the reversed list so the posting state is
        // visible.
        recyclerView.scrollToPosition(pos)

        userInputView.editText.clearFocus()
        DisplayUtils.hideKeyboard(userInputView)

        // The text is normalized again for the request, which gives the same string stored in the
        // local row.
        PostUtils.addReply(context, mPost, normalizeComment(message)).then(object : ApiCallback<Reply>() {
            override fun onCompleted(result: Reply) {
                post {
                    // The row is found again by its local timestamp because rows may have moved
                    // while the request ran.
                    val index = mAdapter.indexOfLocalItem(now)
                    if (index != -1) {
                        // The server Reply goes through addReply, so toItems rebuilds its sub
                        // reply rows and markers.
                        mAdapter.removeItemAt(index)
                        mAdapter.addReply(index, result)
                    }
                }
            }

            override fun onError(error: ResponseException) {
                super.onError(error)
                post {
                    val index = mAdapter.indexOfLocalItem(now)
                    if (index != -1) {
                        (mAdapter.getItem(index) as Reply).commentStatus = Reply.COMMENT_STATUS_FAIL
                        mAdapter.notifyItemChanged(index)
                    }
                }
            }
        })
    }

    // Sends a sub reply in the same optimistic way as sendReply. The local row is placed into the
    // parent's run of rows by insertSubReply. On success the server SubReply replaces it in the
    // same position through insertItem, without running toItems.
    private fun sendSubReply(content: CharSequence, parentReply: Reply) {
        val post = mPost
        if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
            val geo = post.geo
            EventApi2.sendAdEvent(geo.biz.id, "242", post.id, geo.place.id, post.cmpId, 0, post.adId, post.placement)
            Analytics.logEvent("AdPost_CommentReplySent")
        } else {
            Analytics.logEvent("Post_CommentReplySent")
        }

        val now = System.currentTimeMillis()
        val comment = normalizeComment(content)

        val reply = SubReply(UserConfig.getUser())
        reply.localCreatedAt = now
        reply.commentStatus = Reply.COMMENT_STATUS_POSTING
        reply.comment = comment
        mAdapter.insertSubReply(parentReply, reply)

        // hasMoreSubReplies adds tempNewSubList.size to the expected total, so the local sub reply
        // counts as already shown.
        parentReply.subReplayInfo.tempNewSubList.add(0, reply)

        userInputView.editText.clearFocus()
        DisplayUtils.hideKeyboard(userInputView)

        PostUtils.addSubReply(context, mPost, comment, parentReply.createdAt).then(object : ApiCallback<SubReply>() {
            override fun onCompleted(result: SubReply) {
                post {
                    val index = mAdapter.indexOfLocalItem(now)
                    if (index != -1) {
                        mAdapter.removeItemAt(index)
                        mAdapter.insertItem(index, result)
                    }
                }
            }

            override fun onError(error: ResponseException) {
                super.onError(error)
                post {
                    val index = mAdapter.indexOfLocalItem(now)
                    if (index != -1) {
                        (mAdapter.getItem(index) as SubReply).commentStatus = Reply.COMMENT_STATUS_FAIL
                        mAdapter.notifyItemChanged(index)
                    }
                }
            }
        })
    }

    // Reloads one reply from the server and rebuilds its rows. removeSubReplyMenu uses it when the
    // deleted sub reply was the only one shown.
    internal fun refreshReply(reply: Reply) {
        LoadingIndicator.show(context)
        PostApi.getReply(mPost.id, reply.createdAt).then(object : ApiCallback<Pair<List<Reply>, Boolean>>() {
            override fun onCompleted(data: Pair<List<Reply>, Boolean>) {
                post {
                    LoadingIndicator.dismiss()
                    // Sub reply rows come before the reply in the list, so removing them shifts
                    // the reply's index. The index is therefore looked up only after this step.
                    mAdapter.removeSubReplyRows(reply)
                    val index = mAdapter.indexOfReply(reply.createdAt)
                    mAdapter.removeItemAt(index)
                    // The first reply of the response is inserted through addReply, so toItems
                    // creates its markers and first sub reply again.
                    mAdapter.addReply(index, data.first[0])
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                LoadingIndicator.dismiss()
            }
        })
    }

    // Inserts the picked hashtag at the token recorded by onTextChanged. tagStart >= tagEnd, as
    // with the initial 0 and 0, means no token was recorded, so the text is appended. Otherwise
    // everything after the # up to tagEnd is replaced.
    protected fun insertHashtag(hashtagInfo: HashtagInfo?) {
        if (hashtagInfo == null) return
        // Set before the text changes so the focus listener ignores the focus loss caused by
        // tapping the picker.
        hashtagInserted = true
        val editText = userInputView.editText
        if (tagStart >= tagEnd) {
            editText.text?.append(hashtagInfo.getHashText())
        } else {
            val start = editText.selectionStart
            val frontText = editText.text?.subSequence(0, tagStart + 1)?.toString()
            val frontTextLength = frontText?.length
            val endText = editText.text?.let { it.subSequence(tagEnd, it.length).toString() }
            // A trailing space is added unless the text after the token already starts with a
            // space or newline. For a text of cafe, "go #ca now" with tagStart 3 and tagEnd 6
            // becomes "go #cafe now", and "go #ca" becomes "go #cafe ".
            val tag = if (TextUtils.isEmpty(endText)) {
                "${hashtagInfo.text} "
            } else {
                if (endText!![0] == ' ' || endText[0] == '\n') {
                    hashtagInfo.text
                } else {
                    "${hashtagInfo.text} "
                }
            }
            editText.text?.replace(tagStart + 1, tagEnd, tag)
        }
    }

    // Records the user as recent, then rebuilds the whole text as the text before the @, the
    // mention @uid, and the text after tagEnd. For example, "hi @jo" becomes "hi @bob " and "hi
    // @jo there" becomes "hi @bob there". The rewrite fires the TextWatcher, and the final
    // setTagMode then shows the emoji picker.
    protected fun insertRecommendUser(user: User) {
        UserPrefs.getInstance(context).addRecentUser(user)
        val id = user.uid
        val editText = userInputView.editText
        val frontText = editText.text?.subSequence(0, tagStart)?.toString()
        val endText = editText.text?.let { it.subSequence(tagEnd, it.length).toString() }
        editText.editableText.clear()
        editText.editableText.append("$frontText@$id")
        if (TextUtils.isEmpty(endText)) {
            editText.editableText.append(" ")
        } else {
            editText.editableText.append(endText)
        }
        setTagMode(EMOJI_PICKER)
    }

    // Opens the keyboard for commenting once the login and terms check passes. If the check fails
    // it returns, and the lambda passed to it opens the keyboard 50 ms later. The change-uid
    // dialog is shown first when the uid was never modified and the app still flags the dialog.
    fun onUserInputButtonClick() {
        Logger.debug(TAG, "userInputButton click")
        val uidModified = UserConfig.getProfile().privateInfo.uidModified
        Logger.debug(TAG, "checkUidModified uidModified:$uidModified isShowChangeUidDialog:${ApplicationLoader.isShowChangeUidDialog()}")
        if (!UserUtils.checkLoginTermsOkWithAction(context, getParentFragment()!!) {
                    postDelayed({ showKeyboard() }, 50)
                }) {
            return
        }

        // Normal path. allowHideKeyboard stays false until the list shrinks by more than 100 px,
        // for example from 1600 to 900, and becomes true 500 ms after that. Scroll events caused
        // by the resize therefore do not close the keyboard again.
        if (uidModified || !ApplicationLoader.isShowChangeUidDialog()) {
            allowHideKeyboard = false
            val height = recyclerView.height
            recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val diff = Math.abs(recyclerView.height - height)
                    if (recyclerView.height < height && diff > 100) {
                        recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        postDelayed({ allowHideKeyboard = true }, 500)
                    }
                }
            })
            showKeyboard()
            return
        }

        // The flag is cleared first so the change-uid dialog appears at most once. Whether the uid
        // is changed or not, the keyboard opens once the dialog closes.
        ApplicationLoader.setShowChangeUidDialog(false)
        // Without a context on the parent fragment no dialog is shown, and the flag stays cleared.
        if (getParentFragment()!!.context != null) {
            ChangeUidUtils.showChangeUserNameDialog(getParentFragment()!!,
                { postDelayed({ showKeyboard() }, 100) },
                { postDelayed({ showKeyboard() }, 100) })
        }
    }

    // Only the post owner, the reply's author or an official user get the delete dialog; other
    // users get nothing on a long press. A confirmed delete removes the row 50 ms after the server
    // answers.
    fun showReplyMenu(reply: Reply) {
        if (mPost.owner.isMe || reply.originator.isMe || UserUtils.isOfficialUser()) {
            val dialog = DialogBuilder.create(context)
            dialog.setMessage(R.string.delete)
            dialog.setPositiveButton(R.string.ok) { _, _ ->
                LoadingIndicator.show(context)
                PostUtils.removeReply(context, mPost, reply).then(object : ApiCallback<Reply>() {
                    override fun onCompleted(deleted: Reply) {
                        LoadingIndicator.dismiss()
                        postDelayed({ mAdapter.removeReply(deleted) }, 50)
                    }

                    override fun onError(e: ResponseException) {
                        super.onError(e)
                        LoadingIndicator.dismiss()
                    }
                })
            }
            dialog.setNegativeButton()
            dialog.show()
        }
    }

    // Same permission rule as showReplyMenu, checked against the sub reply's author. After
    // deletion the adapter either removes the row or, when this was the only sub reply shown,
    // reloads the parent through refreshReply.
    fun showSubReplyMenu(reply: Reply, subReply: SubReply) {
        if (mPost.owner.isMe || subReply.originator.isMe || UserUtils.isOfficialUser()) {
            val dialog = DialogBuilder.create(context)
            dialog.setMessage(R.string.delete)
            dialog.setPositiveButton(R.string.ok) { _, _ ->
                LoadingIndicator.show(context)
                PostUtils.removeSubReply(context, mPost, reply, subReply).then(object : ApiCallback<SubReply>() {
                    override fun onCompleted(deleted: SubReply) {
                        LoadingIndicator.dismiss()
                        postDelayed({ mAdapter.removeSubReply(reply, subReply) { refreshReply(it) } }, 50)
                    }

                    override fun onError(e: ResponseException) {
                        super.onError(e)
                        LoadingIndicator.dismiss()
                    }
                })
            }
            dialog.setNegativeButton()
            dialog.show()
        }
    }

    // Removing the listener before adding it means it is registered only once. Clearing focus
    // before requesting it produces a focus change even when the input already had focus.
    fun showKeyboard() {
        Logger.debug(TAG, "NewCommentView showKeyboard")
        userInputView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        userInputView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        Logger.debug(TAG, "NewCommentView OnGlobalLayoutListener add inputCommentListener")
        userInputView.editText.clearFocus()
        userInputView.editText.requestFocus()
        DisplayUtils.showKeyboard(userInputView.editText)
    }

    // True only when the list is within 100 dp of scroll offset zero, old replies are neither
    // loading nor exhausted, the swipe layout exists and is neither refreshing nor loading, and
    // the adapter has items.
    override fun isVerticalAtTop() = !(recyclerView.computeVerticalScrollOffset() > DisplayUtils.dpToPx(100) || loadingOld
            || swipeRefreshLayout == null || swipeRefreshLayout.isRefreshing
            || swipeRefreshLayout.isLoading || mAdapter.isItemListEmpty())

    // ADJUST_RESIZE lets the window resize for the keyboard, which is what the position and height
    // checks in the layout listeners measure. When changeInputMode is false the window's mode is
    // left unchanged.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (changeInputMode) {
            getActivity()!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        keyboardUtil.start()
    }

    // Sets ADJUST_NOTHING on detach only when the attach step changed the mode.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (changeInputMode) {
            getActivity()!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        keyboardUtil.stop()
    }

    // State 1 pauses the page's video and turns off swiping in a PostCubePresenter parent. State 0
    // does the reverse. Other states are neither handled nor passed to super.
    override fun notifyViewStateChanged(state: Int, translation: Long) {
        val page = getParentFragment() as PostPage<*>
        when (state) {
            0 -> {
                page.videoController.setPaused(false)
                if (page.parentFragment is PostCubePresenter<*, *>) {
                    (page.parentFragment as PostCubePresenter<*, *>).setSwipeEnabled(true)
                }
                super.notifyViewStateChanged(0, translation)
            }
            1 -> {
                page.videoController.setPaused(true)
                if (page.parentFragment is PostCubePresenter<*, *>) {
                    (page.parentFragment as PostCubePresenter<*, *>).setSwipeEnabled(false)
                }
                super.notifyViewStateChanged(1, translation)
            }
        }
    }

    // Clears rows, both paginations and the reported analytics keys, then puts the swipe layout
    // into its loading state. create calls this when it reuses an existing view.
    fun reloadComments() {
        mAdapter.clearItems()
        oldPagination.reset()
        newPagination.reset()
        recordedServerKeys.clear()
        swipeRefreshLayout.setLoading(true)
    }

    fun setCommentPageVisible(show: Boolean) {
        commentPage.visibility = if (show) View.VISIBLE else View.GONE
    }

    // Detaches the keyboard layout listener so it does not stay registered on the view tree after
    // destruction.
    override fun onDestroy() {
        super.onDestroy()
        userInputView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    // Wires the input bar, the pickers and the list. initAdapter runs first because the listeners
    // and recyclerView.adapter below use mAdapter.
    override fun onViewCreated(innerView: View) {
        super.onViewCreated(innerView)

        initAdapter()

        // When the panel heads for state 0 the keyboard is hidden after 500 ms. The callback then
        // gets the current state.
        setOnViewStateChangeListener { _, _, target ->
            if (target == 0) {
                postDelayed({ KeyboardUtil.hideKeyboard(userInputView.editText) }, 500)
            }
            onViewStateChangeCallback?.invoke(getState())
        }

        headerView.setOnClickListener { notifyViewStateChanged(0) }
        // Returning false lets the click listener above still receive the tap after the keyboard
        // is hidden.
        headerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                userInputView.editText.clearFocus()
                DisplayUtils.hideKeyboard(userInputView)
            }
            return@setOnTouchListener false
        }

        if (mPost.isPrivate) {
            setUserInputEnabled(false)
        }
        // Losing focus hides the pickers unless the loss came from inserting a hashtag. The flag
        // is reset on every focus change.
        userInputView.editText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && !hashtagInserted) {
                setTagMode(USER_INPUT)
            }
            hashtagInserted = false
        }
        // The container and the edit text both go through the login and uid checks before the
        // keyboard opens.
        userInputView.setOnClickListener { onUserInputButtonClick() }
        userInputView.editText.setOnClickListener { onUserInputButtonClick() }
        // Offline input shows a toast and keeps the text. Blank input is ignored. Otherwise the
        // text is cleared before sending, and a visible sub reply hint sends a sub reply under
        // replyTarget, which the reply buttons set when they show the hint.
        userInputView.setOnInputListener { v, text ->
            Logger.debug(TAG, "userInputView setOnInputListener v:$v text:$text")
            if (!NetworkUtils.isConnected(context)) {
                ToastUtils.show(context, R.string.err_network_down)
                return@setOnInputListener
            }
            if (text.trim().isEmpty()) {
                return@setOnInputListener
            }
            v.clearText()

            if (isSubReplyHintShown()) {
                sendSubReply(text, replyTarget!!)
            } else {
                sendReply(text)
            }
        }
        // On each change, scans back from the end of the changed text to the nearest @ or # and
        // opens the matching picker. For example, typing a into "hi #c" gives start 5 and count 1.
        // The scan reads a, c and then #, preceded by a space, so tagStart is 3, tagEnd is 6 and
        // queryHashtags gets "ca".
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()) {
                    val index = start + count
                    // Only a single inserted space matches here. A deletion has count 0, gives an
                    // empty subsequence and still scans.
                    if (!TextUtils.equals(" ", s.subSequence(start, index))) {
                        Logger.verbose(TAG, "[onTextChanged] start: $start, count: $count index: $index")
                        var position = index
                        var isHitEnter = false
                        var isHashTag = false
                        // If the scan reaches the start without finding a space or tag character,
                        // the picker mode is left unchanged and only the hint check below runs.
                        while (position > 0) {
                            val lastChar = s.subSequence(position - 1, position).toString()
                            Logger.verbose(TAG, "[onTextChanged] lastChar: $lastChar")
                            // A space before any tag character means the cursor is not inside a
                            // token.
                            if (TextUtils.equals(" ", lastChar)) {
                                setTagMode(EMOJI_PICKER)
                                return
                            }
                            if (TextUtils.equals("@", lastChar) || TextUtils.equals("#", lastChar)) {
                                // At the start of the text the character before is treated as a
                                // space, so a leading @ or # starts a token.
                                val charBefore = if (position > 1) s.subSequence(position - 2, position - 1).toString() else " "
                                // A tag character glued to other text, as in a@b, hides the
                                // pickers instead of opening one.
                                if (!TextUtils.equals(charBefore, " ") && !TextUtils.equals(charBefore, "\n")) {
                                    setTagMode(USER_INPUT)
                                    return
                                }
                                position--
                                isHashTag = TextUtils.equals("#", lastChar)
                                isHitEnter = true
                                break
                            }
                            position--
                        }

                        if (isHitEnter) {
                            // Any exception while reading the token falls back to the recommended
                            // user list for an empty prefix.
                            try {
                                tagStart = position
                                tagEnd = index
                                val tag = s.subSequence(tagStart + 1, tagEnd).toString()
                                Logger.verbose(TAG, "[onTextChanged] tag: $tag, startOfTag: $tagStart, endOfTag: $tagEnd, isHashtag: $isHashTag")
                                if (isHashTag) {
                                    setTagMode(HASHTAG_PICKER)
                                    hashtagPicker.clearItems()
                                    // The trim removes whitespace and control characters,
                                    // everything up to and including the space character, from
                                    // both ends.
                                    queryHashtags(tag.trim { it <= ' ' })
                                } else {
                                    setTagMode(RECOMMEND_USER)
                                    recommendUserPicker.resetUsers()
                                    queryRecommendUsers(tag.trim { it <= ' ' })
                                }
                            } catch (exception: Exception) {
                                exception.printStackTrace()
                                queryRecommendUsers("")
                            }
                        }

                        // The tag holds the mention added by showSubReplyHint. If the user has
                        // deleted that mention, the hint is hidden without rewriting the text.
                        if (subReplyToTextView.tag != null) {
                            val curText = s.toString()
                            val repliedToText = subReplyToTextView.tag.toString().trim()
                            if (!curText.contains(repliedToText)) {
                                hideSubReplyHint(false)
                            }
                        }
                        return
                    }
                }
                // Reached when the text is empty or a single space was typed.
                setTagMode(EMOJI_PICKER)
            }
        }
        userInputView.editText.addTextChangedListener(textWatcher)
        // The search action is ignored and the back key is not consumed.
        userInputView.setOnEditListener(object : AppEditText.EditTextListener {
            override fun onSearchAction(view: android.widget.EditText) {}
            override fun onBackKey(view: android.widget.EditText): Boolean = false
        })

        val swipeRefreshLayout = this.swipeRefreshLayout
        val recyclerView = this.recyclerView
        // reverseLayout puts index 0 at the bottom next to the input bar. Replies inserted at 0
        // therefore appear at the bottom and appended older pages appear above.
        val layoutManager = AppLinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, true)
        layoutManager.setStackFromEnd(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = mAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Reports visible replies only once scrolling has stopped, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recordVisibleReplies()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fetches the next older page when the offset is within 100 dp of zero, dy is not
                // positive, nothing is refreshing or loading, the list has items and an empty page
                // has not ended loading.
                if (!loadingOld && recyclerView.computeVerticalScrollOffset() <= DisplayUtils.dpToPx(100)
                        && dy <= 0 && swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing &&
                        !swipeRefreshLayout.isLoading && !mAdapter.isItemListEmpty()) {
                    queryOldReplies()
                }
                val inputView = userInputView
                // Any scroll hides the keyboard, except during the opening sequence in
                // onUserInputButtonClick.
                if (inputView != null && inputView.editText.hasFocus() && allowHideKeyboard) {
                    inputView.editText.clearFocus()
                    DisplayUtils.hideKeyboard(inputView)
                }
            }
        })

        // Pull-to-refresh loads older replies and the load listener loads newer ones. Loading
        // starts in the loading state.
        swipeRefreshLayout.setOnRefreshListener { queryOldReplies() }
        swipeRefreshLayout.setOnLoadListener { queryNewReplies() }
        swipeRefreshLayout.setLoading(true)

        // Hiding with true also strips the leading mention from the input. Both targets are
        // cleared so the next send is a top-level reply.
        closeSubReplyButton.setOnClickListener {
            Logger.debug(TAG, "closeSubReplyButton click")
            hideSubReplyHint(true)
            replyTarget = null
            subReplyTarget = null
        }

        emojiPicker.setOnEmojiClickCallback {
            insertEmoji(it)
        }
        recommendUserPicker.setOnUserClickCallback {
            insertRecommendUser(it)
        }
        hashtagPicker.setOnHashtagClickCallback {
            insertHashtag(it)
        }
        // The user picker gets its text color and starts with an empty user list.
        recommendUserPicker.setTextColor(ContextCompat.getColor(context, R.color.label_l2))
        recommendUserPicker.resetUsers()
    }

    // The watcher is detached during the rewrite so it does not open pickers. A leading mention is
    // swapped: "@ann hi" with uid "bob" becomes "@bob hi ". Otherwise the text is prefixed, so "hi"
    // becomes "@bob hi ".
    private fun showSubReplyHint(uid: String) {
        subReplyHintLayout.visibility = View.VISIBLE
        subReplyToTextView.text = context.getString(R.string.reply_replying_to, "@$uid")
        // The tag lets onTextChanged detect when the mention has been deleted.
        subReplyToTextView.tag = "@$uid"
        userInputView.editText.removeTextChangedListener(textWatcher)
        val text = userInputView.editText.text.toString().trim()
        if (text.startsWith("@")) {
            // The text is split on single spaces, so doubled spaces keep an empty piece and come
            // back unchanged after the first word is swapped.
            val textArr = text.split(" ")
            userInputView.editText.editableText.clear()
            userInputView.editText.editableText.append("@$uid")
            for (index in 1 until textArr.size) {
                userInputView.editText.editableText.append(" ${textArr[index]}")
            }
            userInputView.editText.editableText.append(" ")
        } else {
            userInputView.editText.editableText.clear()
            userInputView.editText.editableText.append("@$uid")
            userInputView.editText.editableText.append(" $text ")
        }
        // The input is focused and the keyboard opened so the user can type the reply at once. The
        // watcher is re-attached only after the rewrite.
        userInputView.editText.isFocusable = true
        userInputView.editText.requestFocus()
        KeyboardUtil.showKeyboard(userInputView.editText)
        userInputView.editText.addTextChangedListener(textWatcher)
    }

    // Hides the hint and sets its tag to empty. With updateText true, a leading word starting with
    // @ is dropped and the rest is rejoined with single spaces, so "@bob hi there" becomes "hi
    // there". Text without a leading @ is left unchanged, and false leaves the text untouched.
    internal fun hideSubReplyHint(updateText: Boolean) {
        subReplyHintLayout.visibility = View.GONE
        subReplyToTextView.tag = ""
        if (updateText) {
            userInputView.editText.removeTextChangedListener(textWatcher)
            val text = userInputView.editText.text.toString().trim()

            if (text.startsWith("@")) {
                val textArr = text.split(" ")
                userInputView.editText.editableText.clear()
                for (index in 1 until textArr.size) {
                    if (index != 1) {
                        userInputView.editText.editableText.append(" ")
                    }
                    userInputView.editText.editableText.append(textArr[index])
                }
            }

            userInputView.editText.addTextChangedListener(textWatcher)
        }
    }

    // Inflates the comments page and registers its RecyclerView with the base view as the vertical
    // scrolling list.
    override fun onCreateView(context: Context): View {
        val view = inflate(context, R.layout.post_comments_page, null)
        commentsList = view.recyclerView
        setVerticalRecyclerView(commentsList)
        return view
    }

    // The panel always uses the full screen height.
    override fun getPanelHeight(): Int = DisplayUtils.getScreenHeight()

    // Keeps all rows in one list of objects. A Reply is type 0 and a SubReply is type 2. An Int
    // row is a marker whose value is its type: 1 filtered notice, 3 and 4 view-more buttons, 5
    // hide-replies button, 6 filtered sub reply text. Each reply's rows come before it in the
    // list. The base adapter starts empty, and init adds replyList through toItems.
    class CommentAdapter(commentsView: NewCommentView, replyList: List<Reply>,
                         private val post: Post,
                         onButtonClickListener: ButtonListener)
        : AppRecyclerView.ObjectListAdapter<Any, AppRecyclerView.ItemViewHolder>(commentsView.getParentFragment()!!, ArrayList()) {
        companion object {
            private val TAG = CommentAdapter::class.java.simpleName
        }

        internal val commentsView: NewCommentView = commentsView
        internal val onButtonClickListener = onButtonClickListener

        // A SubReply's parent is found by scanning forward to the next Reply row, because a
        // group's rows come before its reply. Returning true consumes the long press.
        private val onItemLongClickListener = AppRecyclerView.OnItemLongClickListener { _, pos ->
            val data = getItem(pos)
            if (data is Reply) {
                commentsView.showReplyMenu(data)
            } else if (data is SubReply) {
                val reply = findParentReply(pos) as Reply
                commentsView.showSubReplyMenu(reply, data)
            }
            true
        }

        // Toggles the translation of a comment, fetching it first when missing
        private val onItemClickListener = AppRecyclerView.OnItemClickListener { view, pos ->
            val data = getItem(pos)
            if (data is Reply) {
                if (data.translation.isNullOrEmpty()) {
                    TranslationApi.translate(data.comment).then(object : ApiCallback<String>() {
                        override fun onCompleted(result: String) {
                            data.translation = result
                            data.isShowTranslation = true
                            view.findViewById<RichTextView>(R.id.descriptionTextView)
                                .setRichText(data.displayText)
                        }
                    })
                } else {
                    data.isShowTranslation = !data.isShowTranslation
                    view.findViewById<RichTextView>(R.id.descriptionTextView)
                        .setRichText(data.displayText)
                }
            } else if (data is SubReply) {
                if (data.translation.isNullOrEmpty()) {
                    TranslationApi.translate(data.comment).then(object : ApiCallback<String>() {
                        override fun onCompleted(result: String) {
                            data.translation = result
                            data.isShowTranslation = true
                            view.findViewById<RichTextView>(R.id.descriptionTextView)
                                .setRichText(data.displayText)
                        }
                    })
                } else {
                    data.isShowTranslation = !data.isShowTranslation
                    view.findViewById<RichTextView>(R.id.descriptionTextView)
                        .setRichText(data.displayText)
                }
            }
        }

        // The view's tag holds the User that setUserInfo stored on it.
        private val onUserClickListener = View.OnClickListener { view ->
            val page = getFragment() as PostPage<*>
            page.openProfile(view.tag as User)
        }

        init {
            addReplies(replyList)
        }

        // Flattens replies into rows: buttons (Int types), first sub reply and the reply itself
        private fun toItems(list: List<Reply>?): MutableList<Any> {
            val resultList = mutableListOf<Any>()
            list?.forEach { reply ->
                val info = reply.subReplayInfo
                // The first sub reply seeds both paginations with its createdAt, so view-more
                // requests page outward from it.
                info.firstReply?.let {
                    info.oldPagination.updateBoundary(listOf(it)) { subReply -> subReply.createdAt }
                    info.newPagination.updateBoundary(listOf(it)) { subReply -> subReply.createdAt }
                }
                // For example, a reply R with first sub reply S, forwardCount 2 and backwardCount
                // 5 becomes the rows 4, S, 3, R.
                if (info.firstReply != null && info.forwardCount > 0) {
                    resultList.add(4)
                }
                // When sub replies exist but none was delivered, a filtered-text marker replaces
                // the sub reply row, and no view-more buttons are added.
                if (info.firstReply == null && info.count > 0) {
                    resultList.add(6)
                } else {
                    info.firstReply?.let { subReply ->
                        resultList.add(subReply)
                    }
                }
                if (info.firstReply != null && info.backwardCount > 0) {
                    resultList.add(3)
                }
                resultList.add(reply)
            }
            return resultList
        }

        // Scans forward from pos inclusive, so a Reply at pos is returned itself. Returns null
        // when no Reply follows.
        private fun findParentReply(pos: Int): Reply? {
            var count = pos
            val len = itemCount
            while (count < len) {
                val item = getItem(count)
                if (item is Reply) {
                    return item
                }
                count++
            }
            return null
        }

        // Counts the rows in front of the reply back to the previous reply or notice row. For [R0,
        // 4, S, 3, R1], R1 is at 4 and the scan stops at index 0, giving 3. Reaching index 0
        // without a reply row returns start, and a reply at 0 returns 0.
        private fun countRowsAbove(reply: Reply): Int {
            val start = indexOfReply(reply.createdAt)
            if (start == 0) {
                return 0
            }
            var count = start - 1
            while (count >= 0) {
                val type = getItemViewType(count)
                if (type == 0 || type == 1) {
                    return start - count - 1
                }
                if (count == 0) {
                    return start
                }
                count--
            }
            return 0
        }

        // Shows the global loading indicator during the request. The callback gets the loaded list
        // and its size; on error only the indicator is dismissed.
        private fun loadSubReplies(post: Post, startId: Long, endId: Long, prev: Boolean, pagination: Pagination<Long>,
                                   callback: (List<SubReply>, Int) -> Unit) {
            LoadingIndicator.show(getContext())
            PostApi.listSubReplies(post.id, startId, endId, prev, pagination).then(object : ApiCallback<List<SubReply>>() {
                override fun onCompleted(result: List<SubReply>) {
                    LoadingIndicator.dismiss()
                    callback(result, result.size)
                }

                override fun onError(e: ResponseException) {
                    super.onError(e)
                    LoadingIndicator.dismiss()
                }
            })
        }

        // Counts only SubReply rows in the reply's run, skipping markers. A reply at index 0 has
        // none.
        private fun countSubReplies(reply: Reply): Int {
            val start = indexOfReply(reply.createdAt)
            if (start == 0) {
                return 0
            }

            var result = 0
            var count = start - 1
            while (count >= 0) {
                val type = getItemViewType(count)
                if (type == 0 || type == 1) {
                    break
                }
                if (type == 2) {
                    result += 1
                }
                count--
            }
            return result
        }

        // Returns the first SubReply with this createdAt, or -1.
        private fun indexOfSubReply(target: Long): Int {
            for (i in 0 until itemCount) {
                val item = getItem(i)
                if ((item is SubReply) && item.createdAt == target) {
                    return i
                }
            }
            return -1
        }

        // Finds the sub reply's row by scanning down from the parent; start stays 0 when it is not
        // found. A sub reply added in this session never counts as single. Otherwise it is single
        // when neither neighbour row is a sub reply. For [R0, S, R1] the neighbours are types 0
        // and 0, so it returns true.
        private fun isSingleSubReply(reply: Reply, subReply: SubReply): Boolean {
            val pos = indexOfReply(reply.createdAt)
            var start = 0
            for (i in pos - 1 downTo 0) {
                val item = getItem(i)
                if (item is SubReply && item.createdAt == subReply.createdAt) {
                    start = i
                }
            }
            if (reply.subReplayInfo.isNewSubReply(subReply)) {
                return false
            }
            val subEndType = getItemViewType(start + 1)
            val startType = if (start - 1 < 0) -1 else getItemViewType(start - 1)
            return !(subEndType == 2 || startType == 2)
        }

        // Removes every notice marker before inserting one at index 0, so exactly one remains.
        // Going downward keeps the unvisited indices stable while rows are removed.
        fun showFilteredNotice() {
            val len = itemCount
            for (i in len - 1 downTo 0) {
                val item = getItem(i)
                if (item is Int && item == 1) {
                    removeItemAt(i)
                }
            }
            insertItem(0, 1)
        }

        // Removes every row of the reply's run, markers included, back to the previous reply or
        // notice. Removing at count shifts only higher indices, so count-- visits the next row.
        fun removeSubReplyRows(reply: Reply) {
            val pos = indexOfReply(reply.createdAt)
            if (pos == 0) {
                return
            }
            var count = pos - 1
            while (count >= 0) {
                val type = getItemViewType(count)
                if (type == 0 || type == 1) {
                    break
                }
                removeItemAt(count)
                count--
            }
        }

        // Scans down from pos to the previous reply or notice and removes only SubReply rows,
        // leaving markers in place.
        fun removeSubRepliesFrom(pos: Int) {
            if (pos < 0) return
            for (i in pos downTo 0) {
                val type = getItemViewType(i)
                if (type == 0 || type == 1) {
                    break
                }
                if (type == 2) {
                    removeItemAt(i)
                }
            }
        }

        // Matches the timestamp given to an optimistic row, for both replies and sub replies.
        // Returns the first match or -1.
        fun indexOfLocalItem(localId: Long): Int {
            val len = itemCount
            for (i in 0 until len) {
                val item = getItem(i)
                if ((item is Reply) && item.localCreatedAt == localId) return i
                if ((item is SubReply) && item.localCreatedAt == localId) return i
            }
            return -1
        }

        // Returns the first Reply row with this createdAt, or -1.
        fun indexOfReply(targetId: Long): Int {
            val len = itemCount
            for (i in 0 until len) {
                val item = getItem(i)
                if ((item is Reply) && item.createdAt == targetId) return i
            }
            return -1
        }

        // Looks for the marker with value type only inside the reply's run. Returns -1 for a reply
        // at index 0, when the run ends first or when no such marker exists.
        fun indexOfButton(reply: Reply, type: Int): Int {
            val start = indexOfReply(reply.createdAt)
            if (start == 0) return -1
            for (i in start - 1 downTo 0) {
                val item = getItem(i)
                val itemType = getItemViewType(i)
                if (itemType == 0 || itemType == 1) return -1
                if (item is Int) {
                    val buttonType = item.toInt()
                    if (type == 3 && buttonType == 3) return i
                    if (type == 4 && buttonType == 4) return i
                    if (type == 5 && buttonType == 5) return i
                    if (type == 6 && buttonType == 6) return i
                }
            }
            return -1
        }

        // Each Reply counts itself plus subReplayInfo.count. For example, replies with counts 3
        // and 0 give 5. Sub reply and marker rows add nothing on their own.
        fun getTotalCount(): Int {
            var total = 0
            getItems().forEach { obj ->
                if (obj is Reply) {
                    total += obj.subReplayInfo.count + 1
                }
            }
            return total
        }

        // pos is a reply row. Counts sub reply rows down to the previous reply; a view-more button
        // returns false. True only for two or more shown sub replies.
        fun hasMultipleSubReplies(pos: Int): Boolean {
            if (pos == 0) return false
            var totalSubReplyCount = 0
            for (i in pos - 1 downTo 0) {
                val itemType = getItemViewType(i)
                if (itemType == 0) break
                if (itemType == 3 || itemType == 4) return false
                if (itemType == 2) totalSubReplyCount++
            }
            return totalSubReplyCount > 1
        }

        // pos must be a Reply row. True when fewer sub reply rows are shown than count plus both
        // new lists. A view-more button or filtered row in the run, or a reply at 0, returns
        // false.
        fun hasMoreSubReplies(pos: Int): Boolean {
            val reply = getItem(pos) as Reply
            val subReplayInfo = reply.subReplayInfo

            if (pos == 0) {
                return false
            }
            var totalSubReplyCount = 0
            for (i in pos - 1 downTo 0) {
                val itemType = getItemViewType(i)
                if (itemType == 0 || itemType == 1) break
                if (itemType == 3 || itemType == 4) return false
                if (itemType == 2) {
                    totalSubReplyCount++
                } else if (itemType == 6) {
                    return false
                }
            }
            return totalSubReplyCount < subReplayInfo.count + subReplayInfo.newSubList.size + subReplayInfo.tempNewSubList.size
        }

        // Types 3, 4 and 5, and any other value, share the child button layout.
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): AppRecyclerView.ItemViewHolder {
            return AppRecyclerView.ItemViewHolder(when (type) {
                0 -> inflateView(parent, R.layout.item_comment_parent)
                1 -> inflateView(parent, R.layout.item_comment_text)
                2 -> inflateView(parent, R.layout.item_comment_child)
                6 -> inflateView(parent, R.layout.item_comment_child_text)
                else -> {
                    inflateView(parent, R.layout.item_comment_child_button)
                }
            }!!)
        }

        // A reply at index 0 has no rows in front of it, so only that row is removed. Otherwise
        // its run is removed first and its index looked up again.
        fun removeReply(reply: Reply) {
            if (indexOfReply(reply.createdAt) == 0) {
                removeItemAt(0)
                return
            }

            removeSubReplyRows(reply)
            removeItemAt(indexOfReply(reply.createdAt))
        }

        // When the deleted sub reply was the only one shown, the callback reloads the parent from
        // the server. Otherwise the sub reply leaves the reply's info and its row. Below two
        // remaining sub reply rows the hide button is dropped.
        fun removeSubReply(reply: Reply, subReply: SubReply, removeSubReplyCallback: (reply: Reply) -> Unit) {
            if (isSingleSubReply(reply, subReply)) {
                removeSubReplyCallback(reply)
            } else {
                reply.subReplayInfo.remove(subReply)
                val subIndex = indexOfSubReply(subReply.createdAt)
                if (subIndex != -1) {
                    removeItemAt(subIndex)
                }

                // Hiding has no purpose with fewer than two sub replies, so marker 5 is removed.
                if (countSubReplies(reply) < 2) {
                    val pos = indexOfButton(reply, 5)
                    if (pos != -1) {
                        removeItemAt(pos)
                    }
                }
            }
        }

        // Takes the status from the sub reply when given, otherwise from the reply.
        fun bindCommentStatus(reply: Reply, subReply: SubReply?, commentStatusTextView: TextView) {
            val status = if (subReply != null) {
                subReply.commentStatus
            } else {
                reply.commentStatus
            }

            when (status) {
                //posting
                Reply.COMMENT_STATUS_POSTING -> {
                    commentStatusTextView.text = getString(R.string.posting)
                }
                //error
                Reply.COMMENT_STATUS_FAIL -> {
                    commentStatusTextView.text = getString(R.string.comment_failed_to_post)
                }
                else -> {
                    commentStatusTextView.text = ""
                }
            }
        }

        // Reads the sub reply's values when given, otherwise the reply's, at bind time. A tap on
        // the text while the translation is shown goes to onItemClickListener at the holder's
        // current position. Otherwise the rich content is handed to the page.
        fun bindDescription(reply: Reply, subReply: SubReply?, holder: AppRecyclerView.ItemViewHolder, descriptionTextView: RichTextView) {
            val isShowTranslation = if (subReply != null) {
                subReply.isShowTranslation
            } else {
                reply.isShowTranslation
            }

            val createdAt = if (subReply != null) {
                subReply.createdAt
            } else {
                reply.createdAt
            }

            val displayText = if (subReply != null) {
                subReply.displayText
            } else {
                reply.displayText
            }

            descriptionTextView.setOnTextClickListener { _, type, text ->
                if (isShowTranslation) {
                    val pos = holder.adapterPosition
                    onItemClickListener.onItemClick(holder.itemView, pos)
                } else {
                    val page = getFragment() as PostPage<*>
                    page.handleRichContentClick(text, type)
                }
            }
            descriptionTextView.setRichText(displayText)
        }

        // Binds likes, time and the reply button for a reply or sub reply. A like tap changes the
        // model first: status 0 and count 4 become status 1 and count 5. The views then update and
        // the listener sends the new status. A count that formats to "0" is shown as a single
        // space.
        fun setReplayInfo(reply: Reply, subReply: SubReply?, likeButton: ImageButton, likeCountText: TextView,
                          timestampTextView: TextView, subReplyTextView: TextView) {
            val isSubReply = subReply != null
            val like = if (isSubReply) {
                subReply!!.like
            } else {
                reply.like
            }
            val createAt = if (isSubReply) {
                subReply!!.createdAt
            } else {
                reply.createdAt
            }
            likeButton.isSelected = like.status == 1
            val likesCount = formatCompactNumber(like.count)
            likeCountText.text = if (likesCount == "0") " " else likesCount
            likeButton.setOnClickListener {
                like.status = if (like.status == 1) 0 else 1
                like.count += if (like.status == 1) 1 else -1
                likeButton.isSelected = like.status == 1
                val count = formatCompactNumber(like.count)
                likeCountText.text = if (count == "0") " " else count
                if (isSubReply) {
                    onButtonClickListener.onLikeSubReply(reply, subReply!!)
                } else {
                    onButtonClickListener.onLikeReply(reply)
                }
            }
            timestampTextView.text = TimeFormatter.formatTime(createAt)
            subReplyTextView.setOnClickListener {
                if (isSubReply) {
                    onButtonClickListener.onReplyToSubReply(reply, subReply!!)
                } else {
                    onButtonClickListener.onReplyToReply(reply)
                }
            }
        }

        // Both views are tagged with the user so onUserClickListener can open the right profile.
        fun setUserInfo(user: User, thumbnailView: CircleImageView, uidTextView: TextView, bizIconImageView: ImageView) {
            UserUtils.loadHeadshot(getContext(), user, thumbnailView)
            thumbnailView.tag = user
            uidTextView.tag = user
            uidTextView.text = user.uid
            thumbnailView.setOnClickListener(onUserClickListener)
            uidTextView.setOnClickListener(onUserClickListener)
            if (user.isShowBizIcon) {
                bizIconImageView.setVisibility(View.VISIBLE)
                bizIconImageView.setBackgroundResource(R.drawable.icon_profile_verified_f_p1)
            } else {
                bizIconImageView.setVisibility(View.GONE)
            }
        }

        // i is the first row of the reply's run. A reply or sub reply row there, or the forward
        // button, gets the new row in front of it. A filtered-text row gets it right after. Any
        // other type inserts nothing. For [R0, 4, S, 3, R1], R1 gives i = 4 - 3 = 1, type 4, so
        // the new row lands at 1.
        fun insertSubReply(reply: Reply, subReply: SubReply): Int {
            val i = indexOfReply(reply.createdAt) - countRowsAbove(reply)
            when (getItemViewType(i)) {
                0, 2 -> insertItem(i, subReply)
                4 -> insertItem(i, subReply)
                6 -> insertItem(i + 1, subReply)
            }
            return i
        }

        // Reply and sub reply rows share one layout set. Rows still posting or failed hide time,
        // like and reply controls and show a status text instead.
        override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, pos: Int) {
            val type = getItemViewType(pos)
            when (type) {
                0 -> {
                    val reply = getItem(pos) as Reply
                    holder.setOnItemLongClickListener(onItemLongClickListener)
                    holder.setOnItemClickListener(onItemClickListener)
                    val view = holder.itemView
                    val user = reply.originator
                    setUserInfo(user,
                        view.findViewById(R.id.thumbnailImageView),
                        view.findViewById(R.id.uidTextView),
                        view.findViewById(R.id.bizColorIcon))
                    bindDescription(reply, null, holder, view.findViewById(R.id.descriptionTextView))

                    // Only a reply with no pending status shows its interactive controls.
                    if (reply.commentStatus == Reply.COMMENT_STATUS_NONE) {
                        view.findViewById<TextView>(R.id.timestampTextView).visibility = View.VISIBLE
                        view.findViewById<ImageButton>(R.id.likeButton).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.likesCountTextView).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.subReplyTextView).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.commentStatusTextView).visibility = View.GONE
                        setReplayInfo(reply, null,
                            view.findViewById(R.id.likeButton),
                            view.findViewById(R.id.likesCountTextView),
                            view.findViewById(R.id.timestampTextView),
                            view.findViewById(R.id.subReplyTextView))
                    } else {
                        view.findViewById<TextView>(R.id.timestampTextView).visibility = View.GONE
                        view.findViewById<ImageButton>(R.id.likeButton).visibility = View.GONE
                        view.findViewById<TextView>(R.id.likesCountTextView).visibility = View.GONE
                        view.findViewById<TextView>(R.id.subReplyTextView).visibility = View.GONE
                        view.findViewById<TextView>(R.id.commentStatusTextView).visibility = View.VISIBLE
                        bindCommentStatus(reply, null,
                            view.findViewById(R.id.commentStatusTextView))
                    }
                    // Logged on every bind of a reply row, including rebinds while scrolling.
                    Analytics.logEvent("Comment_list")
                }
                2 -> {
                    // A sub reply row's parent is the next Reply row in the list.
                    val reply = findParentReply(pos)!!
                    val subReply = getItem(pos) as SubReply
                    holder.setOnItemLongClickListener(onItemLongClickListener)
                    holder.setOnItemClickListener(onItemClickListener)
                    val view = holder.itemView
                    val user = subReply.originator
                    setUserInfo(user,
                        view.findViewById(R.id.thumbnailImageView),
                        view.findViewById(R.id.uidTextView),
                        view.findViewById(R.id.bizColorIcon))
                    bindDescription(reply, subReply, holder, view.findViewById(R.id.descriptionTextView))

                    if (subReply.commentStatus == Reply.COMMENT_STATUS_NONE) {
                        view.findViewById<TextView>(R.id.timestampTextView).visibility = View.VISIBLE
                        view.findViewById<ImageButton>(R.id.likeButton).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.likesCountTextView).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.subReplyTextView).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.commentStatusTextView).visibility = View.GONE
                        setReplayInfo(reply, subReply,
                            view.findViewById(R.id.likeButton),
                            view.findViewById(R.id.likesCountTextView),
                            view.findViewById(R.id.timestampTextView),
                            view.findViewById(R.id.subReplyTextView))
                    } else {
                        view.findViewById<TextView>(R.id.timestampTextView).visibility = View.GONE
                        view.findViewById<ImageButton>(R.id.likeButton).visibility = View.GONE
                        view.findViewById<TextView>(R.id.likesCountTextView).visibility = View.GONE
                        view.findViewById<TextView>(R.id.subReplyTextView).visibility = View.GONE
                        view.findViewById<TextView>(R.id.commentStatusTextView).visibility = View.VISIBLE
                        bindCommentStatus(reply, subReply,
                            view.findViewById(R.id.commentStatusTextView))
                    }
                }
                // The notice row and the filtered sub reply row show the same text.
                1, 6 -> {
                    val view = holder.itemView
                    view.findViewById<TextView>(R.id.textview).text = getString(R.string.reply_content_filtered_info)
                }
                // The sub reply just before this button is the boundary for loading older sub
                // replies with prev true. backwardCount drops by the loaded count, never below 0.
                // For example, 5 minus 3 loaded leaves 2, so the button stays and the 3 rows go in
                // front of it. At 0 the button is removed and the rows take its place.
                3 -> {
                    val reply = findParentReply(pos)!!
                    val subReply = getItem(pos - 1) as SubReply
                    val subReplayInfo = reply.subReplayInfo
                    val view = holder.itemView
                    view.findViewById<TextView>(R.id.textview).text = getString(R.string.reply_view_more_replies) + " (" + reply.subReplayInfo.showMoreBackwardCount + ")"
                    view.findViewById<TextView>(R.id.textview).setOnClickListener {
                        loadSubReplies(post, reply.createdAt, subReply.createdAt, true, subReplayInfo.oldPagination) { subReplyList, loaded ->
                            subReplayInfo.backwardCount = Math.max(0, subReplayInfo.backwardCount - loaded)
                            val index = indexOfButton(reply, 3)
                            if (index != -1) {
                                if (subReplayInfo.backwardCount == 0) {
                                    removeItemAt(index)
                                }
                                insertItems(index, subReplyList)
                            }
                        }
                    }
                }
                // The sub reply just after this button is the boundary, with prev false and
                // newPagination. When forwardCount reaches 0 the button is replaced by the loaded
                // rows. Otherwise the rows go right after the button.
                4 -> {
                    val reply = findParentReply(pos)!!
                    val subReply = getItem(pos + 1) as SubReply
                    val subReplayInfo = reply.subReplayInfo
                    val view = holder.itemView
                    view.findViewById<TextView>(R.id.textview).text = getString(R.string.reply_view_more_replies) + " (" + subReplayInfo.showMoreForwardCount + ")"
                    view.findViewById<TextView>(R.id.textview).setOnClickListener {
                        loadSubReplies(post, reply.createdAt, subReply.createdAt, false, subReplayInfo.newPagination) { subReplyList, loaded ->
                            subReplayInfo.forwardCount = Math.max(0, subReplayInfo.forwardCount - loaded)
                            val index = indexOfButton(reply, 4)
                            if (index != -1) {
                                if (subReplayInfo.forwardCount == 0) {
                                    removeItemAt(index)
                                    insertItems(index, subReplyList)
                                } else {
                                    insertItems(index + 1, subReplyList)
                                }
                            }
                        }
                    }
                }
                // Collapses the reply back to its first layout. The run is rebuilt from toItems
                // and the current rows, this button included, are replaced.
                5 -> {
                    val view = holder.itemView
                    view.findViewById<TextView>(R.id.textview).text = getString(R.string.reply_hide_replies)

                    val reply = findParentReply(pos)!!
                    val list = ArrayList<Any>()
                    view.findViewById<TextView>(R.id.textview).setOnClickListener {
                        list.clear()
                        list.addAll(toItems(listOf(reply)))
                        removeSubReplyRows(reply)
                        val index = indexOfReply(reply.createdAt)
                        removeItemAt(index)
                        insertItems(index, list)
                    }
                }
                else -> {
                }
            }
        }

        // Int markers return their own value. Unknown objects return -1 and get the button layout
        // in onCreateViewHolder.
        override fun getItemViewType(index: Int): Int {
            return when (val obj = getItem(index)) {
                is Reply -> 0
                is SubReply -> 2
                is Int -> obj.toInt()
                else -> -1
            }
        }

        // Every add goes through toItems, so markers and first sub replies are created for each
        // reply. A position inserts there, while the list-only form appends.
        fun addReply(pos: Int, replay: Reply) = addReplies(pos, listOf(replay))
        fun addReplies(pos: Int, replayList: List<Reply>) = insertItems(pos, toItems(replayList))
        fun addReplies(replayList: List<Reply>) = appendItems(toItems(replayList))

        // Implemented in initAdapter; setReplayInfo calls it after updating the like state
        // locally.
        interface ButtonListener {
            fun onLikeReply(reply: Reply)
            fun onReplyToReply(reply: Reply)
            fun onLikeSubReply(reply: Reply, subReply: SubReply)
            fun onReplyToSubReply(reply: Reply, subReply: SubReply)
        }
    }

    companion object Factory {
        private val TAG = NewCommentView::class.java.simpleName

        /**
         * Picker modes for setTagMode. USER_INPUT hides every picker, and EMOJI_PICKER shows the
         * emoji picker only.
         */
        private const val USER_INPUT = 0
        private const val EMOJI_PICKER = 1
        internal const val HASHTAG_PICKER = 2
        private const val RECOMMEND_USER = 3

        /**
         * Finds an existing view by id in the host's root view. A new view gets the post and query
         * values, changeInputMode false and show(). An existing view gets the new values and
         * reloadComments, and keeps its adapter and input state.
         */
        fun create(host: PostPage<*>, post: Post, commentCAt: Long, replyCAt: Long, location: GeoInfo?): NewCommentView {
            var view = host.rootView.findViewById<View>(R.id.comments_view) as NewCommentView?
            Logger.debug(TAG, "NewCommentView show $view")
            if (view == null) {
                Logger.debug(TAG, "NewCommentView show $commentCAt $replyCAt")
                view = NewCommentView(host)
                view.id = R.id.comments_view
                view.mPost = post
                view.mCommentCAt = commentCAt
                view.mReplyCAt = replyCAt
                view.mLocation = location
                view.changeInputMode = false
                view.show()
            } else {
                view.mPost = post
                view.mCommentCAt = commentCAt
                view.mReplyCAt = replyCAt
                view.mLocation = location
                view.reloadComments()
            }
            return view
        }
    }
}
