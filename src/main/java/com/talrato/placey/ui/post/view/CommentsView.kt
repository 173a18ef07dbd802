/*
 * Runs a post's comment thread: it shows replies and nested sub-replies, pages through them, lets
 * the user write replies or sub-replies, and suggests users for @mentions. CommentsView owns the
 * input box and keeps the text state: which reply is the sub-reply target, and the span of the
 * mention being typed. CommentAdapter turns each Reply into a run of list items: sub-replies,
 * boxed Int markers, then the reply itself. The list is laid out in reverse, so a reply's children
 * sit at lower indexes than the reply. Many adapter methods find a reply's children by walking
 * down from the reply's index until they meet another Reply or a marker 1. onViewReady must run
 * initAdapters before it wires the lists, because mAdapter is lateinit.
 */
package com.talrato.placey.ui.post.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.post.UserSuggestionAdapter
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.post.widget.PostInfoHeaderView
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.KeyboardUtil
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.AppEditText
import com.talrato.placey.widget.AppImageButton
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.RichTextHelper
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.UserInputView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.EventApi
import com.talrato.sdk.api.PostApi
import com.google.common.collect.Lists

/**
 * A comments page built on PostInfoView; it uses mPost, activity and parentFragment from that base
 * view. The input-box listeners and the comment list are set up in onViewReady.
 */
class CommentsView(context: Context) : PostInfoView(context) {

  private var startOfTag: Int = 0
  private var endOfTag: Int = 0

  /**
   * The latest keyword passed to searchUsers. A search result whose keyword no longer matches it
   * is dropped.
   */
  private var tagKeyword: String? = null
  private lateinit var mUserAdapter: UserSuggestionAdapter
  internal lateinit var mAdapter: CommentAdapter

  /**
   * The reply that a sub-reply will be sent under. It is set by a reply or sub-reply tap and read
   * on submit while the sub-reply hint is visible.
   */
  internal var selectedReply: Reply? = null
  private var selectedSubReply: SubReply? = null

  /**
   * When true, attaching sets the activity's soft-input mode and detaching sets it back to
   * ADJUST_NOTHING.
   */
  var changeInputMode = true
  /**
   * Kept in a field so resetSubReplyState and setSubReplyTarget can detach it while they rewrite
   * the text, and attach it again afterwards.
   */
  private var textWatcher: TextWatcher? = null

  // Query new replies
  internal val newPagination: Pagination<Long>
  // Query old replies
  internal val oldPagination: Pagination<Long>

  /**
   * Built on first use and needs a non-null activity. The attach, detach, pause and resume
   * callbacks start and stop it in pairs.
   */
  private val keyboardUtilLazy by lazy {
    KeyboardUtil(activity!!, findViewById<UserInputView>(R.id.userInputView))
  }

  init {
    // Both paginations are created with 10 and differ only in the flag. They go to queryReplies
    // when the user pulls for older or newer replies.
    oldPagination = Pagination.create<Long>(10, false)
    newPagination = Pagination.create(10, true)
  }

  override val layoutResource: Int get() = R.layout.post_comments_page

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Hides the keyboard and resizes the window for the input box. onDetachedFromWindow undoes
    // this only when changeInputMode is still true.
    if (changeInputMode) activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    keyboardUtil.start()
  }

  /**
   * Creates the comment adapter and the user-suggestion adapter. Each action callback first logs
   * an analytics event with the AdPost_ prefix when the campaign is active, and the Post_ prefix
   * otherwise.
   */
  fun initAdapters() {
    mAdapter = CommentAdapter(this, ArrayList(), mPost, object : CommentAdapter.CommentActionListener {
      override fun onReplyClick(reply: Reply) {
        if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) Analytics.logEvent("AdPost_CommentReply") else Analytics.logEvent("Post_CommentReply")
        // A disabled input box, as on private posts, ignores reply taps. The analytics event above
        // has already been logged.
        if (!findViewById<UserInputView>(R.id.userInputView).isEnabled) return
        // Puts "@uid" at the front of the input and shows the hint. The next submit then goes
        // through sendSubReply under this reply.
        setSubReplyTarget(reply.originator.uid)
        selectedReply = reply
        selectedSubReply = null
      }

      override fun onLikeClick(reply: Reply) {
        if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) Analytics.logEvent("AdPost_CommentLike") else Analytics.logEvent("Post_CommentLike")
        // Sends the reply's current like status (1 means liked) along with the post id and the
        // reply's createdAt.
        PostApi.likeReply(mPost.id, reply.createdAt, reply.like.status == 1)
      }

      override fun onSubReplyClick(parent: Reply, subReply: SubReply) {
        if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) Analytics.logEvent("AdPost_CommentReply") else Analytics.logEvent("Post_CommentReply")
        if (!findViewById<UserInputView>(R.id.userInputView).isEnabled) return
        setSubReplyTarget(subReply.originator.uid)
        // A sub-reply is attached to the top-level reply, so the parent stays the target while the
        // mentioned uid comes from the sub-reply.
        selectedReply = parent
        selectedSubReply = subReply
      }

      override fun onSubReplyLikeClick(parent: Reply, reply: SubReply) {
        if (mPost.cmpStatus == Campaign.STATUS_ACTIVE) Analytics.logEvent("AdPost_CommentLike") else Analytics.logEvent("Post_CommentLike")
        PostApi.likeSubReply(mPost.id, parent.createdAt, reply.createdAt, reply.like.status == 1)
      }
    })
    mUserAdapter = UserSuggestionAdapter(context, ArrayList())
  }

  /**
   * Squeezes each run of spaces down to one space, then drops empty lines. For example, "  hi
   * there\n\n you" becomes "hi there\n\n you" after the first pass and "hi there\n you" after the
   * second.
   */
  private fun formatCommentText(text: CharSequence): String {
    var ret = ""
    // Splitting on a single space gives an empty piece for each extra space. Skipping those pieces
    // joins the words with exactly one space.
    val txts = text.trim().split(" ")
    for (txt in txts) {
      if (!TextUtils.isEmpty(txt)) {
        if (TextUtils.isEmpty(ret)) {
          ret = txt
        } else {
          ret = "$ret $txt"
        }
      }
    }
    var result = ""
    // The second pass works the same way on newlines, so blank lines are removed. Spaces at the
    // start of a line are kept.
    val ts = ret.split("\n")
    for (t in ts) {
      if (!TextUtils.isEmpty(t)) {
        if (TextUtils.isEmpty(result)) {
          result = t
        } else {
          result = "$result\n$t"
        }
      }
    }

    return result
  }

  /**
   * Reloads one reply with fresh sub-reply data. The reply's old block is removed, and the first
   * reply in the result is rebuilt at the same index with its own markers.
   */
  internal fun queryRepliesAround(reply: Reply) {
    LoadingIndicator.show(context)
    PostApi.listRepliesAround(mPost.id, reply.createdAt).then(object : ApiCallback<Pair<List<Reply>, Boolean>>() {
      override fun onCompleted(data: Pair<List<Reply>, Boolean>) {
        // The list is changed on the UI thread, and only after the old children are removed.
        // Removing them first moves the reply's index down, so the index is looked up after that.
        post {
          LoadingIndicator.dismiss()
          mAdapter.removeSubReplies(reply)
          val index = mAdapter.indexOfReply(reply.createdAt)
          mAdapter.removeItemAt(index)
          mAdapter.addReplyAt(index, data.first[0])
        }
      }

      override fun onError(e: ResponseException) {
        super.onError(e)
        LoadingIndicator.dismiss()
      }
    })
  }

  /**
   * Logs either an ad event or a plain analytics event, depending on the campaign status. It then
   * posts the squeezed text as a top-level reply and shows a loading indicator that ReplyCallback
   * receives.
   */
  private fun sendReply(text: CharSequence) {
    val post = mPost
    // For cmpStatus 2 an ad event and the AdPost_ name are logged.
    if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
      val geo = post.geo
      EventApi.logAdEvent(geo.biz.id, "242", post.id, geo.place.id, post.cmpId, 0, post.adId, post.placement)
      Analytics.logEvent("AdPost_CommentSent")
    } else {
      Analytics.logEvent("Post_CommentSent")
    }
    LoadingIndicator.show(context)
    PostUtils.addReply(context, mPost, formatCommentText(text))
        .then(ReplyCallback(this))
  }

  /**
   * Same as sendReply, but the squeezed text is posted under the parent's createdAt. The parent is
   * passed on to SubReplyCallback.
   */
  private fun sendSubReply(text: CharSequence, parent: Reply) {
    mPost.run {
      if (cmpStatus == Campaign.STATUS_ACTIVE) {
        val geo = geo
        EventApi.logAdEvent(geo.biz.id, "242", id, geo.place.id, cmpId, 0, adId, placement)
        Analytics.logEvent("AdPost_CommentReplySent")
      } else {
        Analytics.logEvent("Post_CommentReplySent")
      }
    }
    LoadingIndicator.show(context)
    PostUtils.addSubReply(context, mPost, formatCommentText(text), parent.createdAt)
        .then(SubReplyCallback(this, parent))
  }

  override fun onViewReady(view: View) {
    super.onViewReady(view)
    // Must run before the recycler is given mAdapter below, or the lateinit field would still be
    // unset.
    initAdapters()

    findViewById<PostInfoHeaderView>(R.id.headerView).setOnClickListener { PostInfoView.dismiss(this) }

    // A touch on the area over the list clears focus from the input box, and the focus listener
    // then hides the keyboard. Returning false lets the touch go on to the views underneath.
    findViewById<View>(R.id.hideKeyboardView)
        .setOnTouchListener { _, event ->
          if (event.action == MotionEvent.ACTION_DOWN) {
            findViewById<UserInputView>(R.id.userInputView).clearFocus()
          }
          false
        }

    // Private posts get a disabled input box with the "comments unavailable" hint.
    if (mPost.isPrivate) setUserInputEnabled(false)

    findViewById<UserInputView>(R.id.userInputView)
        .setOnFocusChangeListener { v, hasFocus ->
          if (hasFocus) {
            // When the input box gains focus, the login and terms check runs with HideViewAction.
            // Only the false result is logged here.
            if (!UserUtils.checkLoginTermsOkWithAction(context, parentFragment!!, HideViewAction(v))) {
              Logger.debug(TAG, "checkLoginTerms false")
            }
          } else {
            DisplayUtils.hideKeyboard(v)
          }
        }

    findViewById<UserInputView>(R.id.userInputView)
        .setOnInputListener(object : UserInputView.InputListener {
          override fun onInputSubmitted(iv: UserInputView, text: CharSequence) {
            Logger.debug(TAG, "userInputView setOnInputListener v:$iv text:$text")
            // Submission stops at a network error dialog, or quietly on blank text, before the
            // input box is cleared.
            if (!NetworkUtils.isConnected(context)) {
              DialogBuilder.showNetworkError(context)
              return
            }
            if (text.trim().isEmpty()) return
            iv.clearText()
            // The visible sub-reply hint decides reply versus sub-reply. selectedReply must have
            // been set by a reply tap before this point.
            if (isSubReplyHintShown()) sendSubReply(text, selectedReply!!)
            else sendReply(text)
          }
        })

    val userInputView = findViewById<UserInputView>(R.id.userInputView)
    val editText = userInputView.editText
    textWatcher = object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

      // Tracks the @mention being typed. It scans back from the end of the edit to the nearest '@'
      // and shows user suggestions only when that '@' is at the start of a word.
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.toString().isEmpty()) {
          showReplyList()
          return
        }
        // Typing a single space ends any mention, so the list comes back.
        if (TextUtils.equals(" ", s.subSequence(start, start + count))) {
          showReplyList()
          return
        }
        Logger.verbose(TAG, "[onTextChanged] start: $start, count: $count")

        // Walks back from the end of the edit. A space means no mention is under the cursor. An
        // '@' counts only if it is at the very start of the text, or after a space or newline; an
        // '@' inside a word, such as in "a@b", closes the suggestions.
        var i = start + count
        var needTag = false
        labelWhileTag@ while (i > 0) {
          val c = s.subSequence(i - 1, i).toString()
          Logger.verbose(TAG, "[onTextChanged] lastChar: $c")
          if (TextUtils.equals(" ", c)) {
            showReplyList()
            return
          }

          if (TextUtils.equals("@", c)) {
            val last = if (i > 1) {
              s.subSequence(i - 2, i - 1).toString()
            } else {
              " "
            }
            if (TextUtils.equals(last, " ") || TextUtils.equals(last, "\n")) {
              needTag = true
              // After this, i is the index of the '@'. For "hi @jo" with 'o' just typed (start 5,
              // count 1), the scan stops at i = 3.
              i--
              break@labelWhileTag
            } else {
              showReplyList()
              return
            }
          }
          i--
        }

        // Keeps searching while the suggestion list is open, even when no new '@' was found this
        // time. In that case i is wherever the scan stopped.
        if (needTag || findViewById<LinearLayout>(R.id.tagLayout).isShown) {
          showTagLayout()
          try {
            startOfTag = i
            endOfTag = start + count
            // The keyword is the text after the '@'. In the example above it is "jo" (startOfTag
            // 3, endOfTag 6). For a lone "@" the range is empty, so the recommended users are
            // shown.
            val tag = s.subSequence(startOfTag + 1, endOfTag).toString()
            Logger.verbose(TAG, "[onTextChanged] tag: " + tag + ", startOfTag: " + startOfTag + ", endOfTag: " + endOfTag)
            searchUsers(editText, tag.trim())
          } catch (e: Exception) {
            e.printStackTrace()
            searchUsers(editText, "")
          }
        }

        // Deleting the "@uid" of the sub-reply target from the text turns the comment back into a
        // top-level reply. The hint is hidden and the text is left as it is.
        if (findViewById<AppTextView>(R.id.subReplyToTextView).tag != null
            && !s.toString()
                .contains(findViewById<AppTextView>(R.id.subReplyToTextView).tag.toString().trim())) {
          resetSubReplyState(false)
        }
      }

      override fun afterTextChanged(s: Editable) {}
    }
    editText.addTextChangedListener(textWatcher)
    userInputView.setOnEditListener(object : AppEditText.EditTextListener {
      // The back key first closes an open suggestion list and consumes the key. Otherwise it is
      // passed on.
      override fun onBackKey(editText: EditText): Boolean {
        if (findViewById<LinearLayout>(R.id.tagLayout).isShown) {
          showReplyList()
          return true
        }
        return false
      }

      override fun onSearchAction(editText: EditText) {}
    })

    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
    // A reversed vertical layout stacked from the end: item 0 is drawn at the bottom. That is why
    // the adapter places each reply after its children in the list.
    val lm = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, true)
    lm.setStackFromEnd(true)
    recyclerView.layoutManager = lm
    recyclerView.itemAnimator = DefaultItemAnimator()
    recyclerView.adapter = mAdapter

    val tagListView = findViewById<RecyclerView>(R.id.tagsRecyclerView)
    tagListView.layoutManager = LinearLayoutManager(tagListView.context, LinearLayoutManager.VERTICAL, false)
    tagListView.itemAnimator = DefaultItemAnimator()
    tagListView.adapter = mUserAdapter

    val layout = findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
    // Pulling to refresh loads older replies, and the load gesture fetches newer ones.
    // setLoading(true) enables that load gesture from the start.
    layout.setOnRefreshListener { loadOlderReplies() }
    layout.setOnLoadListener { loadNewerReplies() }
    layout.setLoading(true)

    // Closing the hint also removes the leading "@uid" word from the text and clears both targets.
    findViewById<ImageButton>(R.id.closeSubReplyButton).setOnClickListener {
      Logger.debug(TAG, "closeSubReplyButton click")
      resetSubReplyState(true)
      selectedReply = null
      selectedSubReply = null
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if (changeInputMode) {
      activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }
    keyboardUtil.stop()
  }

  private val keyboardUtil: KeyboardUtil
    get() = keyboardUtilLazy


  override fun dispatchPause() {
    super.dispatchPause()

    // Clears focus from the input box when paused. The focus listener then hides the keyboard
    // before the keyboard util is stopped.
    if (findViewById<UserInputView>(R.id.userInputView).isFocused) {
      findViewById<UserInputView>(R.id.userInputView).clearFocus()
    }

    keyboardUtil.stop()
  }

  override fun dispatchResume() {
    super.dispatchResume()

    keyboardUtil.start()
  }

  /**
   * Broadcasts the missing post's id as "ev.PostNotFound" before the page is dismissed.
   */
  fun onPostNotFound() {
    LocalBroadcast.send(context, Intent("ev.PostNotFound").putExtra("data", mPost.id))
    PostInfoView.dismiss(this)
  }

  internal fun resetSubReplyState(changeInput: Boolean) {
    findViewById<ConstraintLayout>(R.id.subReplyHintLayout).visibility = View.GONE
    findViewById<AppTextView>(R.id.subReplyToTextView).tag = ""

    if (changeInput) {
      // Detached so that rewriting the text does not set off mention scanning. It is attached
      // again below.
      findViewById<UserInputView>(R.id.userInputView).editText.removeTextChangedListener(textWatcher)
      val inputText = findViewById<UserInputView>(R.id.userInputView).editText.text.toString().trim()
      if (inputText.contains("@")) {
        val words = inputText.split(" ")
        findViewById<UserInputView>(R.id.userInputView).editText.editableText.clear()
        // Starting at 1 skips the first word, which setSubReplyTarget put there as "@uid". The
        // other words are joined with single spaces.
        for (i in 1 until words.size) {
          if (i != 1) {
            findViewById<UserInputView>(R.id.userInputView).editText.editableText.append(" ")
          }
          findViewById<UserInputView>(R.id.userInputView).editText.editableText.append(words[i])
        }
      }
      findViewById<UserInputView>(R.id.userInputView).editText
          .addTextChangedListener(textWatcher)
    }
  }

  /**
   * Enables or disables the input box and changes its hint to match.
   */
  internal fun setUserInputEnabled(status: Boolean) {
    findViewById<UserInputView>(R.id.userInputView).run {
      isEnabled = status
      setHint(if (status) R.string.add_comment else R.string.comments_unavailable)
    }
  }

  /**
   * Shows the comment list and hides the mention suggestions. showTagLayout does the reverse.
   */
  private fun showReplyList() {
    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.tagLayout).visibility = View.GONE
  }

  private fun isSubReplyHintShown(): Boolean =
      findViewById<ConstraintLayout>(R.id.subReplyHintLayout).visibility == View.VISIBLE

  private fun loadOlderReplies() {
    Logger.debug(TAG, "queryOldReplies oldPagination $oldPagination")
    // Only loading older replies shows the refresh spinner. Newer replies load without it.
    findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
    queryReplies(oldPagination).then(OldRepliesCallback(this))
  }

  private fun loadNewerReplies() {
    Logger.debug(TAG, "queryNewReplies newPagination $newPagination")
    queryReplies(newPagination).then(NewRepliesCallback(this))
  }

  /**
   * An empty keyword shows the recommended users. A non-empty keyword searches the server, and a
   * result counts only if tagKeyword still equals that keyword when it arrives. For example, a
   * late "jo" result is dropped once "joh" has been typed.
   */
  private fun searchUsers(editText: EditText, keyword: String) {
    tagKeyword = keyword
    if (TextUtils.isEmpty(keyword)) {
      var syncUser: User? = null
      // On a claimed place the user doesn't own, the business user is placed at the front of the
      // recommended list.
      if (mPost.geo.isClaimed() && !mPost.geo.isMine()) {
        syncUser = mPost.geo.biz
      }
      val list = UserPrefs.getInstance(context).getRecommendUsers(syncUser)
      syncUser?.let {
        list.add(0, syncUser)
      }
      showRecommendUsers(editText, list)
      return
    }

    // Puts a list holding just the keyword into the adapter until the search returns.
    mUserAdapter = UserSuggestionAdapter(context, Lists.newArrayList(keyword))
    findViewById<RecyclerView>(R.id.tagsRecyclerView).adapter = mUserAdapter
    PostApi.searchUsers(keyword)
        .then(object : ApiCallback<List<User>>() {
          override fun onCompleted(result: List<User>) {
            if (!TextUtils.equals(tagKeyword, keyword)) return

            showRecommendUsers(editText, result)
          }
        })
  }

  /**
   * Asks for replies using the base view's comment and reply timestamps and the given pagination.
   * The result goes into RepliesCallback, and the returned callback lets each caller chain its own
   * handler.
   */
  private fun queryReplies(pagination: Pagination<Long>): ApiCallback<List<Reply>> =
      PostApi.listReplies(mPost.id, mCommentCAt, mReplyCAt, pagination)
          .into(RepliesCallback(this))

  /**
   * Runs on the UI thread. An empty list puts the comment list back, but a new adapter is still
   * installed.
   */
  private fun showRecommendUsers(editText: EditText, users: List<User>) {
    post {
      if (users.isEmpty()) {
        showReplyList()
      }

      mUserAdapter = UserSuggestionAdapter(context, Lists.newArrayList(users))
      findViewById<RecyclerView>(R.id.tagsRecyclerView).adapter = mUserAdapter
      mUserAdapter.setOnUserClickListener(object : UserSuggestionAdapter.OnUserClickListener {
        override fun onUserClick(selectedUser: User) {
          val preferences = UserPrefs.getInstance(context)
          preferences.addRecentUser(selectedUser)
          // Replaces the text from startOfTag to endOfTag with "@uid". If nothing followed the
          // mention, a space is added. For example, "hi @jo there" with span 3..6 becomes "hi
          // @john there".
          val front = editText.text.subSequence(0, startOfTag).toString()
          val back = editText.text.subSequence(endOfTag, editText.text.length).toString()
          editText.editableText.clear()
          editText.editableText.append(front + "@" + selectedUser.uid)
          editText.editableText.append(if (TextUtils.isEmpty(back)) " " else back)
          showReplyList()
        }
      })
    }
  }

  private fun setSubReplyTarget(uid: String) {
    findViewById<ConstraintLayout>(R.id.subReplyHintLayout).visibility = View.VISIBLE
    findViewById<AppTextView>(R.id.subReplyToTextView)
        .text = context.getString(R.string.reply_replying_to, "@$uid")
    findViewById<AppTextView>(R.id.subReplyToTextView).tag = "@$uid"

    findViewById<UserInputView>(R.id.userInputView).editText.removeTextChangedListener(textWatcher)
    val inputText = findViewById<UserInputView>(R.id.userInputView).editText.text.toString().trim()
    // If the text has an '@', its first word is replaced by the new "@uid" and a trailing space is
    // added. For example, "@amy hi" becomes "@bob hi ". Otherwise "@uid" is put in front, so "hi"
    // becomes "@bob hi ".
    if (inputText.contains("@")) {
      val words = inputText.split(" ")
      findViewById<UserInputView>(R.id.userInputView).editText.editableText.clear()
      findViewById<UserInputView>(R.id.userInputView).editText.editableText.append("@$uid")
      for (i in 1 until words.size) {
        findViewById<UserInputView>(R.id.userInputView).editText.editableText.append(" ${words[i]}")
      }
      findViewById<UserInputView>(R.id.userInputView).editText.editableText.append(" ")
    } else {
      findViewById<UserInputView>(R.id.userInputView).editText.editableText.clear()
      findViewById<UserInputView>(R.id.userInputView).editText.editableText.append("@$uid")
      findViewById<UserInputView>(R.id.userInputView).editText.editableText.append(" $inputText ")
    }

    // Focuses the input box and opens the keyboard while the watcher is still detached. Focusing
    // also runs the login check in the focus listener.
    findViewById<UserInputView>(R.id.userInputView).editText.run {
      isFocusable = true
      requestFocus()
      KeyboardUtil.showKeyboard(this)
    }
    findViewById<UserInputView>(R.id.userInputView).editText.addTextChangedListener(textWatcher)
  }

  private fun showTagLayout() {
    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.INVISIBLE
    findViewById<LinearLayout>(R.id.tagLayout).visibility = View.VISIBLE
  }

  /**
   * Only the post owner, the reply's author or an official user gets the delete dialog. For anyone
   * else a long press does nothing.
   */
  fun showReplyOptions(reply: Reply) {
    if (mPost.owner.isMe || reply.originator.isMe || UserUtils.isOfficialUser()) {
      val builder = DialogBuilder.create(context)
      builder.setMessage(R.string.delete)
      builder.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
          LoadingIndicator.show(context)
          PostUtils.removeReply(context, mPost, reply)
              .then(object : ApiCallback<Reply>() {
                override fun onCompleted(result: Reply) {
                  LoadingIndicator.dismiss()
                  // The row is removed 50 ms after the loading indicator is dismissed, rather than
                  // in the same frame.
                  postDelayed({ mAdapter.removeReply(result) }, 50)
                }

                override fun onError(e: ResponseException) {
                  super.onError(e)
                  LoadingIndicator.dismiss()
                }
              })
        }
      })
      builder.setNegativeButton()
      builder.show()
    }
  }

  /**
   * Same permission rule as showReplyOptions. The delete action is handled by
   * ContextMenuClickListener.
   */
  fun showSubReplyOptions(parent: Reply, reply: SubReply) {
    if (mPost.owner.isMe || reply.originator.isMe || UserUtils.isOfficialUser()) {
      val builder = DialogBuilder.create(context)
      builder.setMessage(R.string.delete)
      builder.setPositiveButton(R.string.ok, ContextMenuClickListener(this, parent, reply))
      builder.setNegativeButton()
      builder.show()
    }
  }

  /**
   * Flattens replies into a mixed item list. Reply items are view type 0, SubReply items are type
   * 2, and each boxed Int marker is its own type: 1 and 6 show a filtered-content line, 3 and 4
   * show "view more" rows, and 5 shows "hide replies". A reply's block is the items directly below
   * its index, ending at the next Reply or marker 1.
   */
  class CommentAdapter(internal val commentsView: CommentsView,
                       replyList: List<Reply>, internal val post: Post,
                       internal val onButtonClickListener: CommentActionListener) :
      AppRecyclerView.ObjectListAdapter<Any, AppRecyclerView.ItemViewHolder>(commentsView.parentFragment!!, ArrayList()) {

    /**
     * A long press on a sub-reply finds its parent by searching upward, because the parent comes
     * after its children in the list.
     */
    private val longClickListener = object : AppRecyclerView.OnItemLongClickListener {
      override fun onItemLongClick(view: View, position: Int): Boolean {
        val item = getItem(position)
        if (item is Reply) {
          commentsView.showReplyOptions(item)
        } else if (item is SubReply) {
          val parent = findReplyFrom(position)
          commentsView.showSubReplyOptions(parent!!, item)
        }
        return true
      }
    }

    /**
     * A tap toggles between the original text and the translation, but only when a translation
     * exists. Only that row's text view is updated.
     */
    private val clickListener = object : AppRecyclerView.OnItemClickListener {
      override fun onItemClick(view: View, position: Int) {
        val item = getItem(position)
        if (item is Reply) {
          if (!TextUtils.isEmpty(item.translation)) {
            item.isShowTranslation = !item.isShowTranslation
            view.findViewById<RichTextView>(R.id.descriptionTextView).setRichText(item.displayText)
          }
        } else if (item is SubReply) {
          if (!TextUtils.isEmpty(item.translation)) {
            item.isShowTranslation = !item.isShowTranslation
            view.findViewById<RichTextView>(R.id.descriptionTextView).setRichText(item.displayText)
          }
        }
      }
    }

    /**
     * The base class starts with an empty list, so the initial replies are flattened here.
     */
    init {
      setReplies(replyList)
    }

    /**
     * Returns the first Reply at or above startPosition. For a sub-reply or marker this is the
     * reply that owns it. Returns null when there is none above.
     */
    private fun findReplyFrom(startPosition: Int): Reply? {
      val total = itemCount
      var i = startPosition
      while (i < total) {
        val item = getItem(i)
        if (item is Reply) return item
        i++
      }
      return null
    }

    /**
     * Linear scan by createdAt. Returns -1 when no Reply matches.
     */
    fun indexOfReply(createdAt: Long): Int {
      val total = itemCount
      var i = 0
      while (i < total) {
        val item = getItem(i)
        if (item is Reply && item.createdAt == createdAt) return i
        i++
      }
      return -1
    }

    private fun indexOfSubReply(createdAt: Long): Int {
      val total = itemCount
      if (total >= 0) {
        var i = 0
        while (i < total) {
          val item = getItem(i)
          if (item is SubReply && item.createdAt == createdAt) return i
          i++
        }
      }
      return -1
    }

    /**
     * Counts the items in the parent's block below it, stopping at the next Reply or marker 1. For
     * [Reply B, SubReply, Reply A], A gives 1. For [SubReply, 3, Reply A], reaching index 0 gives
     * A's index, 2.
     */
    internal fun getParentReplyOffset(parent: Reply): Int {
      val parentPosition = indexOfReply(parent.createdAt)
      if (parentPosition == 0) return 0
      var i = parentPosition - 1
      while (i >= 0) {
        val type = getItemViewType(i)
        if (type == 0 || type == 1) return parentPosition - i - 1
        if (i == 0) {
          return parentPosition
        }
        i--
      }
      return 0
    }

    /**
     * Shows a loading indicator and passes the page result to the callback through
     * SubReplyPageLoadCallback, along with the pagination.
     */
    internal fun querySubReplies(post: Post, replyCreatedAt: Long, subReplyCreatedAt: Long, forward: Boolean,
                                pagination: Pagination<Long>, callback: (List<SubReply>, Int) -> Unit) {
      LoadingIndicator.show(getContext())
      PostApi.listSubReplies(post.id, replyCreatedAt, subReplyCreatedAt, forward, pagination)
          .then(SubReplyPageLoadCallback(callback, pagination))
    }

    /**
     * Computes the bottom slot of the parent's block. For [SubReply, 3, Reply A] that is 0, which
     * holds a SubReply, so the new sub-reply goes in at 0. When the block is empty, the slot is
     * the parent itself. After marker 6, the new item goes one slot above it. In any other case
     * nothing is inserted. The computed slot is returned either way.
     */
    fun insertSubReply(parent: Reply, subReply: SubReply): Int {
      val parentOffset = getParentReplyOffset(parent)
      val indexOfReply = indexOfReply(parent.createdAt) - parentOffset
      val type = getItemViewType(indexOfReply)
      when (type) {
        0, 2, 4 -> addItemAt(indexOfReply, subReply)
        6 -> addItemAt(indexOfReply + 1, subReply)
      }
      return indexOfReply
    }

    /**
     * Each reply counts once plus its sub-reply count. For example, replies with 3 and 0
     * sub-replies give 5.
     */
    fun getTotalCount(): Int {
      var count = 0
      for (r in getItems()) {
        if (r is Reply) {
          count += r.subReplayInfo.count + 1
        }
      }
      return count
    }

    fun addReplyList(position: Int, replyList: List<Reply>) {
      insertItems(position, buildItems(replyList))
    }

    fun addReplyAt(position: Int, reply: Reply) {
      addReplyList(position, listOf(reply))
    }

    fun setReplies(replyList: List<Reply>) {
      replaceItems(buildItems(replyList))
    }

    /**
     * For each reply it adds, in order: marker 4 if a first sub-reply exists and forwardCount > 0;
     * then the first sub-reply, or marker 6 when there is none but count > 0; then marker 3 if
     * backwardCount > 0; and finally the reply. For example, [4, S, 3, R]. A null list gives an
     * empty result.
     */
    private fun buildItems(replyList: List<Reply>?): List<Any> {
      val result = ArrayList<Any>()
      if (replyList == null) return result

      for (reply in replyList) {
        val info = reply.subReplayInfo
        if (info.firstReply != null) {
          // Both sub-reply paginations start from the first sub-reply's createdAt, so later page
          // loads extend from the sub-reply already shown.
          info.oldPagination.updateBoundary(listOf(info.firstReply!!)) { it.createdAt }
          info.newPagination.updateBoundary(listOf(info.firstReply!!)) { it.createdAt }
        }

        if (info.firstReply != null && info.forwardCount > 0) {
          result.add(4)
        }

        if (info.firstReply == null && info.count > 0) {
          result.add(6)
        } else if (info.firstReply != null) {
          result.add(info.firstReply!!)
        }

        if (info.backwardCount > 0) {
          result.add(3)
        }

        result.add(reply)
      }
      return result
    }

    /**
     * A reply at index 0 has nothing below it, so only the reply is removed. Otherwise its
     * children are removed first, and the reply's index is looked up again because it has moved
     * down.
     */
    fun removeReply(reply: Reply) {
      if (indexOfReply(reply.createdAt) == 0) {
        removeItemAt(0)
      } else {
        removeSubReplies(reply)
        removeItemAt(indexOfReply(reply.createdAt))
      }
    }

    /**
     * Removes the whole block below the reply, markers included, down to the next Reply or marker
     * 1. Removing at i and then stepping down never moves the items still to be visited.
     */
    fun removeSubReplies(reply: Reply) {
      val index = indexOfReply(reply.createdAt)
      if (index == 0) return

      var i = index - 1
      while (i >= 0) {
        val type = getItemViewType(i)
        if (type == 0 || type == 1) break
        removeItemAt(i)
        i--
      }
    }

    /**
     * Removes only SubReply items from the position downward, leaving markers in place, and stops
     * at the next Reply or marker 1.
     */
    fun removeSubRepliesFrom(position: Int) {
      if (position < 0) return
      var i = position
      while (i >= 0) {
        val type = getItemViewType(i)
        if (type == 0 || type == 1) break
        if (type == 2) removeItemAt(i)
        i--
      }
    }

    /**
     * The position must hold a Reply. Returns false if a marker 3 or 4 is in its block, since that
     * row already offers more. Otherwise it compares the number of shown sub-replies with count
     * plus the new and temporary lists. For example, 2 shown against 3 + 1 + 0 gives true.
     */
    fun hasMoreBackwardReplies(position: Int): Boolean {
      val parent = getItem(position) as Reply
      val info = parent.subReplayInfo
      if (position == 0) return false
      var countBackwardReplies = 0
      var i = position - 1
      while (i >= 0) {
        val type = getItemViewType(i)
        if (type == 0) break

        if (type == 3 || type == 4) return false
        if (type == 2) countBackwardReplies++
        i--
      }

      return countBackwardReplies < info.count + info.newSubList.size + info.tempNewSubList.size
    }

    /**
     * Number of SubReply rows currently shown in the parent's block.
     */
    private fun countBackwardSubReplies(parent: Reply): Int {
      val parentPosition = indexOfReply(parent.createdAt)
      var countBackwardReplies = 0
      if (parentPosition == 0) return 0
      var i = parentPosition - 1
      while (i >= 0) {
        val type = getItemViewType(i)
        if (type == 0 || type == 1) break
        if (type == 2) countBackwardReplies++
        i--
      }
      return countBackwardReplies
    }

    /**
     * True only when more than one SubReply is shown below the position and no marker 3 or 4 comes
     * first.
     */
    fun hasMultipleSubReplies(position: Int): Boolean {
      if (position == 0) return false
      var countBackwardReplies = 0
      var i = position - 1
      while (i >= 0) {
        val type = getItemViewType(i)
        if (type == 0) break

        if (type == 3 || type == 4) return false
        if (type == 2) countBackwardReplies++
        i--
      }

      return countBackwardReplies > 1
    }

    /**
     * Finds marker 3, 4, 5 or 6 inside the parent's block. Any other marker value, or reaching the
     * next Reply or marker 1, gives -1.
     */
    fun findMarkerIndex(parent: Reply, marker: Int): Int {
      val parentPosition = indexOfReply(parent.createdAt)
      if (parentPosition == 0) return -1
      var i = parentPosition - 1
      while (i >= 0) {
        val item = getItem(i)
        val type = getItemViewType(i)
        if (type == 0 || type == 1) return -1
        if (item is Int) {
          when (marker) {
            6 -> if (item == 6) return i
            3 -> if (item == 3) {
              return i
            }
            5 -> if (item == 5) {
              return i
            }
            4 -> if (item == 4) {
              return i
            }
          }
        }
        i--
      }
      return -1
    }

    /**
     * When canRemoveSubReply is true, the whole removal is left to the callback. Otherwise the
     * sub-reply is removed from the data and from the list. The "hide replies" marker 5 is then
     * dropped if fewer than two sub-replies are still shown.
     */
    fun removeSubReply(parent: Reply, subReply: SubReply, removeSubReplyCallback: (Reply) -> Unit) {
      if (canRemoveSubReply(parent, subReply)) {
        removeSubReplyCallback(parent)
      } else {
        parent.subReplayInfo.remove(subReply)
        removeItemAt(indexOfSubReply(subReply.createdAt))

        val subRepliesShown = countBackwardSubReplies(parent)
        if (subRepliesShown < 2) {
          val collapse = findMarkerIndex(parent, 5)
          if (collapse != -1) removeItemAt(collapse)
        }
      }
    }

    /**
     * True when the sub-reply is not a new one and neither neighbour row is a SubReply, so it is
     * the only sub-reply shown in its run. For [3, S, R] this is true. For [S2, S, R] it is false.
     * If the sub-reply isn't found, the position stays 0.
     */
    private fun canRemoveSubReply(parent: Reply, subReply: SubReply): Boolean {
      var previousReplyPosition = 0
      val parentPosition = indexOfReply(parent.createdAt)
      for (i in parentPosition - 1 downTo 0) {
        val item = getItem(i)
        if (item is SubReply) {
          if (item.createdAt == subReply.createdAt) {
            previousReplyPosition = i
          }
        }
      }

      val info = parent.subReplayInfo
      return if (info.isNewSubReply(subReply)) {
        false
      } else {
        val itemType = getItemViewType(previousReplyPosition + 1)
        val prevReplyType = if (previousReplyPosition - 1 < 0) -1 else getItemViewType(
            previousReplyPosition - 1)

        itemType != 2 && prevReplyType != 2
      }
    }

    /**
     * Binds each row by its view type. Reply and SubReply rows store the originator in the avatar
     * and uid tags, which userClickListener reads to open the profile.
     */
    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
      when (getItemViewType(position)) {
        0 -> {
          val item = getItem(position) as Reply
          holder.setOnItemLongClickListener(longClickListener)
          holder.setOnItemClickListener(clickListener)
          val itemView = holder.itemView
          UserUtils.loadHeadshot(itemView.context, item.originator,
              itemView.findViewById(R.id.thumbnailImageView))
          itemView.findViewById<CircleImageView>(R.id.thumbnailImageView).tag = item.originator
          itemView.findViewById<TextView>(R.id.uidTextView).tag = item.originator
          itemView.findViewById<TextView>(R.id.uidTextView).text = item.originator.uid
          itemView.findViewById<TextView>(R.id.subReplyTextView)
              .setOnClickListener(ReplyTextClickListener(itemView, this, item))
          itemView.findViewById<CircleImageView>(R.id.thumbnailImageView)
              .setOnClickListener(userClickListener)
          itemView.findViewById<TextView>(R.id.uidTextView).setOnClickListener(userClickListener)
          itemView.findViewById<ImageButton>(R.id.likeButton).isSelected = item.like.status == 1
          val likesLabel = formatCompactNumber(item.like.count)
          // A zero like count is shown as a blank instead of "0".
          itemView.findViewById<TextView>(R.id.likesCountTextView).text = if ("0" == likesLabel) " " else likesLabel
          itemView.findViewById<ImageButton>(R.id.likeButton)
              .setOnClickListener(ReplyLikeClickListener(itemView, this, item))
          itemView.findViewById<RichTextView>(R.id.descriptionTextView)
              .setOnTextClickListener(object : RichTextHelper.OnTextClickListener {
                override fun onTextClick(view: View, type: Int, text: String) {
                  // While a translation is shown, tapping the rich text toggles it back, the same
                  // as tapping the row. Otherwise the tapped content goes to the page.
                  if (item.isShowTranslation) {
                    val index = indexOfReply(item.createdAt)
                    clickListener.onItemClick(holder.itemView, index)
                  } else {
                    (getFragment() as PostPage<*>).handleRichContentClick(text, type)
                  }
                }
              })
          itemView.findViewById<RichTextView>(R.id.descriptionTextView).setRichText(item.displayText)
          itemView.findViewById<TextView>(R.id.timestampTextView).text = TimeFormatter.formatTime(
              item.createdAt)
          if (item.originator.isShowBizIcon) {
            itemView.findViewById<ImageView>(R.id.bizColorIcon).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.bizColorIcon)
                .setBackgroundResource(R.drawable.icon_profile_verified_f_p1)
          } else {
            itemView.findViewById<ImageView>(R.id.bizColorIcon).visibility = View.GONE
          }

          // Logged each time a reply row is bound, not once per screen.
          Analytics.logScreen("Comment_list")
        }
        // Filtered replies (marker 1) and filtered first sub-replies (marker 6) share the same
        // notice text.
        1, 6 -> holder.itemView.findViewById<TextView>(
            R.id.textview)
            .text = getString(R.string.reply_content_filtered_info)
        2 -> {
          val parent = findReplyFrom(position)!!
          val item = getItem(position) as SubReply
          holder.setOnItemLongClickListener(longClickListener)
          holder.setOnItemClickListener(clickListener)
          val itemView = holder.itemView
          UserUtils.loadHeadshot(itemView.context, item.originator,
              itemView.findViewById(R.id.thumbnailImageView))

          itemView.findViewById<CircleImageView>(R.id.thumbnailImageView).tag = item.originator
          itemView.findViewById<TextView>(R.id.uidTextView).tag = item.originator
          itemView.findViewById<TextView>(R.id.uidTextView).text = item.originator.uid
          itemView.findViewById<TextView>(R.id.subReplyTextView)
              .setOnClickListener(SubReplyTextClickListener(itemView, this, item, parent))
          itemView.findViewById<CircleImageView>(R.id.thumbnailImageView)
              .setOnClickListener(userClickListener)
          itemView.findViewById<TextView>(R.id.uidTextView).setOnClickListener(userClickListener)
          itemView.findViewById<AppImageButton>(R.id.likeButton).isSelected = item.like.status == 1
          val likesLabel = formatCompactNumber(item.like.count)
          itemView.findViewById<TextView>(R.id.likesCountTextView).text = if ("0" == likesLabel) " " else likesLabel
          itemView.findViewById<AppImageButton>(R.id.likeButton)
              .setOnClickListener(SubReplyLikeClickListener(itemView, this, item, parent))
          itemView.findViewById<RichTextView>(R.id.descriptionTextView)
              .setOnTextClickListener(object : RichTextHelper.OnTextClickListener {
                override fun onTextClick(view: View, type: Int, text: String) {
                  if (item.isShowTranslation) {
                    val index = indexOfSubReply(item.createdAt)
                    clickListener.onItemClick(holder.itemView, index)
                  } else {
                    (getFragment() as PostPage<*>).handleRichContentClick(text, type)
                  }
                }
              })

          itemView.findViewById<RichTextView>(R.id.descriptionTextView).setRichText(item.displayText)
          itemView.findViewById<TextView>(R.id.timestampTextView).text = TimeFormatter.formatTime(
              item.createdAt)
          if (item.originator.isShowBizIcon) {
            itemView.findViewById<ImageView>(R.id.bizColorIcon).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.bizColorIcon)
                .setBackgroundResource(R.drawable.icon_profile_verified_f_p1)
          } else {
            itemView.findViewById<ImageView>(R.id.bizColorIcon).visibility = View.GONE
          }
        }
        3 -> {
          val parent = findReplyFrom(position)!!
          // buildItems puts the first sub-reply directly below marker 3, so the item at position -
          // 1 is read as that SubReply.
          val previous = getItem(position - 1) as SubReply
          val info = parent.subReplayInfo
          holder.itemView.findViewById<TextView>(R.id.textview).text = (getString(
              R.string.reply_view_more_replies) + " ("
              + parent.subReplayInfo.showMoreBackwardCount + ")")
          holder.itemView.findViewById<TextView>(R.id.textview)
              .setOnClickListener(
                  SubReplyMoreClickListener(holder.itemView, this, parent, info, previous))
        }
        4 -> {
          val parent = findReplyFrom(position)!!
          // Marker 4 sits directly below the first sub-reply, so the item at position + 1 is read
          // as that SubReply.
          val after = getItem(position + 1) as SubReply
          val info = parent.subReplayInfo

          holder.itemView.findViewById<TextView>(R.id.textview).text = (getString(R.string.reply_view_more_replies)
              + " (" + info.showMoreForwardCount + ")")
          holder.itemView.findViewById<TextView>(R.id.textview)
              .setOnClickListener(
                  SubReplyClickListener(holder.itemView, this, info, parent, after))
        }
        5 -> {
          holder.itemView.findViewById<TextView>(R.id.textview).text = getString(R.string.reply_hide_replies)
          val parent = findReplyFrom(position) as Reply
          // Each bind gives the listener a new empty list.
          val newReplies = ArrayList<Any>()
          val info = parent.subReplayInfo
          holder.itemView.findViewById<TextView>(R.id.textview)
              .setOnClickListener(SubReplyExpandClickListener(info, parent, newReplies, this))
        }
      }
    }

    /**
     * A boxed Int marker uses its own value as its view type, so marker values must stay distinct
     * from 0 and 2. Any other item type gives -1.
     */
    override fun getItemViewType(position: Int): Int =
        when (val item = getItem(position)) {
          is Reply -> 0
          is SubReply -> 2
          is Int -> item
          else -> -1
        }

    /**
     * Types 0, 1 and 2 each have their own layout. Markers 3 to 6, and -1, share the child text
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
      return when (viewType) {
        0 -> AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.item_comment_parent)!!)
        1 -> AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.item_comment_text)!!)
        2 -> AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.item_comment_child)!!)
        else -> AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.item_comment_child_text)!!)
      }
    }

    /**
     * Needs the User tag set during binding. The hosting fragment must be a PostPage.
     */
    private val userClickListener = object : View.OnClickListener {
      override fun onClick(v: View) {
        (getFragment() as PostPage<*>).openProfile(v.tag as User)
      }
    }

    interface CommentActionListener {
      fun onReplyClick(parent: Reply)

      fun onLikeClick(parent: Reply)

      fun onSubReplyClick(parent: Reply, reply: SubReply)

      fun onSubReplyLikeClick(parent: Reply, reply: SubReply)
    }

    /**
     * Walks from the end so that each removal leaves the lower, unvisited indexes in place.
     * Afterwards there is exactly one marker 1, at index 0, the bottom row.
     */
    fun removeMoreMarkers() {
      for (i in itemCount - 1 downTo 0) {
        val item = getItem(i)
        if (item is Int && item == 1) {
          removeItemAt(i)
        }
      }
      addItemAt(0, 1)
    }

    companion object {
      val TAG = CommentAdapter::class.java.simpleName
    }
  }

  companion object {
    val TAG = CommentsView::class.java.simpleName
  }

}
