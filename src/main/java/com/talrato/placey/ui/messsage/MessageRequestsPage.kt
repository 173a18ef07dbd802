/*
 * Shows pending message requests in a paged list and lets the user select several of them and
 * accept or delete them together. onCreate builds the adapter and its action delegate;
 * onFragmentCreated then wires the list, the empty-state warning, the action bar and a broadcast
 * receiver, so mAdapter must already exist before the view is set up. The swipe layout's load
 * listener calls queryMore, which appends each page and calls refreshState. The selection lives in
 * the adapter's selectedItems and is shared by toggleSelection, executeSelectedItems,
 * removeSelectedItems and updateCounts. The isEditMode setter pushes the mode to both the adapter
 * and the action bar.
 */
package com.talrato.placey.ui.messsage

import com.talrato.app.util.RequestCode
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.message.Conversation
import com.talrato.placey.model.message.MessageRequestStatus
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.UserIconView
import com.talrato.placey.widget.WarningView
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.MessageApi
import com.google.common.base.Supplier
import me.grantland.widget.AutofitTextView

class MessageRequestsPage: LayerFragment(R.layout.message_requests_page, false) {

    companion object {
        /**
         * Held in the companion so every call to open passes the same code to
         * startFragmentForResult.
         */
        val requestCode = RequestCode.generate()

        /**
         * The status is assigned directly on the new instance before it is started.
         */
        fun open(fragment: LayerFragment, status: MessageRequestStatus) {
            val page = MessageRequestsPage()
            page.status = status
            fragment.startFragmentForResult(page, requestCode, null)
        }
    }

    /**
     * Extends ConversationAdapter with an edit mode in which each row shows a selection checkmark.
     */
    class MessageRequestAdapter(fragment: Fragment, objects: MutableList<Conversation>)
        : com.talrato.placey.ui.messsage.ConversationAdapter(fragment, objects) {

        class ConversationViewHolder(view: View): ConversationAdapter.ViewHolder(view) {
            val selectImageView: ImageView = itemView.findViewById<ImageView>(R.id.selectImageView)
        }

        interface ActionListener {
            fun openConversation(conversation: Conversation)
            fun toggleSelection(position: Int, conversation: Conversation)
            fun openProfile(user: User)
        }

        /**
         * Must be assigned before any row is clicked; the page sets it in onCreate right after
         * building the adapter.
         */
        lateinit var mActionDelegate: ActionListener
        var editMode = false

        /**
         * Holds Conversation objects, and membership is checked by contains. The page adds,
         * removes and clears entries, and onBindViewHolder reads them.
         */
        val selectedItems = ArrayList<Conversation>()

        /**
         * In edit mode a tap only toggles the selection. Otherwise the row's new-message alert is
         * hidden on the visible holder straight away, and then the conversation opens.
         */
        private val itemClickListener = AppRecyclerView.OnItemClickListener { view, position ->
            val conversation = getItem(position)
            if (editMode) {
                mActionDelegate.toggleSelection(position, conversation)
            } else {
                val holder = findHolderByItem(conversation)
                holder?.itemView?.findViewById<View>(R.id.newMessageAlertView)?.visibility = View.GONE
                mActionDelegate.openConversation(conversation)
            }
        }

        /**
         * Relies on the icon view's tag holding a User; any other tag makes the cast throw.
         */
        private val avatarClickListener = View.OnClickListener { v ->
            mActionDelegate.openProfile(v.tag as User)
        }

        /**
         * Rows are recycled, so both branches set height and padding explicitly. The checkmark
         * uses INVISIBLE rather than GONE, which keeps its space and stops rows shifting when edit
         * mode toggles.
         */
        override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val conversation = getItem(position)
            if (holder is ConversationViewHolder) {
                holder.selectImageView.isSelected = selectedItems.contains(conversation)
                holder.selectImageView.visibility = if (editMode) View.VISIBLE else View.INVISIBLE
                holder.itemView.apply {
                    val padding = this@MessageRequestAdapter.getResources().getDimensionPixelSize(R.dimen.layout_padding_horizontal)
                    // Only the last row is taller, by the bottom padding. For example, an item
                    // height of 72px and a paddingBottom of 16px give an 88px row with 16px of
                    // padding at the bottom.
                    if (position == itemCount - 1) {
                        val paddingBottom = this@MessageRequestAdapter.getResources().getDimensionPixelSize(R.dimen.conversation_paddingBottom)
                        layoutParams.height = this@MessageRequestAdapter.getResources().getDimensionPixelSize(R.dimen.message_item_height) + paddingBottom
                        setPadding(padding, 0, padding, paddingBottom)
                    } else {
                        layoutParams.height = this@MessageRequestAdapter.getResources().getDimensionPixelSize(R.dimen.message_item_height)
                        setPadding(padding, 0, padding, 0)
                    }
                }
            }
            // Runs for every holder type, after the selection and layout state has been applied.
            bindConversation(holder, conversation)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
            // The alert starts hidden, and the user icon is made square with the spacing_6x size
            // used as both height and width.
            val view = inflateView(parent, R.layout.conversation_view)
            view.findViewById<View>(R.id.newMessageAlertView).visibility = View.GONE
            view.findViewById<UserIconView>(R.id.userIconView).layoutParams.height = getResources().getDimensionPixelSize(R.dimen.spacing_6x)
            view.findViewById<UserIconView>(R.id.userIconView).layoutParams.width = view.findViewById<UserIconView>(R.id.userIconView).layoutParams.height
            return ConversationViewHolder(view).apply {
                setOnItemClickListener(itemClickListener)
                getIconView().setOnClickListener(avatarClickListener)
            }
        }

    }

    /**
     * Created in onCreate; the warning view's show condition and the action bar also read it.
     */
    private lateinit var mAdapter: MessageRequestsPage.MessageRequestAdapter

    private var warningView: WarningView? = null

    private var status: MessageRequestStatus? = null

    /**
     * The field is written first because the rest of the setter reads isEditMode. It needs both
     * the view and mAdapter to exist. notifyDataSetChanged rebinds every row so the checkmarks
     * appear or disappear. The edit/done button is enabled only when the list has items.
     */
    private var isEditMode = false
        set(value) {
            field = value
            requireView().findViewById<Group>(R.id.actionGroup).visibility = if (isEditMode) View.VISIBLE else View.GONE
            mAdapter.editMode = value
            mAdapter.notifyDataSetChanged()

            val text = getString(if (isEditMode) R.string.done else R.string.edit)
            requireView().findViewById<HapticActionBar>(R.id.actionBar).setTextButton(!mAdapter.isItemListEmpty, text)
        }

    /**
     * Pages of 30 requests; the same object is passed to every getMessageRequests call.
     */
    private val pagination = Pagination.create<Long>(30)

    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.MessageRequestUpdated" -> {
                    // Without a "data" extra, the broadcast is ignored.
                    val ids = intent.getStringArrayListExtra("data") ?: return
                    // filter builds a separate list first, so the removals do not modify the
                    // collection being iterated.
                    mAdapter.getItems().filter { it.id in ids }.forEach { mAdapter.getItems().remove(it) }
                    mAdapter.notifyDataSetChanged()

                    refreshState()
                }
            }
        }
    }

    /**
     * Does nothing when nothing is selected. The manager's callback receives a success flag, and
     * runWhenAdded keeps UI work from running after the page is detached. On success, edit mode is
     * left before the selected rows are removed; on failure, the selection and mode stay as they
     * were.
     */
    private fun executeSelectedItems(action: String) {
        if (mAdapter.selectedItems.isEmpty()) return
        LoadingIndicator.show(context)
        ServiceRegistry.getInstance(context).messageManager.updateMessageRequests(mAdapter.selectedItems, action) {
            if (it) {
                runWhenAdded {
                    isEditMode = false
                    removeSelectedItems()
                    LoadingIndicator.dismiss(it)
                }
            } else {
                runWhenAdded {
                    LoadingIndicator.dismiss(it)
                }
            }
        }
    }

    /**
     * An empty list forces edit mode off, since there is nothing left to select. The counts and
     * the empty-state warning are then updated.
     */
    private fun refreshState() {
        if (mAdapter.isItemListEmpty) {
            // 退出編輯模式
            isEditMode = false
        }
        updateCounts()
        warningView?.refresh()
    }

    private fun queryMore() {
        MessageApi.getMessageRequests(pagination).then(object : ApiCallback<List<Conversation>>() {
            override fun onCompleted(result: List<Conversation>) {
                runWhenAdded {
                    requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setLoading(false)
                    mAdapter.appendItems(result)
                    refreshState()
                    // Button 5 is the edit/done text button, and it is shown only while the list
                    // has items.
                    requireView().findViewById<HapticActionBar>(R.id.actionBar).setButtonVisible(5, !mAdapter.isItemListEmpty)
                }
            }
        })
    }

    /**
     * The removal uses the selection before it is cleared; refreshState then resets the counts to
     * zero.
     */
    private fun removeSelectedItems() {
        mAdapter.removeItems(mAdapter.selectedItems)
        mAdapter.selectedItems.clear()
        refreshState()
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setScreenName("Message_RequestView")
        // Business users log a different analytics event for the same screen.
        val uc = if (UserConfig.getUser().isBiz) "BP_MessageRequestMain" else "Profile_MessageRequest_Main"
        Analytics.logEvent(uc)

        warningView = WarningView(context).apply {
            setContainer(requireView().findViewById<RelativeLayout>(R.id.emptyLayout))
            // The warning is shown only while the adapter holds no items. It is placed 124dp down
            // inside emptyLayout.
            setShowCondition(Supplier { mAdapter.isItemListEmpty })
            setContent(R.drawable.no_message_request, R.string.message_requests, R.string.no_message_requests_presented)
            setMarginSupplier(Supplier { DisplayUtils.dpToPx(124) })
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = AppLinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            adapter = this@MessageRequestsPage.mAdapter
        }

        // Pull-to-refresh is disabled, but the load listener still drives paging through
        // queryMore.
        requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnLoadListener(object : AppSwipeRefreshLayout.OnLoadListener {
                    override fun onLoad() {
                        queryMore()
                    }
                })

        // Hidden at first, to match isEditMode starting as false.
        requireView().findViewById<Group>(R.id.actionGroup).visibility = View.GONE

        requireView().findViewById<AutofitTextView>(R.id.acceptButton).setOnClickListener {
            executeSelectedItems("accept")
        }

        requireView().findViewById<AutofitTextView>(R.id.deleteButton).setOnClickListener {
            executeSelectedItems("delete")
        }

        registerAlwaysReceiver(broadcastReceiver, "ev.MessageRequestUpdated")

        // Button 0 goes back, button 2 is hidden and button 5 toggles edit mode.
        requireView().findViewById<HapticActionBar>(R.id.actionBar).apply {
            setTitle(R.string.message_requests)
            setButtonClickListener(0) {
                onBackPressed()
            }
            setButtonVisible(2, false)

            // The adapter is created empty in onCreate and filled only by queryMore, so the edit
            // button starts disabled unless a page has already arrived.
            val enabled = !mAdapter.isItemListEmpty
            val text = getString(R.string.edit)
            setTextButton(enabled, text)

            setButtonClickListener(5) {
                isEditMode = !isEditMode
            }
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.hide()
        toolbar.clearMenu()
    }

    override fun onLoadData() {
        super.onLoadData()
        // Marks the swipe layout as loading and then reports the base load as complete.
        requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setLoading(true)
        setLoadCompleted(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built here rather than in onFragmentCreated, because the view setup and the isEditMode
        // setter both need it.
        mAdapter = MessageRequestAdapter(this, mutableListOf())
        mAdapter.mActionDelegate = object : MessageRequestAdapter.ActionListener {
            override fun openConversation(conversation: Conversation) {
                MessagePage.open(this@MessageRequestsPage, conversation)
            }

            override fun toggleSelection(position: Int, conversation: Conversation) {
                // Selection is toggled by membership. Only the visible row's checkmark is updated
                // directly; a row that is off screen picks up its state from selectedItems when it
                // is next bound.
                val selected = conversation !in mAdapter.selectedItems
                if (selected) {
                    mAdapter.selectedItems.add(conversation)
                } else {
                    mAdapter.selectedItems.remove(conversation)
                }

                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                        .findViewHolderForAdapterPosition(position)
                        ?.itemView?.findViewById<ImageView>(R.id.selectImageView)?.isSelected = selected

                updateCounts()
            }

            override fun openProfile(user: User) {
                ProfilePageNew.openUser(this@MessageRequestsPage, user)
            }

        }
    }

    /**
     * Writes the selection size into both button labels; for example, three selected items give
     * "Accept (3)" and "Delete (3)".
     */
    fun updateCounts() {
        val count = mAdapter.selectedItems.size
        requireView().findViewById<TextView>(R.id.acceptButton).text = String.format("%s (%d)", getString(R.string.accept), count)
        requireView().findViewById<TextView>(R.id.deleteButton).text = String.format("%s (%d)", getString(R.string.delete), count)
    }
}
