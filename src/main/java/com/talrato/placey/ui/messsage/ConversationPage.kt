/*
 * Shows the user's conversations, newest last message first, with a message-requests header row
 * above them and an empty-state warning when the list is empty. onCreate builds the adapter and
 * its item actions. onFragmentCreated wires the views and registers a receiver. onLoadData then
 * fills the list from the message manager's local conversation list and fetches the request
 * status. The list and the header are rebuilt by refreshConversations and
 * invalidateMessageRequestsStatus, which are called from the load paths, the broadcast receiver
 * and the requests page result. mMessageRequestStatus is set only by the status fetch, so the
 * header click and invalidateMessageRequestsStatus check that it is initialized before use.
 */
package com.talrato.placey.ui.messsage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.message.Conversation
import com.talrato.placey.model.message.MessageRequestStatus
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.VariantRequestsView
import com.talrato.placey.widget.WarningView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.callback.BooleanCallback
import kotlinx.android.synthetic.main.conversation_page.*

class ConversationPage : LayerFragment(R.layout.conversation_page), AppSwipeRefreshLayout.OnLoadListener {

    // Created in onCreate, before any view exists, so the view setup and all later callbacks can
    // rely on it being set.
    private lateinit var mAdapter: ConversationAdapter
    private lateinit var mMessageRequestStatus: MessageRequestStatus

    // Null until onFragmentCreated builds it; every caller uses ?. so a refresh before then does
    // nothing.
    val warningView: WarningView? get() = mWarningView
    private var mWarningView: WarningView? = null

    // Built once in onFragmentCreated and reused as the adapter's header;
    // invalidateMessageRequestsStatus and deliverResult attach or detach this same instance.
    private lateinit var mVariantRequestsView: VariantRequestsView

    override val layoutResId: Int get() = R.layout.conversation_page

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mAdapter = ConversationAdapter(this, ArrayList()).apply {
            setActionListener(object : ConversationAdapter.OnItemActionListener {
                override fun onProfileClick(user: User) {
                    ProfilePageNew.openUser(this@ConversationPage, user)
                }

                override fun onOpenConversation(conv: Conversation) {
                    Analytics.logEvent("Message_Open")

                    MessagePage.open(this@ConversationPage, conv)
                }

                // Only asks for confirmation; the conversation is removed by delete once the OK
                // button is pressed.
                override fun onDeleteConversation(conv: Conversation) {
                    val b = DialogBuilder.create(this@ConversationPage.context)
                    b.setTitle(R.string.delete)
                    b.setPositiveButton(R.string.ok) { _, _ -> delete(conv) }
                    b.setNegativeButton()
                    showPopup(b)
                }
            })
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setScreenName("Message_View")

        Analytics.logEvent("Message_Main")

        mWarningView = WarningView(context).apply {
            setContent(R.drawable.no_message_pic, R.string.no_messages, R.string.no_messages_desc)

            setContainer(this@ConversationPage.rootView)
            // The warning's visibility follows the adapter's contents, so it has to be rechecked
            // after every change to the items, which is why each list update below calls
            // warningView?.refresh().
            setShowCondition { mAdapter.isItemListEmpty }
        }

        // The page's own action bar provides the back button, because the shared toolbar is hidden
        // in onInvalidateToolbar.
        actionBar.setButtonClickListener(0) { onBackPressed() }

        recyclerView.run {
            layoutManager = AppLinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            adapter = mAdapter
        }

        swipeRefreshLayout.run {
            isEnabled = false
            setOnLoadListener(this@ConversationPage)
        }

        // Attached as header at once; it stays until a status update finds an empty status and
        // detaches it.
        mVariantRequestsView = VariantRequestsView(requireContext(), R.string.message_requests, R.drawable.ic_message_request_for_o_s, R.color.backgrounds_2nd).also { v ->
            mAdapter.setHeaderView(v)

            v.setOnClickListener {
                Analytics.trackEvent("Profile", "Message", "MessageRequestClick")
                Analytics.logEvent("Message_RequestClick")
                // The click does nothing until the status fetch in onLoadData has delivered a
                // value.
                if (::mMessageRequestStatus.isInitialized) MessageRequestsPage.open(this@ConversationPage, mMessageRequestStatus)
            }
        }

        // These three actions are exactly the ones handled by broadcastReceiver below.
        registerAlwaysReceiver(broadcastReceiver, "ev.ConversationUpdated", "ev.MessageRequestReceived", "ev.MessageRequestUpdated")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLoad() {
        // The fetched list itself is not used: on success refreshConversations rebuilds the
        // adapter from listConversations, and on error the loading spinner stops and the warning
        // is rechecked.
        ServiceRegistry.getInstance(context).messageManager.fetchConversations().then(object : ApiCallback<List<Conversation>>() {
            override fun onCompleted(conversations: List<Conversation>) {
                runWhenAdded {
                    swipeRefreshLayout.setLoading(false)

                    refreshConversations()
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)

                runWhenAdded {
                    swipeRefreshLayout.setLoading(false)

                    warningView?.refresh()
                }
            }
        })
    }

    override fun onLoadData() {
        super.onLoadData()

        // Shows the local list at once; the request status arrives later through the callback,
        // which then updates the header.
        refreshConversations()

        ServiceRegistry.getInstance(context).messageManager.fetchMessageRequestStatus { status ->
            mMessageRequestStatus = status

            invalidateMessageRequestsStatus()
        }

        // Marked complete without waiting for the status callback.
        setLoadCompleted(true)
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)

        // The page draws its own action bar, so the shared toolbar is reset and hidden while this
        // page is shown.
        toolbar.reset()
        toolbar.hide()
    }

    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)

        // In this class MessageRequestsPage is opened only from the header click, after
        // mMessageRequestStatus is set, so it is read here without an initialized check.
        if (requestCode == MessageRequestsPage.requestCode) {
            // The new-request flag is cleared on any return from the requests page, whatever its
            // result; the header is then updated with the same steps as
            // invalidateMessageRequestsStatus, but with hasNew forced to false.
            mMessageRequestStatus.hasNew = false

            Logger.log(TAG, "onFragmentResult: messageRequestStatus.total=" + mMessageRequestStatus.total)
            mVariantRequestsView.let { v ->
                v.setHasNew(false)
                v.setCount(mMessageRequestStatus.total)

                if (mMessageRequestStatus.isEmpty()) {
                    mAdapter.setHeaderView(null)
                } else {
                    mAdapter.setHeaderView(mVariantRequestsView)
                }
            }

            // Sends the same action broadcastReceiver handles, so listeners for it refresh both
            // conversations and request status.
            LocalBroadcast.send(context, Intent("ev.MessageRequestUpdated"))
        }
    }

    private fun delete(conv: Conversation) {
        // The indicator is dismissed only in onSuccess.
        LoadingIndicator.show(context)
        ServiceRegistry.getInstance(context).messageManager.deleteConversation(conv).then(object : BooleanCallback() {
            override fun onSuccess(result: Boolean) {
                LoadingIndicator.dismiss()

                // A refused or failed delete keeps the conversation in the list.
                if (result) runWhenAdded {
                    mAdapter.removeItem(conv)
                    warningView?.refresh()
                }
            }
        })
    }

    // Each action maps to the parts it can change: a conversation update touches only the list, a
    // new request only the header, and a request update both.
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.ConversationUpdated" -> refreshConversations()
                "ev.MessageRequestReceived" -> invalidateMessageRequestsStatus()
                "ev.MessageRequestUpdated" -> {
                    refreshConversations()
                    invalidateMessageRequestsStatus()
                }
            }
        }
    }

    private fun refreshConversations() {
        if (isAdded) {
            // Cleared first so the list is fully replaced, never merged with stale entries. The
            // adapter gets a list it can remove a deleted conversation from.
            mAdapter.clearItems()
            // sortedWith returns a new list, so the manager's own list is not reordered by the
            // sort.
            val list = ServiceRegistry.getInstance(context).messageManager.listConversations().sortedWith(conversationComparator).toMutableList()
            mAdapter.replaceItems(list)
            warningView?.refresh()
        }
    }

    private fun invalidateMessageRequestsStatus() {
        // The status fetch callback calls this again once the status is assigned.
        if (!::mMessageRequestStatus.isInitialized) return
        Logger.log(TAG, "invalidateMessageRequestsStatus { hasNew: ${mMessageRequestStatus.hasNew}, count: ${mMessageRequestStatus.total} }")

        // A status for which isEmpty() is true detaches the header, so the request row disappears;
        // any other status reattaches the same view.
        runWhenAdded {
            mVariantRequestsView.let { v ->
                v.setHasNew(mMessageRequestStatus.hasNew)
                v.setCount(mMessageRequestStatus.total)

                if (mMessageRequestStatus.isEmpty()) {
                    mAdapter.setHeaderView(null)
                } else {
                    mAdapter.setHeaderView(mVariantRequestsView)
                }
            }
        }
    }

    private val conversationComparator = ConversationComparator

    companion object {
        // Newest last message first
        private object ConversationComparator: Comparator<Conversation> {
            /**
             * Descending by lastMessage.createdAt: with o1 at 200 and o2 at 100, neither t1 < t2
             * nor t1 == t2 holds, so it returns -1 and o1 sorts first. Equal times return 0 and
             * keep their order, since sortedWith is stable.
             */
            override fun compare(o1: Conversation, o2: Conversation): Int {
                val t1 = o1.lastMessage.createdAt
                val t2 = o2.lastMessage.createdAt
                return when {
                    t1 < t2 -> 1
                    t1 == t2 -> 0
                    else -> -1
                }
            }
        }

        private val TAG = ConversationPage::class.java.simpleName

        /**
         * Logs the screen before starting a new instance from the given fragment.
         */
        fun open(fragment: LayerFragment) {
            Analytics.logScreen("Message_list")

            fragment.startFragment(ConversationPage())
        }
    }
}
