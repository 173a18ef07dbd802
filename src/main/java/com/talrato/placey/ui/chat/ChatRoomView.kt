/*
 * Shows a chat room as a slide-up panel with a message list, quick-message chips and an input bar,
 * kept as one shared instance in the companion object. Messages live in two parallel lists,
 * `messages` and `itemTypes`, with index 0 as the newest item; the reversed layout draws index 0
 * at the bottom. Local sends, server updates from `updateMessageList` and system notices all
 * insert at index 0 and then rebind the neighbouring rows, because each row's padding depends on
 * its position and on the row above it. Most public methods post their work, so they run after the
 * view set-up done in `onViewCreated`, which is also posted. A global layout listener watches for
 * the soft keyboard and pads the input area above it.
 */
package com.talrato.placey.ui.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import butterknife.ButterKnife
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.chat.Chat
import com.talrato.placey.model.chat.ChatUser
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.ui.chat.holder.ChatMessageHolder
import com.talrato.placey.ui.chat.holder.ImageHolder
import com.talrato.placey.ui.chat.holder.IntroHolder
import com.talrato.placey.ui.chat.holder.MineHolder
import com.talrato.placey.ui.chat.holder.OthersHolder
import com.talrato.placey.ui.chat.holder.SystemHolder
import com.talrato.placey.ui.home.explore.ExploreBaseView
import com.talrato.placey.ui.profile.ProfileSettingsPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.UserInputView
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ConfirmDialog.ConfirmDialogListener
import com.talrato.placey.widget.dialog.ConfirmDialog.OnDismissListener
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ChatApi

/**
 * Chat panel built on ExploreBaseView. `matchMessage` fills the image row, and `quickMessageList`
 * is shared with the quick-message bar and shrinks as chips are used.
 */
class ChatRoomView(
    @get:JvmName("getRoomFragment") @set:JvmName("setRoomFragment") var fragment: LayerFragment,
    val matchMessage: String,
    val quickMessageList: MutableList<ChatUser.QuickMessage>
) : ExploreBaseView(fragment) {

    /** the reads always go to the room id held by ChatManager */
    private var roomId: String? = null
        get() = ChatManager.getInstance().getRoomId()
    /** time of the newest message received from the server */
    @Volatile private var lastMessageTime: Long = 0
    /** whether should scroll message list to the end when this chat view being shown */
    private var scrollOnShow = false
    /**
     * Starts with two rows, an empty Chat for the intro at index 0 and the match message at index
     * 1. Must stay the same length and order as `itemTypes`, since the adapter reads the view type
     * by position from that list.
     */
    private var messages: ArrayList<Chat> = arrayListOf(Chat(), Chat(message = matchMessage))
    enum class ItemType { IMAGE, INTRO, SYSTEM, OTHERS, MINE }
    /**
     * Row types, one for each entry in `messages`. Every insert or clear below changes both lists
     * together, or `getItemViewType` would return the wrong type or go out of bounds.
     */
    private val itemTypes: ArrayList<ItemType> = arrayListOf<ItemType>(ItemType.INTRO, ItemType.IMAGE)
    enum class DialogType { CLOSE, MORE, REPORT, INAPPROPRIATE_CONTENT, NOT_INTERESTED}

    /** messages that are sent to server but not having server time yet */
    private val pendingMessages: ArrayList<Chat> = arrayListOf()

    /** soft keyboard detector, registered while this view is attached to the window */
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun createContentView(context: Context): View {
        // Inflated with a null parent, so the root's layout params come from whatever container
        // ExploreBaseView adds it to.
        return LayoutInflater.from(context).inflate(R.layout.view_chatroom, null)
    }

    /**
     * The expanded panel stops 80dp below the top of its container.
     */
    override fun getTopOffset(): Int {
        return DisplayUtils.dpToPx(80)
    }

    override fun getCollapsedHeight(): Int {
        return DisplayUtils.getScreenHeight()
    }

    /**
     * State 0 is the idle or hidden state and 1 is the shown state, matching `isIdle()`. When
     * shown, the window pans for the keyboard and the floating layout is hidden. When idle,
     * keyboard resizing is turned off and the floating layout is restored.
     */
    override fun notifyViewStateChanged(newState: Int, delay: Long) {
        Logger.log(TAG, "notifyViewStateChanged $newState")
        super.notifyViewStateChanged(newState, delay)
        if (newState == 0) {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            fragment.restoreFloatingLayout()
        } else if (newState == 1) {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            fragment.getFloatingLayout()?.visibility = View.GONE
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // All wiring is posted, so it runs after the content view is in place. The other posted
        // methods queue behind it and find the views already bound.
        post {
            var backgroundLayout = findViewById<RelativeLayout>(R.id.backgroundLayout)
            backgroundLayout.background = resources.getDrawable(R.drawable.selector_chatroom_view_bg, null)

            ButterKnife.bind(findViewById<RelativeLayout>(R.id.contentLayout))

            val recyclerView = findViewById<AppRecyclerView>(R.id.recyclerView)
            val layoutManager = AppLinearLayoutManager(recyclerView.context)
            // With reverseLayout, adapter position 0, the newest message, is drawn at the bottom,
            // and older messages go upward. `stackFromEnd` keeps a short list anchored to the
            // bottom.
            layoutManager.reverseLayout = true
            layoutManager.stackFromEnd = true
            recyclerView.layoutManager = layoutManager
            // The only change to the default animator is a shorter add animation, 200 ms, for rows
            // appearing at position 0.
            recyclerView.itemAnimator = object : DefaultItemAnimator() {
                override fun getAddDuration(): Long {
                    return 200
                }
            }

            val context = fragment.context
            if(context != null){
                // The adapter reads `messages` itself rather than a copy. Callers change that list
                // and then send the matching notify calls.
                var itemListAdapter: AppRecyclerView.ObjectListAdapter<Chat, ChatMessageHolder>?
                itemListAdapter = object : AppRecyclerView.ObjectListAdapter<Chat, ChatMessageHolder>(context, messages) {

                    override fun getItemViewType(position: Int): Int {
                        // The type comes from the parallel list, not from the Chat object, so a
                        // Chat alone cannot tell its row kind.
                        return itemTypes[position].ordinal
                    }

                    override fun onBindViewHolder(viewHolder: ChatMessageHolder, position: Int) {

                        // Extra space kept below the newest row so the quick-message bar does not
                        // cover it while chips remain.
                        val quickMessageHeight = resources.getDimensionPixelOffset(R.dimen.chit_chat_quick_message_height)

                        // Intro rows are neither bound nor padded here. Only the four listed
                        // holder kinds receive their Chat.
                        if(viewHolder is ImageHolder || viewHolder is SystemHolder || viewHolder is OthersHolder || viewHolder is MineHolder)
                            viewHolder.bindChat(getItem(position))

                        // Sets the bubble's top and bottom padding from the row's neighbours. Left
                        // and right padding are kept as inflated.
                        fun setViewPadding(viewHolder: ChatMessageHolder, position: Int) {
                            fun dimensionPixelOffset(offset: Int) : Int {
                                return viewHolder.itemView.resources.getDimensionPixelOffset(offset)
                            }

                            // bubble view of the item
                            val firstChildView = viewHolder.itemView.findViewById<View>(R.id.bubbleLayout)
                            if (firstChildView != null) {
                                val leftPadding = firstChildView.paddingLeft
                                val topPadding: Int
                                // Position + 1 is the older row drawn directly above. A type
                                // change there gives a wide gap of spacing_3x, or no gap if that
                                // older row is the newest others-message. The same type gives only
                                // a small gap, spacing_0_5x, so runs of one sender sit close
                                // together. The oldest row has no row above it and takes the small
                                // gap.
                                if (position < itemCount - 1 && getItemViewType(position + 1) != getItemViewType(position)) {
                                    // next item has a different type
                                    if (getItem(position + 1).lastItem)
                                        topPadding = 0
                                    else
                                        topPadding = dimensionPixelOffset(R.dimen.spacing_3x)
                                } else {
                                    topPadding = dimensionPixelOffset(R.dimen.spacing_0_5x)
                                }
                                val rightPadding = firstChildView.paddingRight
                                var bottomPadding = 0

                                // Only the newest row, at the bottom, gets bottom padding, and
                                // every other row gets 0. For example, a non-system row with chips
                                // left and `lastItem` false gets spacing_3x plus the quick-message
                                // height, while a system row with no chips gets just spacing_3x.
                                if (position == 0) {
                                    when (viewHolder) {
                                        !is SystemHolder ->{
                                            if(quickMessageList.isNotEmpty()){
                                                bottomPadding = if(getItem(position).lastItem)dimensionPixelOffset(R.dimen.spacing) else dimensionPixelOffset(R.dimen.spacing_3x)
                                            }else{
                                                bottomPadding = dimensionPixelOffset(R.dimen.spacing)
                                            }
                                        }
                                        else -> {
                                            bottomPadding = dimensionPixelOffset(R.dimen.spacing_3x)
                                        }
                                    }

                                    //增加底部的間距
                                    if(quickMessageList.isNotEmpty())
                                        bottomPadding += quickMessageHeight
                                }

                                // set child padding
                                firstChildView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
                            }
                        }//end setViewPadding()

                        if(viewHolder is ImageHolder || viewHolder is SystemHolder || viewHolder is OthersHolder || viewHolder is MineHolder)
                            setViewPadding(viewHolder, position)
                    }

                    // Maps each ItemType ordinal to its layout and holder. The final branch
                    // returns a holder whose `bindChat` does nothing, for any ordinal not listed.
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageHolder {
                        if (viewType == ItemType.IMAGE.ordinal) {
                            val view = inflateView(parent, R.layout.chitchat_item_image)
                            return ImageHolder(view)
                        } else if (viewType == ItemType.INTRO.ordinal) {
                            val view = inflateView(parent, R.layout.chitchat_item_intro)
                            return IntroHolder(view)
                        } else if (viewType == ItemType.SYSTEM.ordinal) {
                            val view = inflateView(parent, R.layout.chitchat_item_system)
                            return SystemHolder(view)
                        }else if (viewType == ItemType.OTHERS.ordinal) {
                            val view = inflateView(parent, R.layout.chitchat_item_others)
                            return OthersHolder(view)
                        }else if (viewType == ItemType.MINE.ordinal) {
                            val view = inflateView(parent, R.layout.chitchat_item_mine)
                            return MineHolder(view)
                        }else{
                            return object : ChatMessageHolder(parent){
                                override fun bindChat(chat: Chat) {  }
                            }
                        }

                    }
                }
                recyclerView.adapter = itemListAdapter
            }

            // chat top tool bar
            findViewById<ImageView>(R.id.closeButton).setOnClickListener {
                Analytics.trackEvent("ChitChatRoom_CloseClick")
                showChatDialog(DialogType.CLOSE)
            }

            findViewById<ImageView>(R.id.downButton).setOnClickListener {
                Analytics.trackEvent("ChitChatRoom_DropDownClick")
                hideChat()
            }

            findViewById<ImageView>(R.id.moreButton).setOnClickListener {
                Analytics.trackEvent("ChitChatRoom_MoreClick")
                showChatDialog(DialogType.MORE)
            }

            //user input part
            findViewById<View>(R.id.hideKeyboardView).setOnTouchListener { view, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    findViewById<ChatUserInputView>(R.id.userInputView).clearFocus()
                }
                false
            }

            findViewById<ChatQuickMessage>(R.id.chatQuickMessage).setQuickMessages(quickMessageList)
            findViewById<ChatQuickMessage>(R.id.chatQuickMessage).callback = object : ChatQuickMessage.Callback {
                // A chip is used only while input is enabled. It is removed from the shared list
                // before sending, so later bindings of row 0 see the shorter list and drop the
                // extra space once the list is empty.
                override fun onQuickMessageSelected(view: View, item: ChatUser.QuickMessage) {
                    if(findViewById<ChatUserInputView>(R.id.userInputView).isEnabled){
                        quickMessageList.remove(item)
                        sendMessage(item.message_text, item.message_type, item.message_key)
                    }
                }
            }

            findViewById<ChatUserInputView>(R.id.userInputView).setOnInputListener(object : UserInputView.InputListener {
                // Blank input is ignored. The field is cleared even when input is disabled, but a
                // message is sent only while input is enabled.
                override fun onInputSubmitted(view: UserInputView?, input: CharSequence) {
                    val text = input.toString().trim()
                    if (text.isNotEmpty()) {
                        view?.clearText()
                        if(findViewById<ChatUserInputView>(R.id.userInputView).isEnabled){
                            sendMessage(text)
                        }
                    }
                }
            })

            // Focusing the input scrolls to the newest message. Losing focus hides the keyboard.
            // The overlay's visibility follows focus in both cases.
            findViewById<ChatUserInputView>(R.id.userInputView).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                Logger.log(TAG, "OnFocusChange $hasFocus")
                if (hasFocus) {
                    scrollToBottom()
                    Analytics.trackEvent("ChitChatRoom_MessageBarClick")
                }else{
                    DisplayUtils.hideKeyboard(view)
                }

                val hideKeyboardView = findViewById<View>(R.id.hideKeyboardView)
                hideKeyboardView.visibility = if (hasFocus) View.VISIBLE else View.GONE
            }

            // detect soft keyboard
            val keyboardListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                // Lowest value of screen height minus visible-frame bottom seen so far. It starts
                // at 0 and only decreases, so it stays at 0 unless the visible frame once reached
                // past the display height.
                var possibleKeyboardHeight = 0

                override fun onGlobalLayout() {
                    if(activity != null && activity!!.window.decorView != null) {
                        val userInputView = findViewById<ChatUserInputView>(R.id.userInputView)
                        if(userInputView != null) {
                            val decorView = activity!!.window.decorView
                            val r = Rect()
                            decorView.getWindowVisibleDisplayFrame(r)
                            val screenHeight = decorView.context.resources.displayMetrics.heightPixels
                            // Height of the screen strip below the visible frame. With the
                            // keyboard up this is about the keyboard height.
                            val currentPossibleKeyboardHeight = screenHeight - r.bottom

                            // keep the smallest height seen so far
                            if (currentPossibleKeyboardHeight < possibleKeyboardHeight)
                                possibleKeyboardHeight = currentPossibleKeyboardHeight

                            val layoutRect = Rect()
                            findViewById<ChatUserInputView>(R.id.userInputView).getWindowVisibleDisplayFrame(layoutRect)

                            // The keyboard is treated as open only when the input view's own
                            // visible frame is also cut off at the bottom. A value of 0 or less
                            // takes the reset branch.
                            val keyboardHeightWhenOverlayTouched = screenHeight - layoutRect.bottom
                            if(keyboardHeightWhenOverlayTouched > 0){
                                //正式にキーボードが出る, keep the input above the soft keyboard
                                if (findViewById<LinearLayout>(R.id.paddingLayout) != null) {
                                    // Pads the input area by the covered height, plus the amount
                                    // by which the frame once went past the screen. For example, a
                                    // screen height of 2000 with an earlier frame bottom of 2100
                                    // gives a minimum of -100. A later frame bottom of 1300 then
                                    // gives 700 - (-100) = 800.
                                    var paddingHeight = currentPossibleKeyboardHeight

                                    val keyboardHeight = possibleKeyboardHeight
                                    if(keyboardHeight < 0){
                                        paddingHeight -= keyboardHeight
                                    }

                                    val paddingLayout = findViewById<LinearLayout>(R.id.paddingLayout)
                                    // The padding is set only when it changes, because setPadding
                                    // triggers another layout pass and so another call to this
                                    // listener.
                                    if(paddingLayout.paddingBottom != paddingHeight){
                                        paddingLayout.setPadding(paddingLayout.paddingLeft, paddingLayout.paddingTop, paddingLayout.paddingRight, paddingHeight)
                                        scrollToBottom()
                                    }
                                }
                            }else{
                                // keyboard hidden, reset bottom padding
                                if (findViewById<LinearLayout>(R.id.paddingLayout) != null) {
                                    val paddingLayout = findViewById<LinearLayout>(R.id.paddingLayout)
                                    // When the keyboard closes, the padding goes back to 0 and all
                                    // rows are rebound so their position-based padding is worked
                                    // out again.
                                    if(paddingLayout.paddingBottom != 0){
                                        paddingLayout.setPadding(paddingLayout.paddingLeft, paddingLayout.paddingTop, paddingLayout.paddingRight, 0)
                                        val adapter = findViewById<AppRecyclerView>(R.id.recyclerView).adapter
                                        adapter?.notifyDataSetChanged()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Kept so that attach and detach can add and remove the same listener object.
            keyboardLayoutListener = keyboardListener
            findViewById<ChatUserInputView>(R.id.userInputView).viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)

            setOnTouchDismissCallback {
                Analytics.trackEvent("ChitChatRoom_SwipeDown")
            }
        }//end post
    }

    /**
     * Quick messages pass a type and key and are tracked by those values. Typed text passes
     * neither and is tracked as a plain send. The row is then added at once with UNSET_TIME and
     * queued in `pendingMessages` until the server echoes it back.
     */
    private fun sendMessage(message: String, messageType: Int? = null, messageKey: Int? = null) {
        if(messageType != null && messageKey != null){
            if(messageType == 1 && messageKey == 1){
                Analytics.trackEvent("ChitChatRoom_HelloClick")
            }else if(messageType == 1 && messageKey == 2){
                Analytics.trackEvent("ChitChatRoom_WhatsUpClick")
            }else if(messageType == 2){
                Analytics.trackEvent("ChitChatRoom_IcebreakerClick")
            }
        }else {
            Analytics.trackEvent("ChitChatRoom_MessageSent")
        }
        ChatManager.getInstance().sendMessage(message, messageType, messageKey)
        var chat = Chat(user_id = UserConfig.getUserId(), message_time = UNSET_TIME, message = message)
        // Runs before the insert, while the current newest row is still at position 0.
        updatePaddingForSystemItem()
        messages.add(0, chat)
        itemTypes.add(0, ItemType.MINE)
        // Newest first, so `updateMessageList` matches the newest pending copy of a repeated text
        // first.
        pendingMessages.add(0, chat)

        val recyclerView : AppRecyclerView? = findViewById<AppRecyclerView>(R.id.recyclerView)
        if(recyclerView != null){
            val adapter = recyclerView.adapter
            if(adapter != null){
                // Row 1 is the row that was newest until now. It must be rebound to drop the
                // bottom padding that only position 0 gets.
                adapter.notifyItemRangeInserted(0, 1)
                if(adapter.itemCount > 1)
                    adapter.notifyItemChanged(1)
            }
        }

        // Scrolls to position 0 after the default 100 ms delay, giving the insert animation time
        // to start.
        scrollToBottom()
    }
    /** add a system message to the top of the message list */
    fun addSystemMessage(message: String) {
        // If the panel is hidden, the list is scrolled to the new message the next time it is
        // shown, through `onVisibilityChanged`.
        if (!isShown) scrollOnShow = true
        post {
            updatePaddingForSystemItem()
            // System rows use time 0. They are typed SYSTEM and bound by SystemHolder, whatever
            // their user id.
            var chat = Chat(user_id = "", message_time = 0, message = message)
            messages.add(0, chat)
            itemTypes.add(0, ItemType.SYSTEM)
            var recyclerView = findViewById<AppRecyclerView>(R.id.recyclerView)
            if(recyclerView != null){
                val adapter = recyclerView.adapter
                if(adapter != null){
                    adapter.notifyItemInserted(0)
                    if(adapter.itemCount > 1)
                        // Rebinds the previous newest row so it loses its position-0 bottom
                        // padding.
                        adapter.notifyItemChanged(1)
                }
            }
        }
    }

    fun hideChat(){
        // Does nothing unless the panel is visible, so repeated calls hide only once. State 0 then
        // restores the idle window input mode and the floating layout.
        post {
            if (visibility == View.VISIBLE) {
                AnimationUtils2.animateHide(this, null, null)
                visibility = View.GONE
                notifyViewStateChanged(0)
            }
        }
    }

    fun showCloseDialog(){
        // Posted and checked against visibility, so the confirmation appears only over a visible
        // panel.
        post {
            if (visibility == View.VISIBLE) {
                showChatDialog(DialogType.CLOSE)
            }
        }
    }

    fun isIdle(): Boolean {
        return state == 0
    }

    fun resetChat() {
        // Brings back the same starting rows as construction, an empty intro and the match
        // message, and clears pending sends and the scroll flag. Setting `lastMessageTime` to 0
        // lets the next server list be accepted from its first item. Input is enabled again.
        post {
            roomId = null
            messages.clear()
            val list = arrayListOf(Chat(), Chat(message = matchMessage))
            messages.addAll(0, list)
            itemTypes.clear()
            val types = arrayListOf<ItemType>(ItemType.INTRO, ItemType.IMAGE)
            itemTypes.addAll(0, types)
            pendingMessages.clear()
            lastMessageTime = 0
            scrollOnShow = false
            val recyclerView : AppRecyclerView = findViewById<AppRecyclerView>(R.id.recyclerView)
            recyclerView.adapter?.notifyDataSetChanged()
            setInputEnabled(true)
        }
    }

    /**
     * Position 0 is the newest message, drawn at the bottom by the reversed layout. The recycler
     * view is looked up again when the delayed runnable runs, because the view may be gone by
     * then.
     */
    fun scrollToBottom(delay : Long = 100L) {
        val recyclerView : AppRecyclerView? = findViewById<AppRecyclerView>(R.id.recyclerView)
        if(recyclerView != null) {
            recyclerView.postDelayed(Runnable {
                val recyclerView : AppRecyclerView? = findViewById<AppRecyclerView>(R.id.recyclerView)
                if(recyclerView != null) {
                    recyclerView.scrollToPosition(0)
                }
            }, delay)
        }
    }

    /** add new messages from server to local message list */
    fun updateMessageList(list: ArrayList<Chat>) {
        // Expects `list` ordered newest first. The loop stops at the first message older than
        // `lastMessageTime`, so everything after it is skipped, while messages with an equal time
        // still pass.
        Logger.log(TAG, "updateMessageList list.size:${list.size} list:${list}")
        val newMessageList: ArrayList<Chat> = arrayListOf()
        for (chat in list) {
            if (chat.message_time < lastMessageTime) {
                break
            }
            //check pending list, if this message is send by me but server return message_time, update message_time locally
            if(chat.user_id == UserConfig.getUserId()){
                var isFoundPendingMessage = false
                val iterator = pendingMessages.iterator()
                while (iterator.hasNext()){
                    val pendingChat = iterator.next()
                    if(pendingChat.message == chat.message){
                        pendingChat.message_time = chat.message_time
                        iterator.remove()
                        isFoundPendingMessage = true
                        break
                    }
                }
                // Own messages with no pending match, for example ones sent before a reset, are
                // shown unless an equal Chat is already in the list. Others' messages are checked
                // the same way.
                if(!isFoundPendingMessage && !messages.contains(chat)){
                    newMessageList.add(chat)
                }
            }else if (!messages.contains(chat)) {
                //add to list to show
                newMessageList.add(chat)
            }
        }
        Logger.log(TAG, "updateMessageList newMessageList.size:${newMessageList.size}")
        if (newMessageList.isNotEmpty()) {
            // The first accepted message is the newest, so its time becomes the cut-off for the
            // next update. Filtering runs on the calling thread, and only the list changes below
            // are posted.
            lastMessageTime = newMessageList[0].message_time
            post {
                val recyclerView : AppRecyclerView? = findViewById<AppRecyclerView>(R.id.recyclerView)
                if(recyclerView == null)
                    return@post
                // Auto-scrolls only if the list is already at the end of its scroll range.
                // Otherwise the scroll waits until the panel is next shown, and only if it is
                // hidden now.
                if (recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent() >= recyclerView.computeVerticalScrollRange()) {
                    scrollToBottom(300)
                }else{
                    if(!isShown)
                        scrollOnShow = true
                }
                updatePaddingForSystemItem()
                messages.addAll(0, newMessageList)
                // Inserting the reversed list one by one at index 0 leaves the types in the same
                // order as `newMessageList`. For example, [c, b] adds b and then c, which gives
                // [c, b, ...].
                for (chat in newMessageList.reversed()){
                    if(chat.user_id == UserConfig.getUserId())
                        itemTypes.add(0, ItemType.MINE)
                    else
                        itemTypes.add(0, ItemType.OTHERS)
                }
                // Run after both lists are updated, so the flags match the new positions.
                markLastOthersItem()

                var adapter = findViewById<AppRecyclerView>(R.id.recyclerView).adapter
                if (adapter != null) {
                    adapter.notifyItemRangeInserted(0, newMessageList.size)
                    if(adapter.itemCount > newMessageList.size){
                        // Index `newMessageList.size` is the row that was newest before, and it is
                        // rebound to lose its position-0 padding. If that row is not an
                        // others-message, the first older others-message is rebound too, since
                        // `markLastOthersItem` may have just cleared its `lastItem` flag.
                        adapter.notifyItemChanged(newMessageList.size)
                        if(itemTypes[newMessageList.size] != ItemType.OTHERS){
                            for(i in newMessageList.size + 1 until adapter.itemCount){
                                if(itemTypes[i] == ItemType.OTHERS){
                                    adapter.notifyItemChanged(i)
                                    break
                                }
                            }
                        }
                    }
                }

            }
        }

    }

    fun setInputEnabled(enabled: Boolean){
        // Posted, so it runs after the input view has been bound. Disabling also clears any typed
        // text and shows the unavailable hint in place of the normal one.
        post {
            findViewById<ChatUserInputView>(R.id.userInputView).setEnabled(enabled)
            if(enabled){
                findViewById<ChatUserInputView>(R.id.userInputView).setHint(R.string.write_message)
            }else{
                findViewById<ChatUserInputView>(R.id.userInputView).clearText()
                findViewById<ChatUserInputView>(R.id.userInputView).setHint(R.string.messaging_unavailable)
            }
        }
    }

    protected override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Runs the scroll that was held back while the panel was hidden, once, with a longer 300
        // ms delay so the show animation can settle.
        if (visibility == View.VISIBLE && scrollOnShow) {
            scrollOnShow = false
            scrollToBottom(300)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Puts the keyboard listener back after a reattach. It is null until the posted set-up in
        // `onViewCreated` has run.
        keyboardLayoutListener?.let { viewTreeObserver.addOnGlobalLayoutListener(it) }
    }

    override fun onDetachedFromWindow() {
        keyboardLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        super.onDetachedFromWindow()
    }

    private fun updatePaddingForSystemItem() {
        // reset bottom padding when the first item is ItemType.SYSTEM
        var recyclerView = findViewById<AppRecyclerView>(R.id.recyclerView)
        // Works only when the current newest row is a system row and has a bound holder. In that
        // case it sets this view's own bottom padding to 0 before a new row is added at index 0.
        if(recyclerView.adapter != null && recyclerView.adapter!!.itemCount > 0 && recyclerView.adapter!!.getItemViewType(0) == ItemType.SYSTEM.ordinal) {
            val bottom = 0
            if(findViewById<AppRecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0) != null)
                setPadding(paddingLeft, paddingTop, paddingRight, bottom)
        }
    }

    /** mark the newest others-item as lastItem = true and every older others-item as lastItem = false */
    private fun markLastOthersItem() {
        // Index 0 is the newest, so the first OTHERS row found is the newest others-message. For
        // example, types [MINE, OTHERS, SYSTEM, OTHERS] set index 1 to true and index 3 to false.
        var hasFoundFirst = false
        for(i in 0 until itemTypes.size) {
            if(itemTypes[i] == ItemType.OTHERS){
                if (hasFoundFirst){
                    messages[i].lastItem = false
                }else{
                    hasFoundFirst = true
                    messages[i].lastItem = true
                }
            }
        }
    }

    private fun showChatDialog(dialogType: DialogType) {
        // Button layout used only by the MORE and REPORT dialogs. The other types leave it
        // inflated but unused.
        val customView = LayoutInflater.from(context).inflate(R.layout.chit_chat_more_dialog, null)

        val closeButton = customView.findViewById<AppTextView>(R.id.buttonFirst)
        val moreSettingsButton = customView.findViewById<AppTextView>(R.id.buttonSecond)
        val cancelButton = customView.findViewById<AppTextView>(R.id.buttonCancel)

        val builder = ConfirmDialog.ConfirmDialogBuilder(context!!)
        when (dialogType) {
            // Confirming the close tells ChatManager the room is closed and then hides the panel.
            // Cancel only dismisses the dialog.
            DialogType.CLOSE -> {
                builder.setTitle(R.string.chit_chat_close_title)
                builder.setMessage(R.string.chit_chat_close_content)
                builder.setPositiveButton(R.string.chit_chat_yes_close)
                builder.setPositiveListener(object : ConfirmDialogListener {
                    override fun onClick(confirmDialog: ConfirmDialog?) {
                        Analytics.trackEvent("ChitChatRoom_CloseChat")
                        confirmDialog?.dismiss()
                        ChatManager.getInstance().onReceiveEvent(ChitChatBall.State.CLOSE)
                        hideChat()
                    }
                })
                builder.setNegativeText(R.string.cancel)
                builder.setNegativeTextColor(R.color.white)
                builder.setPositiveTextColor(R.color.label_l2)
                builder.setNegativeListener(object : ConfirmDialogListener {
                    override fun onClick(confirmDialog: ConfirmDialog?) {
                        confirmDialog?.dismiss()
                    }
                })
            }
            DialogType.MORE -> {
                builder.setContentView(customView)
            }
            DialogType.REPORT -> {
                builder.setContentView(customView)
                builder.setTitle(R.string.report_chat_title)
                builder.setMessage(R.string.report_chat_content)
            }
            // Both feedback dialogs close the room from their dismiss listener, so the room closes
            // however the dialog is dismissed, not only through OK.
            DialogType.INAPPROPRIATE_CONTENT -> {
                builder.setTitle(R.string.report_chat_feedback_title)
                builder.setMessage(R.string.report_reason_inappropriate_content)
                builder.setPositiveButton(R.string.ok)
                builder.setPositiveListener(object : ConfirmDialogListener {
                    override fun onClick(confirmDialog: ConfirmDialog?) {
                        confirmDialog?.dismiss()
                    }
                })
                builder.setOnDismissListener(object : OnDismissListener {
                    override fun onDismiss() {
                        ChatManager.getInstance().onReceiveEvent(ChitChatBall.State.CLOSE)
                        hideChat()
                    }
                })
            }
            DialogType.NOT_INTERESTED -> {
                builder.setTitle(R.string.report_chat_feedback_title)
                builder.setMessage(R.string.report_reason_not_interested)
                builder.setPositiveButton(R.string.ok)
                builder.setPositiveListener(object : ConfirmDialogListener {
                    override fun onClick(confirmDialog: ConfirmDialog?) {
                        confirmDialog?.dismiss()
                    }
                })
                builder.setOnDismissListener(object : OnDismissListener {
                    override fun onDismiss() {
                        ChatManager.getInstance().onReceiveEvent(ChitChatBall.State.CLOSE)
                        hideChat()
                    }
                })
            }
        }

        val dialog = builder.create()

        // Button listeners are set after `create()` because they need the dialog to dismiss it. In
        // MORE, the first button opens the REPORT dialog and the second opens profile settings.
        if(dialogType == DialogType.MORE){
            closeButton.setText(context.getString(R.string.report))
            moreSettingsButton.setText(context.getString(R.string.goto_settings))
            closeButton.setOnClickListener {
                Analytics.trackEvent("ChitChatRoom_MoreReport")
                showChatDialog(DialogType.REPORT)
                dialog.dismiss()
            }
            moreSettingsButton.setOnClickListener {
                Analytics.trackEvent("ChitChatRoom_MoreSettings")
                fragment.startFragmentForResult(ProfileSettingsPage(), ProfileSettingsPage.REQUEST_CODE, null)
                dialog.dismiss()
            }
            cancelButton.setOnClickListener { dialog.dismiss() }
        }else if (dialogType == DialogType.REPORT){
            closeButton.setText(context.getString(R.string.report_inappropriate_content))
            moreSettingsButton.setText(context.getString(R.string.report_not_interested))
            // Each report choice opens its feedback dialog, reports the room id currently held by
            // ChatManager and closes this menu. The room itself is closed later, when the feedback
            // dialog is dismissed.
            closeButton.setOnClickListener {
                Analytics.trackEvent("ChitChatRoom_MoreReport_Inappropriate")
                showChatDialog(DialogType.INAPPROPRIATE_CONTENT)
                val roomId = this.roomId
                ChatApi.reportChat(roomId!!, 1)
                dialog.dismiss()
            }
            moreSettingsButton.setOnClickListener {
                Analytics.trackEvent("ChitChatRoom_MoreReport_NotInterested")
                showChatDialog(DialogType.NOT_INTERESTED)
                val roomId = this.roomId
                ChatApi.reportChat(roomId!!, 2)
                dialog.dismiss()
            }
            cancelButton.setOnClickListener { dialog.dismiss() }
        }

        dialog.show()
    }

    companion object {
        private val TAG: String = ChatRoomView::class.java.simpleName
        /**
         * Single chat panel shared across screens. It is set by `openChat` and cleared by
         * `dismissIfShown`.
         */
        @JvmStatic var instance: ChatRoomView? = null
        /**
         * Time given to locally sent messages until the server echo fills in the real time.
         */
        private val UNSET_TIME = -1L

        fun openChat(fragment: LayerFragment, matchMessage: String, quickMessageList: MutableList<ChatUser.QuickMessage>) {
            // Closes any room panel already on screen before this one is shown.
            dismissIfShown()
            if(instance == null)
                instance = ChatRoomView(fragment, matchMessage, quickMessageList)
            else {
                instance!!.fragment = fragment
                instance!!.setParentFragment(fragment)
            }
            instance?.show()
        }

        /**
         * Hides the instance and returns true only if it is currently shown. In every path
         * `instance` ends up null.
         */
        fun dismissIfShown(): Boolean {
            if(instance != null){
                if(instance!!.isShown){
                    instance!!.hide()
                    instance = null
                    return true
                }
            }
            instance = null
            return false
        }
    }
}
