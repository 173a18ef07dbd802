/*
 * Shows a single conversation as a chat screen: a reversed RecyclerView with the newest item at
 * adapter index 0, a text input, a bottom panel for accepting or declining a message request, and
 * block and mute menus. Incoming batches from the cache, a pull-to-refresh and a scheduled
 * 5-second poll all go through one main-thread Handler. That Handler merges the messages, inserts
 * date separators and re-sorts the adapter. Sending adds the message to the list first, then sends
 * it through the message manager. The static open() builds the page and must set mConversation
 * before the page is started, because every lifecycle callback reads it.
 */
package com.talrato.placey.ui.messsage

import com.talrato.app.util.RequestCode
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.message.Conversation
import com.talrato.placey.model.message.DomainMessage
import com.talrato.placey.model.message.TextMessage
import com.talrato.placey.model.message.TimestampMessage
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserRelation
import com.talrato.placey.service.core.ScheduleService
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.profile.BlockUtils
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.UserInputView
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.callback.AckCallback
import com.talrato.sdk.callback.BooleanCallback
import kotlinx.android.synthetic.main.message_page.*
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Comparator
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The layer fragment for one conversation; it is also the refresh listener for its own
 * SwipeRefreshLayout.
 */
class MessagePage : LayerFragment(R.layout.message_page, false), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set while a poll request is in flight, so a scheduled tick that fires before the previous
     * poll finishes is skipped.
     */
    private val isPolling = AtomicBoolean()
    /**
     * Serializes all list changes on the looper of the thread that creates the page, so concurrent
     * API callbacks never edit the adapter at the same time; the what codes are 0 for new batches,
     * 1 for older batches, 2 for a single local message and 3 for removal.
     */
    private class MessageHandler(page: MessagePage) : Handler() {
        // Weak reference, so queued messages do not keep a closed page alive; handleMessage drops
        // them once the page is gone or detached.
        private val ref: WeakReference<MessagePage> = WeakReference(page)
        // Date label of the oldest separator inserted so far; lastDateLabel tracks the newest.
        // They persist across batches, so a day gets one separator per end of the list rather than
        // one per batch.
        private var firstDateLabel: String? = null
        private var lastDateLabel: String? = null
        // Sorts descending by createdAt, with null or missing times treated as 0. For times 200,
        // 100 and 0 the order is 200, 100, 0, which puts the newest at index 0 and therefore at
        // the bottom of the reversed layout.
        private val createdAtComparator= object : Comparator<DomainMessage?> {
            override fun compare(o1: DomainMessage?, o2: DomainMessage?): Int {
                // in opposite order
                val x2 = o2?.createdAt ?: 0
                val x1 = o1?.createdAt ?: 0
                return if (x2 < x1) -1 else if (x2 == x1) 0 else 1
            }
        }

        // The separator takes the message time minus 1 ms, so the descending sort places it right
        // after that message. For a message at 1000 the separator is 999; in the reversed layout
        // it then shows directly above the message.
        private fun createTimestampMessage(message: DomainMessage): TimestampMessage {
            return TimestampMessage(message.createdAt - 1)
        }

        // Uses the default locale's date-only format, so two messages on the same calendar day
        // produce equal strings and share one separator.
        private fun formatDate(message: DomainMessage): String {
            val dateFormat = SimpleDateFormat.getDateInstance()
            return dateFormat.format(Date(message.createdAt))
        }

        // The send methods only enqueue work; the list changes later on the handler's looper, in
        // the order the calls were made.
        fun sendNewMessages(messages: List<DomainMessage>) {
            obtainMessage(0, messages).sendToTarget()
        }

        fun sendOldMessages(messages: List<DomainMessage>) {
            obtainMessage(1, messages).sendToTarget()
        }

        fun sendUpdateMessage(message: DomainMessage) {
            obtainMessage(3, message).sendToTarget()
        }

        fun sendAddMessage(message: DomainMessage) {
            obtainMessage(2, message).sendToTarget()
        }

        @Suppress("UNCHECKED_CAST")
        override fun handleMessage(msg: Message) {
            // Queued messages can arrive after the page is destroyed or detached, and the view
            // would then be missing.
            val page = ref.get() ?: return
            if (!page.isAdded) {
                return
            }
            val adapter = page.recyclerView.adapter as MessageAdapter

            when (msg.what) {
                // Older history from a refresh: items are appended to the end of the adapter,
                // which is the top of the screen.
                1 -> {
                    // add messages to head
                    val empty = adapter.isItemListEmpty
                    // distinct() drops entries that are equal within this batch; the mutable copy
                    // lets separators be added while a second copy is iterated.
                    val items = (msg.obj as List<DomainMessage>).distinct().toMutableList()
                    // Iterates a snapshot, because separators are appended to items inside the
                    // loop. Only TEXT messages can start a new date.
                    for (m in items.toList()) {
                        if (DomainMessage.Type.TEXT != m.type) {
                            continue
                        }
                        val timestamp = formatDate(m)
                        Logger.debug(
                            TAG,
                            "ADD_OLD { old_timestamp: " + firstDateLabel + ", timestamp: " + timestamp + ", message: " + m + " }"
                        )
                        // A new separator is added only when the day differs from the current
                        // oldest label. The first label ever seen also seeds lastDateLabel, so a
                        // later new-message batch from the same day adds no duplicate separator.
                        if (!TextUtils.equals(firstDateLabel, timestamp)) {
                            firstDateLabel = timestamp
                            if (lastDateLabel == null) {
                                lastDateLabel = timestamp
                            }
                            items.add(createTimestampMessage(m))
                        }
                    }
                    // Append then sort: the sort restores the descending order no matter where the
                    // batch landed, with each separator sitting just after its message.
                    adapter.appendItems(items)
                    // If the list was empty before this batch, jump to the newest message once it
                    // is laid out.
                    adapter.sortItems(createdAtComparator)
                    if (empty) {
                        page.scrollToBottom()
                    }
                }
                // Newer messages from the cache or polling are inserted at index 0, then re-sorted
                // the same way as older batches.
                0 -> {
                    // add messages to front
                    val items = (msg.obj as List<DomainMessage>).distinct().toMutableList()
                    for (m in items.toList()) {
                        // Skips null entries as well as non-text ones; only text messages can
                        // start a separator.
                        if (m == null || DomainMessage.Type.TEXT != m.type) {
                            continue
                        }
                        val timestamp = formatDate(m)
                        Logger.debug(
                            TAG,
                            "ADD_NEW { new_timestamp: " + lastDateLabel + ", timestamp: " + timestamp + ", message: " + m + " }"
                        )
                        if (!TextUtils.equals(lastDateLabel, timestamp)) {
                            lastDateLabel = timestamp
                            if (firstDateLabel == null) {
                                firstDateLabel = timestamp
                            }
                            items.add(createTimestampMessage(m))
                        }
                    }
                    // Emptiness is checked before the insert, so only the first fill of the list
                    // triggers a scroll to the bottom.
                    val empty = adapter.isItemListEmpty
                    adapter.insertItems(0, items)
                    adapter.sortItems(createdAtComparator)
                    if (empty) {
                        page.scrollToBottom()
                    }
                }
                // A message the user just typed. It is placed directly at index 0 without a sort,
                // since it is the newest item.
                2 -> {
                    // add message to tail
                    val m = msg.obj as DomainMessage
                    val timestamp = formatDate(m)
                    Logger.debug(
                        TAG,
                        "ADD_USER { new_timestamp: " + lastDateLabel + ", timestamp: " + timestamp + ", message: " + m + " }"
                    )
                    if (!TextUtils.equals(lastDateLabel, timestamp)) {
                        lastDateLabel = timestamp
                        if (firstDateLabel == null) {
                            firstDateLabel = timestamp
                        }
                        // The separator goes in first and the message is then inserted in front of
                        // it. This leaves the message at index 0 with its separator at index 1,
                        // above it on screen.
                        adapter.addItemAt(0, createTimestampMessage(m))
                    }
                    adapter.addItemAt(0, m)
                    page.scrollToBottom()
                }
                // Removes a message from the list after the manager has deleted it.
                3 -> {
                    val message = msg.obj as DomainMessage
                    adapter.removeItem(message)
                }
            }
        }
    }

    /**
     * Must be assigned before the fragment is attached (open() does this); reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mConversation: Conversation
    /**
     * Local copy of the block state, updated by fetchRelation, the menus and the request panel; it
     * decides which block and mute items the menu offers.
     */
    private var blocked = false
    private var notificationsMuted = false
    /**
     * Created with the page so that all list edits share one queue and one pair of date labels.
     */
    private val messageHandler = MessageHandler(this)
    /**
     * Present only while the conversation is a pending request. onRefresh creates it at most once
     * by checking whether it is already attached.
     */
    private var requestConfirmView: MessageRequestConfirmView? = null
    /**
     * Kept so onBackPressed can remove the padding listener it registered in onFragmentCreated.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * The conversation's updatedAt as captured by open() before the page was shown.
     * recordLatestMessage records a hyperlink event only for messages newer than this.
     */
    private var previousUpdatedTime: Long = 0

    /**
     * Wraps a settings update: the loading indicator is always dismissed, but onDone runs only if
     * the page is still added, so state is not changed on a detached page.
     */
    private fun createAckHandler(onDone: ()-> Unit) = object : AckCallback() {
        override fun onAcknowledged() {
            LoadingIndicator.dismiss()
            runWhenAdded {
                onDone()
            }
        }

        override fun onFailed() {
            LoadingIndicator.dismiss(false)
        }
    }

    /**
     * Leaves the panel attached but refreshes it and shows the input again once the request is
     * accepted.
     */
    private fun dismissRequestConfirmView() {
        runWhenAdded {
            requestConfirmView?.refreshLayout()
            userInputView.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the accept/delete/block panel for a requested conversation and hides the text input
     * until the request is handled.
     */
    private fun initiateRequestConfirmView() {
        requestConfirmView = MessageRequestConfirmView(context, mConversation.user)
        requestConfirmView?.onActionClickListener = object : MessageRequestConfirmView.OnActionClickListener {
            override fun onAction(action: Int) {
                when (action) {
                    // Toggles the block state: blocked users get the unblock dialog, others get
                    // the block dialog, and the server is updated only through setUserBlocked
                    // after the dialog confirms.
                    2 -> {
                        val status = !blocked
                        if (status) {
                            BlockUtils.showBlockUserDialogWithoutAction(context!!, this@MessagePage, mConversation.user, {
                                setUserBlocked(status)
                            })
                        } else {
                            BlockUtils.showUnblockDialogWithoutAction(context!!, this@MessagePage, mConversation.user, {
                                setUserBlocked(status)
                            })
                        }
                    }
                    // Deletes the whole conversation on the server and closes the page only on
                    // success.
                    1 -> {
                        LoadingIndicator.show(context)
                        ServiceRegistry.getInstance(context).messageManager.updateConversations(listOf(mConversation), "delete") { successful ->
                            LoadingIndicator.dismiss(successful)
                            if (successful)
                                runWhenAdded { onBackPressed() }
                        }
                    }
                    // Accepts the request; setting status to "0" makes the page treat the
                    // conversation as no longer requested before the panel and options menu are
                    // refreshed.
                    0 -> {
                        LoadingIndicator.show(context)
                        ServiceRegistry.getInstance(context).messageManager
                            .updateConversations(listOf(mConversation), "accept") { successful ->
                                LoadingIndicator.dismiss(successful)
                                if(successful) {
                                    mConversation.status = "0"
                                    dismissRequestConfirmView()
                                    refreshOptionsMenu()
                                }
                            }
                    }
                }
            }
        }
        // The button label reflects the block state known when the panel is built;
        // onBlockStatusChanged keeps it in sync afterwards.
        updateBlockButtonText(blocked)
        bottomContainer
            .addView(requestConfirmView,  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        userInputView.visibility = View.GONE
    }

    private fun updateBlockButtonText(blocked: Boolean) {
        requestConfirmView?.apply {
            this.setBlockButtonText(getString(if (blocked) R.string.unblock else R.string.block))
        }
    }

    /**
     * Single place where block state reaches the UI: it disables and clears the input while
     * blocked and swaps the hint.
     */
    private fun onBlockStatusChanged(blocked: Boolean) {
        Logger.debug(TAG, "onBlockStatusChanged: $blocked")
        this.blocked = blocked
        // Blocking also marks notifications as muted, and the context menu hides the mute toggle
        // while blocked.
        if (this.blocked) {
            notificationsMuted = true
        }
        runWhenAdded {
            userInputView.editText.isEnabled = !blocked
            if (blocked) {
                userInputView.clearText()
                userInputView.setHint(R.string.user_blocked)
            } else {
                userInputView.setHint(R.string.write_message)
            }
            updateBlockButtonText(blocked)
        }
    }

    /**
     * Server-side block toggle; local state changes only when the server reports ok, so a failed
     * call leaves the UI as it was.
     */
    private fun setUserBlocked(blocked: Boolean) {
        LoadingIndicator.show(context)
        ProfileApi.updateSetting(mConversation.id, "user_block", blocked).then(object : BooleanCallback() {
            override fun onSuccess(ok: Boolean) {
                LoadingIndicator.dismiss(ok)
                if (ok)
                    onBlockStatusChanged(blocked)
            }
        })
    }

    /**
     * Reuses toolbar button 4 as the context menu anchor; the tag tells onCreateContextMenu and
     * onContextItemSelected which message the menu is about.
     */
    fun showMessageActions(message: DomainMessage) {
        actionBar?.getButton(4)?.apply {
            this.tag = message
            openContextMenu2(this)
        }
    }

    /**
     * Same anchor as showMessageActions, but tagged with the user, so the menu shows block and
     * notification items instead.
     */
    private fun showActionMenu() {
        actionBar?.getButton(4)?.apply {
            this.tag = mConversation.user
            openContextMenu2(this)
        }
    }

    /**
     * Sends through the message manager; both outcomes call removeItemAndNotify on the adapter
     * with the message returned from the request.
     */
    private fun send(message: DomainMessage) {
        // Taken now: the page may be gone when the send completes, and the send still counts.
        val appContext = requireContext().applicationContext
        ServiceRegistry.getInstance(context).messageManager
            .sendMessage(mConversation, message)
            .then(object : ApiCallback<DomainMessage>() {
                // A successful send counts toward the app-rating prompt, keyed by this
                // conversation.
                override fun onCompleted(message: DomainMessage) {
                    val rater = AppRater.newInstance(appContext)
                    rater.increaseActionCount("MESSAGE", mConversation.id)
                    rater.showRatingAlertForFragment(this@MessagePage, "MESSAGE")

                    runWhenAdded {
                        (recyclerView.adapter as MessageAdapter).removeItemAndNotify(message)
                    }
                }

                // Failures call removeItemAndNotify too, after the base callback's handling.
                override fun onError(e: ResponseException) {
                    super.onError(e)
                    runWhenAdded {
                        (recyclerView.adapter as MessageAdapter).removeItemAndNotify(message)
                    }
                }
            })
    }

    /**
     * Loads the mute and block flags for this user; a value of 1 means on for both.
     */
    private fun fetchRelation() {
        ProfileApi.getRelation(mConversation.id).then(object : ApiCallback<UserRelation>() {
            override fun onCompleted(relation: UserRelation) {
                this@MessagePage.notificationsMuted = relation.msgOffNotice == 1
                onBlockStatusChanged(relation.usrBlock == 1)
            }
        })
    }

    /**
     * One poll tick. It fetches messages, feeds new ones to the handler and sets the next
     * interval, depending on the result.
     */
    private fun pollMessages() {
        // Atomic test-and-set, so only one caller starts a fetch while isPolling is false.
        if (!isPolling.compareAndSet(false, true)) {
            return
        }
        if (!isAdded) {
            return
        }
        ServiceRegistry.getInstance(context).messageManager
            .fetchMessages(mConversation.id).then(object : ApiCallback<List<DomainMessage>>() {
                override fun onCompleted(messages: List<DomainMessage>) {
                    isPolling.set(false)
                    runWhenAdded {
                        // An echo check. When the poll returns only the current user's own
                        // message, it is compared with items shown in the last 5 seconds, so a
                        // message already added locally by the input is not shown twice.
                        if (messages.size == 1 && messages[0].sender == UserConfig.getUser()) {
                            // if the only message is sent by oneself, check:
                            // 1. if it's previously sent with the same message (discard the same)
                            val text = messages[0].text
                            val now = System.currentTimeMillis()

                            // Items run newest first, thanks to the comparator, so the scan can
                            // stop at the first item older than 5 seconds.
                            for (msg in (recyclerView.adapter as MessageAdapter).items) {
                                // For example, "hi" typed 2 s ago and then returned by the poll as
                                // the only message is dropped, and polling continues at 5 s.
                                if (now - msg.createdAt < 5000) {
                                    if (text == msg.text) {
                                        ServiceRegistry.getInstance(context).scheduleService
                                            .setPeriod("polling_messages", 5000)
                                        return@runWhenAdded
                                    }
                                } else {
                                    break
                                }
                            }
                        }
                        // An empty poll result changes nothing in the list, but the 5-second
                        // period is still set below.
                        if (messages.isNotEmpty()) {
                            messageHandler.sendNewMessages(messages)
                        }
                        ServiceRegistry.getInstance(context).scheduleService
                            .setPeriod("polling_messages", 5000)
                    }
                }

                // The busy flag is cleared here too, so a failed poll does not block the next
                // tick.
                override fun onError(e: ResponseException) {
                    super.onError(e)
                    isPolling.set(false)
                    val error = e.getEvent<ApiError?>()
                    // An error without an ApiError payload slows polling to once a minute.
                    if (error == null) {
                        ServiceRegistry.getInstance(context).scheduleService
                            .setPeriod("polling_messages", 60000)
                    } else {
                        // Error code 21 stops the polling task entirely; other coded errors leave
                        // the period unchanged.
                        if (21 == error.code) {
                            ServiceRegistry.getInstance(context).scheduleService
                                .stopTaskById("polling_messages")
                        }
                    }
                }
            })
    }

    /**
     * Marks the message as sending again and calls removeItemAndNotify on it before passing it
     * back to send().
     */
    private fun resendMessage(message: DomainMessage) {
        message.sendState = DomainMessage.SendState.SEND
        (recyclerView.adapter as MessageAdapter).removeItemAndNotify(message)
        send(message)
    }

    /**
     * Runs when leaving the page. It finds the newest text message, records a hyperlink event for
     * it if it is newer than previousUpdatedTime, and stores it as the conversation's latest
     * message.
     */
    private fun recordLatestMessage() {
        val rv = recyclerView
        val adapter = rv?.adapter as? MessageAdapter ?: return
        val count = adapter.itemCount
        // Index 0 is the newest item; separators and non-text items are skipped until the first
        // text message, and the loop always stops there.
        for (i in 0 until count) {
            val message = adapter.getItem(i) as DomainMessage
            if (DomainMessage.Type.TEXT == message.type) {
                //record the hyperlink
                Logger.debug(TAG,"testBRM createdAt:${message.createdAt} updatedAt:$previousUpdatedTime hyperlink:${message.hyperlink} message.server_key_message:${message.server_key_message}")
                // Only messages created after the page was opened, and carrying a non-empty server
                // key, are recorded, so reopening the page does not record the same message again.
                if(message.createdAt > previousUpdatedTime && message.server_key_message.isNotEmpty()){
                    Logger.debug(TAG,"testBRM addRecord server_key_message")
                    EventApi2.addRecord(
                        mConversation.user.id,
                        message.server_key_message,
                        null, null, null, null, null, null, null, null, null, null, null,
                        message.createdAt
                    )

                    Analytics.track("${message.hyperlink.server_key}_View")
                }
                // A local message that has not reached SUCCESS is not saved as the latest message.
                if (message.isSent && message.sendState != DomainMessage.SendState.SUCCESS) {
                    break
                }
                // Updates the conversation preview and then passes an "ev.ConversationUpdated"
                // intent to startActivitySafely.
                ServiceRegistry.getInstance(context).messageManager
                    .updateLatestMessage(mConversation, message)
                startActivitySafely(Intent("ev.ConversationUpdated"))
                break
            }
        }
    }

    /**
     * With reverseLayout, position 0 is the newest message at the bottom. The 300 ms delay lets
     * pending adapter changes and layout finish, and the safe call covers a view destroyed in the
     * meantime.
     */
    fun scrollToBottom() {
        recyclerView.postDelayed(object : Runnable {
            override fun run() {
                recyclerView?.scrollToPosition(0)
            }
        }, 300)
    }

    /**
     * Pull-to-refresh, also called once from onLoadData. It loads history into the older end of
     * the list and shows the request panel if needed.
     */
    override fun onRefresh() {
        swipeRefreshLayout.isRefreshing = true
        ServiceRegistry.getInstance(context).messageManager
            .refreshMessages(mConversation.id).then(object : ApiCallback<List<DomainMessage>>() {
                override fun onCompleted(messages: List<DomainMessage>) {
                    runWhenAdded {
                        swipeRefreshLayout.isRefreshing = false
                        messageHandler.sendOldMessages(messages)
                        invalidateToolbar()
                        // The parent check keeps the panel from being built and added a second
                        // time on later refreshes.
                        if (mConversation.isRequested && requestConfirmView?.parent !== bottomContainer) {
                            initiateRequestConfirmView()
                        }
                    }
                }

                override fun onError(e: ResponseException) {
                    super.onError(e)
                    runWhenAdded {
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            })
    }

    /**
     * Saves the latest message and removes the padding listener before the base class closes the
     * page.
     */
    override fun onBackPressed(): Boolean {
        recordLatestMessage()
        // Removal happens here rather than in onDestroyView, so the listener is detached only when
        // leaving through back.
        layoutListener?.also {
            messagePageLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
        return super.onBackPressed()
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super@MessagePage.onFragmentCreated(view, savedInstanceState)

        setScreenName("Messages_Main")

        swipeRefreshLayout.setOnRefreshListener(this)

        // reverseLayout plus stackFromEnd make adapter index 0 appear at the bottom and keep a
        // short list anchored there, which the descending sort depends on.
        with(AppLinearLayoutManager(recyclerView.context)) {
            reverseLayout = true
            stackFromEnd = true
            recyclerView.layoutManager = this
        }
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = MessageAdapter(this@MessagePage, ArrayList())

        // This overlay is shown only while the input has focus. A touch on it clears focus, which
        // hides the keyboard through the focus listener, and returning false lets the touch reach
        // the views below.
        hideKeyboardView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    userInputView.editText.clearFocus()
                }
                return false
            }
        })

        userInputView.setOnInputListener(object : UserInputView.InputListener {
            override fun onInputSubmitted(view: UserInputView, text: CharSequence) {
                // Surrounding whitespace is trimmed before the message is built.
                val sanitized: String = text.toString().trim().toString()
                // Input that is empty after trim() is ignored and the field keeps its text.
                if (sanitized.isEmpty()) {
                    return
                }
                view.clearText()
                val message: DomainMessage = TextMessage(sanitized)
                // The message is prepared and set as the conversation preview before the send
                // starts, so the preview updates right away.
                message.prepareToSend()
                // sendAddMessage shows the message locally through the handler, and send() then
                // posts it; both steps happen before the request completes.
                ServiceRegistry.getInstance(context).messageManager
                    .updateLatestMessage(mConversation, message)
                messageHandler.sendAddMessage(message)
                send(message)
            }
        })
        userInputView.editText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    // With no context or root fragment the terms check cannot run, so focus is
                    // allowed and the keyboard is shown directly.
                    if (context==null || getRootFragment()==null) {
                        userInputView?.editText?.isFocusable = true
                        userInputView?.editText?.requestFocus()
                        DisplayUtils.showKeyboard(userInputView?.editText)
                        // scroll to latest message
                        scrollToBottom()
                    } else {
                        // If login or terms are not yet satisfied, focus is dropped now, and the
                        // callback can grant focus and the keyboard later.
                        if (UserUtils.checkLoginTermsOk(context!!, getRootFragment()!!, object : Callback {
                                override fun call() {
                                    userInputView?.editText?.isFocusable = true
                                    userInputView?.editText?.requestFocus()
                                    DisplayUtils.showKeyboard(userInputView?.editText)
                                }
                            })) {
                            userInputView?.editText?.isFocusable = true
                            userInputView?.editText?.requestFocus()
                            DisplayUtils.showKeyboard(userInputView?.editText)
                            // scroll to latest message
                            scrollToBottom()
                        } else {
                            // Undoes the focus so the keyboard does not appear until the check
                            // passes.
                            v.clearFocus()
                            DisplayUtils.hideKeyboard(userInputView?.editText)
                        }
                    }
                } else {
                    DisplayUtils.hideKeyboard(userInputView?.editText)
                }
                // The overlay follows focus in every branch, including the case where focus was
                // just cleared.
                hideKeyboardView.visibility = if (hasFocus) View.VISIBLE else View.GONE
            }
        }


        // Button 0 acts as back; button 4 opens the user menu, so the settings item and this
        // button lead to the same menu.
        with(actionBar) {
            this.setButtonClickListener(0, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })
            this.setTitle(mConversation.user.name)
            this.setButtonVisible(4, true)
            this.setButtonClickListener(
                4, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        v!!.setTag(mConversation.user)
                        openContextMenu2(v)
                    }
                })
        }

        // Resets any top padding added during layout back to 0 on every layout pass; left and
        // right padding and the bottom inset are kept.
        with(messagePageLayout) {
            layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                if (paddingTop > 0) {
                    setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                }
            }
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }

    }

    /**
     * While hidden, the page drops its options menu and clears the active conversation;
     * onFragmentVisible restores both.
     */
    override fun onFragmentInvisible() {
        super.onFragmentInvisible()

        setHasOptionsMenu(false)
        ServiceRegistry.getInstance(context).messageManager.activeConversation = null
    }

    /**
     * Handles results from other pages; anything other than RESULT_OK is ignored.
     */
    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK)
            return

        // After verification, if the result asks for an email check, a non-cancelable dialog is
        // shown whose OK button asks the server to resend the email.
        if (requestCode == VerifyPage.requestCode) {
            val needVerifyEmail = data?.getBoolean("needVerifyEmail")?: false
            if(needVerifyEmail) {
                //show alert dialog
                runWhenAdded{
                    val builder = ConfirmDialog.ConfirmDialogBuilder(requireContext())
                    builder.setTitle(getString(R.string.title_verify_your_email))
                    builder.setMessage(getString(R.string.content_verify_your_email))
                    builder.setPositiveButton(getString(R.string.ok))
                    builder.setCancelable(false)
                    builder.setListener(object : ConfirmDialog.ConfirmDialogListener {
                        override fun onClick(dialog: ConfirmDialog?) {
                            //send email
                            AccountApi.resendEmail(UserConfig.getUser().id)
                            dialog?.dismiss()
                        }

                    })

                    builder.show()
                }
            }
        }
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        setHasOptionsMenu(true)
        ServiceRegistry.getInstance(context).messageManager.activeConversation = mConversation
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.clearMenu()
        toolbar.reset()
    }

    /**
     * Loads in this order: the relation flags, the cached messages shown at once through the
     * handler, and then a network refresh. Loading is marked done without waiting for the network.
     */
    override fun onLoadData() {
        super.onLoadData()

        fetchRelation()

         var cachedMessages =
             ServiceRegistry.getInstance(context).messageManager
                 .getCachedMessages(mConversation.id)
        messageHandler.sendNewMessages(cachedMessages)
        onRefresh()

        setLoadCompleted(true)
    }

    /**
     * Context menu clicks are ignored unless the page is actively resumed. Block items are told
     * apart from message items by their group id.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (!isActivelyResumed())
            return super.onContextItemSelected(item)

        // Item ids match onCreateContextMenu: 0 blocks, 1 unblocks, 2 turns notifications on and 3
        // turns them off.
        if (BLOCK_MENU_GROUP == item.groupId) {
            when (item.itemId) {
                0 -> {
                    BlockUtils.showBlockUserDialog(context!!, this, mConversation.user, {
                        onBlockStatusChanged(true)
                    })
                }
                1 -> {
                    BlockUtils.showUnblockUserDialog(context!!, this, mConversation.user, false, {
                        onBlockStatusChanged(false)
                    })
                }
                2 -> {
                    LoadingIndicator.show(context)
                    // The local mute flag changes only after the server acknowledges, through
                    // createAckHandler.
                    ProfileApi.updateSetting(mConversation.id, "msg_off_notice", false).then(createAckHandler {
                        notificationsMuted = false
                    })
                }
                3 -> {
                    LoadingIndicator.show(context)
                    ProfileApi.updateSetting(mConversation.id, "msg_off_notice", true).then(createAckHandler {
                        notificationsMuted = true
                    })
                }
                else -> {
                }
            }
            return true
        }
        // The message comes from the anchor button's tag set by showMessageActions. Item 0 resends
        // it; item 1 deletes it on the server and then removes it from the list through the
        // handler.
        if (MESSAGE_MENU_GROUP == item.groupId) {
            actionBar?.getButton(4)?.also { view ->
                val message = view.tag as DomainMessage
                when (item.itemId) {
                    0 -> resendMessage(message)
                    1 -> {
                        ServiceRegistry.getInstance(view.context).messageManager.deleteMessage(mConversation, message) {
                            messageHandler.sendUpdateMessage(message)
                        }
                    }
                }
            }
            return true
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Builds the menu from the anchor view's tag: a User gives block and notification items, and a
     * DomainMessage gives resend and delete.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        when (val tag = v.tag) {
            is User -> {
                if (!UserUtils.isOfficialUserAccount(tag)) {
                    // Official accounts cannot be blocked. Id 1 means unblock and id 0 means
                    // block, based on the current state.
                    menu.add(BLOCK_MENU_GROUP, if (blocked) 1 else 0, 0, if (blocked) R.string.unblock else R.string.block)
                }

                if (!blocked) {
                    // Hidden while blocked. Id 2 turns notifications on when muted, and id 3 turns
                    // them off when not muted.
                    menu.add(BLOCK_MENU_GROUP, if (notificationsMuted) 2 else 3, 0, if (notificationsMuted) R.string.notification_on else R.string.notification_off)
                }
            }
            is DomainMessage -> {
                menu.add(MESSAGE_MENU_GROUP, 0, 0, R.string.resend)
                menu.add(MESSAGE_MENU_GROUP, 1, 0, R.string.delete)
            }
        }

        // The anchor is unregistered after each build, so it has no context menu until it is
        // opened again.
        unregisterForContextMenu(v)
    }

    /**
     * A requested conversation gets no settings item; after acceptance, refreshOptionsMenu lets it
     * appear.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (!mConversation.isRequested) {
            menu.add(hashCode(), 0, 0, R.string.settings)
                .setIcon(R.drawable.option)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    /**
     * A conversation that never got an updatedAt is removed from the manager when the page is
     * destroyed. Pending handler messages are also cleared.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mConversation.updatedAt == 0L) {
            ServiceRegistry.getInstance(context).messageManager.removeEmptyConversation(mConversation)
        }

        messageHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Every options item opens the user action menu; settings is the only item this page adds.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        showActionMenu()
        return true
    }

    /**
     * Resizes the window for the keyboard and starts polling every 5 s while the page is started;
     * onStop undoes both.
     */
    override fun onStart() {
        Logger.debug(TAG, "onStart")
        super.onStart()

        activity!!.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        ServiceRegistry.getInstance(context).scheduleService
            .scheduleTask(ScheduleService.ScheduledTask("polling_messages", 5000, {
                pollMessages()
            }))
    }

    /**
     * Clears input focus, stops resizing for the keyboard and removes the polling task, so no
     * polls run while the page is stopped.
     */
    override fun onStop() {
        Logger.debug(TAG, "onStop")
        super.onStop()

        userInputView.editText.clearFocus()
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        ServiceRegistry.getInstance(context).scheduleService
            .removeTaskById("polling_messages")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = MessagePage::class.java.simpleName
        val requestCode = RequestCode.generate()
        /**
         * Both menu groups are derived from the companion object's hash and differ by 1, so
         * onContextItemSelected can tell the two groups apart.
         */
        private val BLOCK_MENU_GROUP = hashCode()
        private val MESSAGE_MENU_GROUP = BLOCK_MENU_GROUP + 1

        @JvmStatic
        fun openWithUser(fragment: LayerFragment, user: User) {
            if (fragment.context == null) {
                return
            }
            val conversation = ServiceRegistry.getInstance(fragment.context!!)
                .messageManager.getConversationForUser(user)
            open(fragment, conversation)
        }

        /**
         * Does nothing when offline. Otherwise it finds a host, closes any message page already
         * open, and starts a new one after 500 ms.
         */
        fun open(fragment: LayerFragment, conversation: Conversation) {
            if (!NetworkUtils.isConnected(fragment.context)) {
                return
            }
            var host: LayerFragment = fragment
            // Opening from a message page closes it first and hosts the new page on its callback
            // fragment when there is one.
            if (fragment is MessagePage) {
                fragment.onBackPressed()
                fragment.getCallbackFragment()?.also {
                    host = it
                }
            } else {
                try {
                    // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, which pops earlier
                    // message pages from the child stack. The call throws IllegalStateException
                    // when it is not allowed, and that is ignored.
                    fragment.childFragmentManager.popBackStack(TAG, 1)
                } catch (e: IllegalStateException) {
                    // ignore
                }
            }
            // Captured now, before opening the page can change updatedAt, so recordLatestMessage
            // compares against the time before this visit.
            val previousUpdatedTime = conversation.updatedAt
            Logger.debug(TAG,"testBRM previousUpdatedTime:$previousUpdatedTime")

            // The delay lets the back navigation above finish. The host check skips opening if the
            // host has been removed in the meantime.
            host.postDelayedAction({
                if (!host.isAdded)
                    return@postDelayedAction

                (host.activity as MainActivity).showMainPage(false)
                val page = MessagePage()
                page.mConversation = conversation
                page.previousUpdatedTime = previousUpdatedTime
                host.startFragmentForResult(page, requestCode, null)
            }, 500)
        }
    }
}
