/*
 * Adds a comment bar with a soft keyboard and emoji, hashtag and user-mention pickers to a
 * fragment, and posts the typed text as a reply to mCurrentPost. onCommentClick first clears the
 * login-terms and name-change prompts, then shows the bar and keyboard. As the user types,
 * commentTextWatcher finds the '#' or '@' word under the cursor, stores its bounds in
 * hashtagStart/hashtagEnd, picks a picker and starts a search. The shared query field lets late
 * search results be dropped. Picker taps splice the choice back into the text using those bounds.
 * The send button runs getCommentText, sendComment and sendReply, and every view getter depends on
 * the view built in onFragmentCreated.
 */
package com.talrato.placey.base.tab

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.user.User
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.util.ChangeUidUtils
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.KeyboardUtil
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.AppEditText
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.commentpicker.EmojiPicker
import com.talrato.placey.widget.commentpicker.HashtagPicker
import com.talrato.placey.widget.commentpicker.RecommendUserPicker
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.PostApi
import java.lang.ref.WeakReference

abstract class KeyboardLayerFragment(titleRes: Int = 0, visible: Boolean = true)
    : LayerFragment(titleRes, visible) {


    /**
     * Post that sendReply replies to and whose geo id scopes hashtag search; sendReply does
     * nothing while it is null, but queryHashtags dereferences it with !!.
     */
    var mCurrentPost: Post? = null

    /**
     * Most recent hashtag or user search term, shared by both kinds of search, so starting one
     * makes any pending result of the other stale.
     */
    private var query: String? = null

    /**
     * Index of the '#' or '@' that starts the token being completed, written by onTextChanged and
     * read by insertHashtag and insertMention.
     */
    private var hashtagStart : Int = 0

    /**
     * Exclusive end of that token: the end of the latest edit (start + count) when the trigger was
     * found.
     */
    private var hashtagEnd : Int = 0

    /**
     * Reads keyboardUtil, so it throws until onFragmentCreated has initialised it.
     */
    val keyboardHeight: Int get() = keyboardUtil.height

    private lateinit var keyboardUtil: KeyboardUtil
    /**
     * Text colour applied to the recommended-user picker in onFragmentCreated.
     */
    abstract fun getPickerTextColor(): Int

    /**
     * True while keyboardUtil is stopped, so stop and start run once each per invisible/visible
     * pair even if either callback repeats.
     */
    private var keyboardListening = false
    /**
     * Returns true when terms are already accepted; otherwise it shows the welcome dialog and
     * returns false, and the dialog's callback marks the terms accepted and then runs the given
     * callback.
     */
    fun checkLoginTermsAccepted(dilogDimissCallback: () -> Unit): Boolean {
        val termsAccepted = UserConfig.loginInfo.isLoginTermsOk
        if (!termsAccepted) {
            showMessageDialog(createWelcomeDialog(requireContext()) {
                UserConfig.loginInfo.isLoginTermsOk = true
                dilogDimissCallback()
            })
            return false
        }
        return true
    }

    private val commentTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            val input = s.toString()
        }
        // Looks backwards from the end of the edit for the nearest space, '@' or '#', which
        // decides which picker to show.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val input = s.toString()
            // Clearing the text or typing a single space ends any token, so the emoji picker comes
            // back.
            if (input.isEmpty() || TextUtils.equals(" ", s.subSequence(start, start + count))) {
                showPicker(1)
                return
            }
            var hashtag = false
            var found = false
            var end = start + count
            // If the scan reaches index 0 without a space or trigger, for example while typing a
            // plain first word, nothing changes and the current picker stays.
            while (end > 0 ) {
                val char = s.subSequence(end - 1, end).toString()
                if (TextUtils.equals(" ", char)) {
                    showPicker(1)
                    return
                }
                if (TextUtils.equals("@", char) || TextUtils.equals("#", char)) {
                    // A trigger counts only at the start of the text or after a space or newline,
                    // so "a#b" or an e-mail address does not open a picker.
                    val prev = if (end > 1) s.subSequence(end - 2, end - 1).toString() else " "
                    if (!TextUtils.equals(prev, " ") && !TextUtils.equals(prev, "\n")) {
                        showPicker(1)
                        return
                    }
                    hashtag = TextUtils.equals("#", char)
                    found = true
                    break;
                }
                end--
            }
            if (found) {
                try {
                    // Example: in "hi #caf" typing 'f' gives start 6, count 1, end 7; the scan
                    // stops at '#' (index 3), so hashtagStart is 3, hashtagEnd is 7 and query is
                    // "caf".
                    hashtagStart = end - 1
                    hashtagEnd = start + count
                    val query = s.subSequence(hashtagStart + 1, hashtagEnd).toString()
                    if (hashtag) {
                        // Trims characters at or below code 32 from both ends: head moves forward
                        // to the first visible character, then flag switches to moving tail
                        // backward; " ab " gives head 1, tail 2, "ab", and an all-blank query
                        // gives "".
                        var head = 0
                        var tail = query.length - 1
                        var flag = false
                        while (head <= tail) {
                            val ch = if (flag) query.get(tail) else query.get(head)
                            if (ch.toInt() <= 32) {
                                if (flag) {
                                    tail--
                                } else {
                                    head++
                                }
                            } else {
                                if (flag) break
                                flag = true
                            }
                        }
                        val sub = query.subSequence(head, tail + 1).toString()
                        // A bare '#' with nothing after it shows the emoji picker; otherwise
                        // status 0 hides every picker until results arrive.
                        showPicker(if (sub.isEmpty()) 1 else 0)
                        hashtagPicker.clearItems()
                        queryHashtags(sub)
                    } else {
                        showPicker(3)
                        recommendUserPicker.visibility = View.VISIBLE
                        recommendUserPicker.resetUsers()
                        var head = 0
                        var tail = query.length - 1
                        var flag = false
                        while (head <= tail) {
                            val ch = if (flag) query.get(tail) else query.get(head)
                            if (ch.toInt() <= 32) {
                                if (flag) {
                                    tail--
                                } else {
                                    head++
                                }
                            } else {
                                if (flag) break
                                flag = true
                            }
                        }
                        // Same trim as the hashtag branch; an empty result makes queryUsers show
                        // local recommendations instead of searching.
                        val sub = query.subSequence(head, tail + 1).toString()
                        queryUsers(sub)
                    }
                } catch (e: Exception) {
                    // On any failure while slicing the text, it falls back to the empty query,
                    // which shows the local recommended users.
                    e.printStackTrace()
                    queryUsers("")
                }
            }
        }
        override fun afterTextChanged(s: Editable) {
            // Dims the send icon while the input is empty; setCommentText and the insert methods
            // detach the watcher, so their edits do not update this.
            if (s.isNotEmpty()) {
                sendTextView.alpha = 1f
            } else {
                sendTextView.alpha = 0.3f
            }
        }
    }

    private fun initCommentInput() {
        commentInputEditText.addTextChangedListener(commentTextWatcher)
        commentInputEditText.setOnEditListener(object : AppEditText.EditTextListener {
            // The back key on the input closes the comment bar through onBackPressed.
            override fun onBackKey(editText: EditText): Boolean {
                onBackPressed()
                return false

            }

            override fun onSearchAction(editText: EditText) {

            }

        })
    }

    /**
     * Closes the comment bar first, then sets the window back to hidden-keyboard, resize mode.
     */
    private fun resetSoftInputMode() {
        onBackPressed()
        val window = activity?.window ?: return
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * Called with the clicked feed position right after the keyboard is requested, for example so
     * a subclass can scroll that item into view; it does nothing by default.
     */
    var commentKeyBoardShowCallback: (Int) -> Unit = {}

    /**
     * Opens the comment input unless a terms or name-change dialog must come first; in that case
     * the keyboard opens 50 ms after that dialog is done.
     */
    open fun onCommentClick(view: View, clickedFeedPosition: Int) {
        val uidModified = UserConfig.getProfile().privateInfo.uidModified
        fun showCommentKeyBoard() {
            commentLayout.visibility = View.INVISIBLE
            with(activity?.window) {
                this?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
            with(commentInputEditText) {
                // Clearing focus before requesting it makes the request a fresh focus gain even
                // when the input already had focus.
                clearFocus()
                requestFocus()
                // 手動 show keyboard
                DisplayUtils.showKeyboard(this)
                commentKeyBoardShowCallback(clickedFeedPosition)
            }
        }

        fun scheduleShowKeyboard() {
            postDelayedAction({
                showCommentKeyBoard()
            }, 50)
        }

        if (!checkLoginTermsAccepted{
                scheduleShowKeyboard()
            }) {
            return
        }
        // The flag is reset before the dialog shows, so the name-change prompt appears once each
        // time it is set.
        if (!uidModified && ApplicationLoader.isUidChangeRequired) {
            ApplicationLoader.isUidChangeRequired = false
            //// 改名
            val changeUidUtils = ChangeUidUtils.showChangeUserNameDialog(this);
            val confirmDialogBuilder = changeUidUtils.builder!!;
            // Dismissing the dialog schedules the keyboard and then also calls whatever dismiss
            // listener the builder holds.
            changeUidUtils.setOnDismissListener {
                scheduleShowKeyboard()
                confirmDialogBuilder.getOnDismissListener()?.onDismiss()
            };
        } else {
            showCommentKeyBoard()
        }
    }

    /**
     * Every view getter below calls requireView, so it throws when no fragment view exists, and it
     * looks the view up again on each access.
     */
    private val recommendUserPicker: RecommendUserPicker get() = requireView().findViewById(R.id.recommendUserPicker)
    private val hashtagPicker: HashtagPicker get() = requireView().findViewById(R.id.hashtagPicker)
    private val emojiPicker: EmojiPicker get() = requireView().findViewById(R.id.emojiPicker)

    private val commentLayout: ConstraintLayout get() = requireView().findViewById<ConstraintLayout>(R.id.commentLayout)
    private val commentInputLayout: ConstraintLayout get() = requireView().findViewById<ConstraintLayout>(R.id.commentInputLayout)
    private val commentInputEditText: AppEditText get() = requireView().findViewById<AppEditText>(R.id.commentInputEditText)
    private val emojiPickerBg: View get() = requireView().findViewById<View>(R.id.emojiPickerBg)

    private val sendTextView: ImageView get() = requireView().findViewById<ImageView>(R.id.sendTextView)
    private val commentedTextView : AppTextView get() = requireView().findViewById<AppTextView>(R.id.commentedTextView)

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onFragmentCreated(view, savedInstanceState)
        // The watcher and listeners must be attached here, before any text is typed, since the
        // picker logic runs only through them.
        initCommentInput()
        commentLayout.setOnClickListener {
            resetSoftInputMode()
        }

        sendTextView.setOnClickListener {
            val text = getCommentText()
            sendComment(text)
        }

        recommendUserPicker.setOnUserClickCallback{ user -> insertMention(user)}
        recommendUserPicker.setTextColor(getPickerTextColor())
        hashtagPicker.setOnHashtagClickCallback{ hashtag -> insertHashtag(hashtag)}
        emojiPicker.setOnEmojiClickCallback{ emoji -> insertEmoji(emoji)}

        // KeyboardUtil is tied to the fragment lifecycle, not the view lifecycle, so onDestroyView
        // removes it.
        keyboardUtil = KeyboardUtil(requireActivity(), commentLayout)
        keyboardUtil.attachLayout(WeakReference(commentInputLayout))
        lifecycle.addObserver(keyboardUtil)
    }

    /**
     * Stops keyboard tracking while the fragment is hidden.
     */
    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        if (!keyboardListening) {
            keyboardUtil.stop()
            keyboardListening = true
        }
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        if (keyboardListening) {
            keyboardUtil.start()
            keyboardListening = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Reapplied on every start so the keyboard stays hidden and the window resizes, whatever
        // mode another screen left.
        activity?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onStop() {
        super.onStop()

        commentInputEditText.clearFocus()
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed only while the comment bar is VISIBLE; showCommentKeyBoard sets it
        // INVISIBLE, which does not match this check.
        if (commentLayout.visibility == View.VISIBLE) {
            commentLayout.visibility = View.GONE
            commentInputEditText.clearFocus()
            DisplayUtils.hideKeyboard(commentInputEditText)
            return true
        }
        return super.onBackPressed()
    }

    open fun sendComment(text: String) {
        // The network check comes before the blank-text check, so an empty send while offline
        // still shows the toast.
        if (!NetworkUtils.isConnected(context)) {
            ToastUtils.show(context, R.string.no_available_network)
            return
        }

        if (text.trim().isEmpty()) {
            return
        }
        sendReply(text)
    }

    private fun sendReply(text: String) {
        mCurrentPost?.let { post ->

            if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                val geo = post.geo
                EventApi2.log(
                    ownerId = geo.biz.id,
                    code = "242",
                    postId = post.id,
                    placeId = geo.place.id,
                    cmpId = post.cmpId,
                    isFollowing = 0,
                    adId = post.adId,
                    placement = post.placement
                )
            }

            LoadingIndicator.show(context)
            PostUtils.addReply(requireContext(), post, text)
                .then(object : ApiCallback<Reply>() {
                    override fun onCompleted(reply: Reply) {
                        LoadingIndicator.dismiss()
                        // postAction with a nullable view lookup means a view destroyed before the
                        // reply returns skips the UI update instead of throwing.
                        postAction {
                            // Clears the input with the watcher detached, so no picker or search
                            // reacts to the clear.
                            setCommentText("")
                            this@KeyboardLayerFragment.view?.findViewById<ConstraintLayout>(R.id.commentLayout)?.let {
                                if (it.visibility == View.VISIBLE) {
                                    onBackPressed()
                                    showCommentedText()
                                }
                            }
                        }
                    }

                    override fun onError(e: ResponseException) {
                        // Error codes not handled below get only the base callback's handling.
                        super.onError(e)
                        LoadingIndicator.dismiss()
                        when (e.getEvent<com.talrato.sdk.ApiError?>()?.code) {
                            // Post was removed when you were typing comment
                            30 -> {
                                    val intent = Intent("ev.PostNotFound")
                                    // Reads mCurrentPost again at error time, not the post
                                    // captured when sending.
                                    intent.putExtra("data", mCurrentPost!!.id);
                                    LocalBroadcast.send(context, intent)
                            }
                            // Comments on this post are no longer available
                            32 -> showPopup(DialogBuilder.create(context).apply {
                                setMessage(R.string.comments_no_longer_available)
                            })
                        }
                    }
                })
        }
    }

    /**
     * Collapses runs of spaces, then blank lines: "  a   b\n\n\nc " becomes "a b\n\n\nc" after the
     * first pass and "a b\nc" after the second.
     */
    fun getCommentText(): String{
        val input = commentInputEditText.text?.toString()?.trim() ?: ""
        val result = StringBuilder()
        for (item in input.split(" ")) {
            if (!TextUtils.isEmpty(item)) {
                if (TextUtils.isEmpty(result.toString())) {
                    result.append(item)
                } else {
                    result.append(" ").append(item)
                }

            }
        }
        val final = StringBuilder()
        for (item in result.toString().split("\n")) {
            if (!TextUtils.isEmpty(item)) {
                if (TextUtils.isEmpty(final.toString())) {
                    final.append(item)
                } else {
                    final.append("\n").append(item)
                }
            }
        }
        return final.toString()
    }
    fun setCommentText(description: String ){
        // The watcher is detached so setting text programmatically does not trigger picker logic
        // or the send-icon alpha update.
        commentInputEditText.removeTextChangedListener(commentTextWatcher)
        commentInputEditText.setText(description)
        commentInputEditText.addTextChangedListener(commentTextWatcher)
    }
    private fun insertEmoji(emoji: String?) {
        if (emoji == null) return
        Analytics.track("NewsFeed_Comment_Emoji")
        // The watcher stays attached, so the inserted emoji goes through onTextChanged like typed
        // text.
        commentInputEditText.text!!.insert(commentInputEditText.selectionStart, emoji)
    }

    private fun insertHashtag(hashtag: HashtagInfo?) {
        if (hashtag == null) return
        Analytics.track("NewsFeed_Comment_RecommendedHashtag")
        // Relies on the bounds from the last onTextChanged; with "hi #caf more", start 3 and end 7
        // give "hi " and " more", and the result is "hi #cafe more".
        val preHashtag = commentInputEditText.text?.subSequence(0, hashtagStart)?.toString()
        val postHashtag = commentInputEditText.text?.subSequence(hashtagEnd, commentInputEditText.text?.length!!)?.toString()
        commentInputEditText.removeTextChangedListener(commentTextWatcher)
        commentInputEditText.editableText.clear()
        commentInputEditText.editableText.append(preHashtag + "#" + hashtag.text)
        // When nothing followed the token, a space is added so the next keystroke starts a new
        // word.
        if (TextUtils.isEmpty(postHashtag)) {
            commentInputEditText.editableText.append(" ")
        } else {
            commentInputEditText.editableText.append(postHashtag)
        }
        commentInputEditText.addTextChangedListener(commentTextWatcher)
        showPicker(1)
    }

    private fun insertMention(user: User) {
        Analytics.track("NewsFeed_Comment_RecommendedTag")
        // Stores the chosen user so later empty-query recommendations include them.
        UserPrefs.getInstance(requireContext()).addRecentUser(user)
        val tagName = user.uid
        val preMention = commentInputEditText.text?.subSequence(0, hashtagStart)?.toString()
        val postMention = commentInputEditText.text?.subSequence(hashtagEnd, commentInputEditText.text?.length!!)?.toString()
        commentInputEditText.removeTextChangedListener(commentTextWatcher)
        commentInputEditText.editableText.clear()
        // Splices the user's uid with the same bounds and trailing-space rule as insertHashtag.
        commentInputEditText.editableText.append(preMention + "@" + tagName)
        if (TextUtils.isEmpty(postMention)) {
            commentInputEditText.editableText.append(" ")
        } else {
            commentInputEditText.editableText.append(postMention)
        }
        commentInputEditText.addTextChangedListener(commentTextWatcher)
        showPicker(1)
    }

    private fun queryHashtags(query: String) {
        // Empty queries send no request, which leaves the picker state set by onTextChanged.
        query.takeIf { it.isNotEmpty() }?.apply {
            this@KeyboardLayerFragment.query = this
            PostApi.searchHashtags(this, mCurrentPost!!.geo.id)
                .then(object : ApiCallback<List<HashtagInfo>>() {
                    override fun onCompleted(hashtags: List<HashtagInfo>) {
                        // Drops the result if a newer hashtag or user search has changed the
                        // shared query since this request started.
                        if (!TextUtils.equals(this@KeyboardLayerFragment.query, query)) {
                            return
                        }
                        runWhenAdded {
                            showPicker(2)
                            setHashtagList(hashtags)
                        }
                    }
                })
        }
    }

    private fun queryUsers(query: String) {
        this.query = query
        // An empty query with a post present shows local recommendations and skips the network;
        // with no post it searches with the empty string.
        if (TextUtils.isEmpty(query)) {
            mCurrentPost?.let { post ->
                val biz: User? = if (post.geo.isClaimed() && !post.geo.isMine()) {
                    post.geo.biz
                } else {
                    null
                }
                val list = UserPrefs.getInstance(requireContext()).getRecommendUsers(biz)
                if (biz != null) {
                    list.add(0, biz)
                }
                setRecommendUserList(list)
                return
            }
        }
        PostApi.searchUsers(query)
            .then(object : ApiCallback<List<User>>() {
                override fun onCompleted(users: List<User>) {
                    if (!TextUtils.equals(this@KeyboardLayerFragment.query, query)) {
                        return
                    }
                    setRecommendUserList(users)
                }
            })
    }

    /**
     * An empty result switches back to the emoji picker but still passes the empty list to the
     * picker.
     */
    private fun setHashtagList(list: List<HashtagInfo>) = runWhenAdded{
        if (list.isEmpty()) {
            showPicker(1)
        }
        hashtagPicker.updateHashtags(list)
    }

    /**
     * Same empty-list rule as setHashtagList, for the user picker.
     */
    private fun setRecommendUserList(list: List<User>) = runWhenAdded {
        if (list.isEmpty()) {
            showPicker(1)
        }
        recommendUserPicker.setUsers(list)
    }

    // 1: emoji picker, 2: hashtag picker, 3: recommended users, anything else hides all pickers
    private fun showPicker(pickerStatus: Int) {
        // Hides everything first so at most one picker is ever visible; status 0 or any unknown
        // value leaves all hidden.
        emojiPicker.visibility = View.GONE
        emojiPickerBg.visibility = View.GONE
        recommendUserPicker.visibility = View.GONE
        hashtagPicker.visibility = View.GONE

        when (pickerStatus) {
            1 -> {
                emojiPicker.visibility = View.VISIBLE
                emojiPickerBg.visibility = View.VISIBLE
            }
            3 -> {
                recommendUserPicker.visibility = View.VISIBLE
                // The user and hashtag pickers drop their own background; only the emoji picker
                // uses the separate emojiPickerBg.
                recommendUserPicker.hideBackground()
            }
            2 -> {
                hashtagPicker.visibility = View.VISIBLE
                hashtagPicker.hideBackground()
            }
        }
    }

    private fun showCommentedText(){
        val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
        // The label stays fully shown for 3000 ms, then fades linearly over 333 ms; fillAfter
        // keeps it transparent while its visibility stays VISIBLE.
        alphaAnimation.duration = 333
        alphaAnimation.startOffset = 3000
        alphaAnimation.interpolator = LinearInterpolator()
        alphaAnimation.fillAfter = true
        commentedTextView.text = getString(R.string.commented)
        commentedTextView.setVisibility(View.VISIBLE)
        commentedTextView.startAnimation(alphaAnimation)
    }

    override fun onDestroyView() {
        // Guards the case where the view is destroyed before onFragmentCreated ran, when
        // keyboardUtil was never assigned.
        if (::keyboardUtil.isInitialized) {
            lifecycle.removeObserver(keyboardUtil)
        }
        super.onDestroyView()
    }
}
