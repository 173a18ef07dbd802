/*
 * Runs a chit-chat pairing state machine held in currentEvent. It is moved forward by a repeating
 * "poll_chitchat" scheduled task, whose onPollTick calls the chat API, and by events passed to
 * onReceiveEvent. A pairing request yields a ChatUser and a ChatRoom (PAIR). Both sides then
 * accept the room (PAIRING), messages are polled once it is alive (PAIRED/NOTIFY), and CLOSE,
 * TIMEOUT, DISCONNECT or RECYCLE lead back through reset to NONE. setCurrentEvent applies each
 * transition: it changes the poll period through switchChannel, the floating ball through
 * ChitChatLayoutManager and the chat panel through ChatRoomView. Most actions are gated by
 * settingsOn and canShow(), and most API callbacks re-check the state under this object's monitor
 * before acting.
 */
package com.talrato.placey.service.core

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import com.talrato.app.log.Logger
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.chat.ChatRoom
import com.talrato.placey.model.chat.ChatUser
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.chat.ChatRoomView
import com.talrato.placey.ui.chat.ChitChatBall.State
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.ChatApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Client side chit-chat workflow: requests a pairing, waits for both users to accept,
 * polls the chat room messages and resets the client once the room is closed or timed out.
 */
class ChatManager(managers: ServiceRegistry) : BaseManager(managers) {

    @Volatile
    private var chatRoom: ChatRoom? = null
    fun getChatRoom(): ChatRoom? = chatRoom
    /**
     * Null whenever there is no current room.
     */
    fun getRoomId(): String? = getChatRoom()?.room_id

    /**
     * Paired partner from requestPairedUser. setCurrentEvent(PAIR) and sendEvent(PAIR) dereference
     * it with !!, so it must be set before PAIR is entered.
     */
    @Volatile
    private var chatUser: ChatUser? = null
    fun getChatUser(): ChatUser? = chatUser

    /**
     * Counter raised by 2000 per tick while waiting in PAIR or PAIRING. It is reset to 0 on NONE,
     * PAIRED, TIMEOUT, RECYCLE and DISCONNECT.
     */
    @Volatile
    private var waitMillis: Long = 0

    /**
     * Gate for pair(). At zero or above, a NONE tick pairs; a negative value is raised by 2000 per
     * tick instead, so -4000 reaches 0 after two ticks and pairs on the third.
     */
    @Volatile
    private var pairDelay: Long = 0

    // Started once a pairing partner with a wave interval is received.
    @Volatile
    private var waveTimer: CountDownTimer? = null

    // 0: not accepted yet, 1: accepted, -1: denied, 2/3: left the room
    @Volatile
    private var roomStatus: Int = 0

    /**
     * Mirrors the profile's chit-chat switch; seeded at construction and re-read on every
     * ev.ApiReady broadcast.
     */
    @Volatile
    private var settingsOn: Boolean = UserConfig.getProfile().privateInfo.isChitChatOn
    fun isSettingsOn(): Boolean = settingsOn

    /**
     * Value that refreshVisibility restores; updateCanShow stores the combined canShow() here
     * before overriding canShow.
     */
    @Volatile
    private var defaultCanShow = true

    /**
     * Visibility requested by callers. It is not enough on its own, because canShow() also
     * requires isInMainActivity.
     */
    @Volatile
    private var canShow = true
    fun canShow(): Boolean = canShow && isInMainActivity


    /**
     * Kept in step with the foreground activity by checkMainActivity; a change runs
     * onCanShowChanged, so leaving MainActivity can recycle a pending pairing.
     */
    @Volatile
    private var isInMainActivity = true
    fun setInMainActivity(value: Boolean) {
        Logger.log(TAG, "set isInMainActivity value:$value field:$isInMainActivity")
        // Only a real change triggers onCanShowChanged, so repeated calls with the same value have
        // no side effects.
        if (this.isInMainActivity != value) {
            this.isInMainActivity = value
            onCanShowChanged(value)
        }
    }

    /**
     * Stage of the pairing flow. Only setCurrentEvent writes it; ticks, API callbacks and UI
     * handlers read it.
     */
    @Volatile
    private var currentEvent = State.NONE


    /**
     * Registered in onStart for "ev.ApiReady" so the profile switch is re-read once the API
     * reports ready.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.log(TAG, "onReceive action:" + intent.action)
            when (intent.action) {
                "ev.ApiReady" -> {
                    // setSettingsOn resets or restarts the flow only when the value actually
                    // changes.
                    setSettingsOn(UserConfig.getProfile().privateInfo.isChitChatOn)
                    if (isSettingsOn()) {
                        // Even when the switch did not change, any in-progress state drops back to
                        // NONE, which clears user, room and status and restarts pairing polls.
                        if (currentEvent != State.NONE) {
                            setCurrentEvent(State.NONE)
                        }
                    }
                }
            }
        }
    }

    /**
     * Turning on enters NONE so the next visible tick pairs. Turning off resets the room and stops
     * the poll task entirely, leaving currentEvent as it was.
     */
    fun setSettingsOn(value: Boolean) {
        Logger.log(TAG, "set settingsOn value:$value field:$settingsOn")
        if (settingsOn != value) {
            this.settingsOn = value
            if (settingsOn) {
                setCurrentEvent(State.NONE)
            } else {
                reset()
                switchChannel(startPair = false, startWait = false, startChat = false)
            }
        }
    }

    /**
     * Filters external events against the current state. PAIRING is accepted only from PAIR and
     * PAIRED only from NOTIFY. CLOSE, DISCONNECT and RECYCLE are accepted only when not already in
     * that state, and all other events are ignored. Nothing is applied while settings are off or
     * the chat cannot show.
     */
    @Synchronized
    fun onReceiveEvent(event: State) {
        Logger.log(TAG, "onReceiveEvent settings_on:$settingsOn canShow:${canShow()} currentEvent:$currentEvent event:$event")
        if (!isSettingsOn() || !canShow()) {
            return
        }
        when (event) {
            State.PAIRING -> {
                if (currentEvent == State.PAIR) {
                    setCurrentEvent(State.PAIRING)
                }
            }
            State.PAIRED -> {
                if (currentEvent == State.NOTIFY) {
                    setCurrentEvent(State.PAIRED)
                }
            }
            State.CLOSE -> {
                if (currentEvent != State.CLOSE) {
                    setCurrentEvent(event)
                }
            }
            State.DISCONNECT -> {
                if (currentEvent != State.DISCONNECT) {
                    setCurrentEvent(event)
                }
            }
            State.RECYCLE -> {
                if (currentEvent != State.RECYCLE) {
                    setCurrentEvent(event)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Top layer fragment of the current activity, or null when that activity is not a
     * MainActivity.
     */
    private fun getCurrentFragment(): LayerFragment? =
        (ApplicationLoader.currentActivity() as? MainActivity)?.let { FragmentLookup.findTopLayerFragment(it.supportFragmentManager) }


    /**
     * Sends a reset request for this user's chat; the reply value is not used.
     */
    private fun requestReset() {
        ChatApi.resetChat().then(object : ApiCallback<Boolean>() {
            override fun onCompleted(source: Boolean) {
                synchronized(this@ChatManager) {
                    // No-op
                }
            }
        })
    }

    /**
     * Reports status -1 only when this user has not accepted yet and the flow is past PAIR;
     * otherwise it returns null and nothing is sent. The returned callback lets reset chain its
     * cleanup.
     */
    private fun denyPair(): ApiCallback<Boolean>? {
        Logger.log(TAG, "denyPair roomStatus:$roomStatus currentEvent:$currentEvent chatRoom:$chatRoom")
        if (roomStatus == 0 && currentEvent != State.NONE && currentEvent != State.PAIR) {
            roomStatus = -1
            return sendStatus(roomStatus)
        }
        return null
    }

    /**
     * Reports leaving a room this user had accepted: 2 for a room that was alive, 3 for one that
     * never was, and roomStatus takes the same value. Returns null when the conditions fail or
     * there is no room.
     */
    private fun leaveRoom(): ApiCallback<Boolean>? {
        Logger.log(TAG, "leaveRoom roomStatus:$roomStatus currentEvent:$currentEvent chatRoom:$chatRoom")
        if (roomStatus == 1 && currentEvent != State.NONE && currentEvent != State.PAIR) {
            // A room that never became alive is reported with status 3
            roomStatus = if (chatRoom?.getWasAlive() == false) 3 else 2
            return chatRoom?.let { if (it.getWasAlive()) sendStatus(2) else sendStatus(3) }
        }
        return null
    }

    /**
     * Shows the floating layout only while settings are on, the chat can show, and the state has
     * something to show. In PAIRED and NOTIFY it is shown only if ChatRoomView exists and is idle.
     * In NONE, PAIR and PAIRING a show request leaves the layout unchanged, and any other case
     * hides it.
     */
    private fun onVisibilityChanged(newValue: Boolean) {
        Logger.log(TAG, "onVisibilityChanged settings_on:$settingsOn canShow:${canShow()} currentEvent:$currentEvent shouldShow:$newValue")
        if (settingsOn && canShow()) {
            if (newValue) {
                when (currentEvent) {
                    State.NONE, State.PAIR, State.PAIRING -> {
                        // no-op
                    }
                    State.PAIRED, State.NOTIFY -> {
                        ChatRoomView.instance?.run {
                            if (this.isIdle()) sendVisibilityEvent(true)
                        }
                    }
                    else -> sendVisibilityEvent(true)
                }
            } else sendVisibilityEvent(false)
        } else sendVisibilityEvent(false)
    }

    /**
     * Runs when the chat panel reports state 0. Once the fragment is added, it restores the paired
     * ball in PAIRED or NOTIFY, shows the layout and restores the bottom navigation.
     */
    private fun onChatRoomHidden() {
        getCurrentFragment()?.apply {
            runWhenAdded {
                if (currentEvent == State.PAIRED || currentEvent == State.NOTIFY) {
                    ChitChatLayoutManager.showPaired()
                }
                onVisibilityChanged(true)
                invalidateBottomNavigation()
            }
        }
    }

    /**
     * Restores the canShow value saved by updateCanShow.
     */
    fun refreshVisibility() {
        setCanShow(defaultCanShow)
    }

    /**
     * Body of the poll task, run at the period switchChannel sets (2000 or 3000). While hidden or
     * switched off it never calls the pairing API; it only counts negative counters up and resets
     * a closed or timed-out room. Otherwise it advances the flow: NONE requests a pair, PAIR polls
     * members, PAIRING accepts and waits for the partner, PAIRED/NOTIFY fetch messages, and
     * CLOSE/TIMEOUT reset and return to NONE.
     */
    @Synchronized
    private fun onPollTick() {
        Logger.log(TAG, "onTask settings_on:$settingsOn canShow:${canShow()} currentEvent:$currentEvent")
        if (!isSettingsOn() || !canShow()) {
            when (currentEvent) {
                State.NONE -> {
                    if (pairDelay < 0) {
                        pairDelay += 2000
                    }
                }
                State.PAIR, State.PAIRING -> {
                    if (waitMillis < 0) {
                        waitMillis += 2000
                    }
                }
                // A closed or timed-out room is reset even while hidden, but currentEvent stays
                // until a visible tick moves it to NONE.
                State.CLOSE, State.TIMEOUT -> {
                    if (chatRoom != null && chatUser != null) {
                        reset()
                    }
                    if (waitMillis < 0) {
                        waitMillis += 2000
                    }
                }
                else -> {
                }
            }
            return
        }

        when (currentEvent) {
            State.NONE -> {
                // pair() checks for NONE again and sends the request only then.
                if (pairDelay >= 0) pair()
                else pairDelay += 2000
            }
            State.PAIR -> {
                // Member statuses arrive asynchronously; fetchMembers moves to TIMEOUT if pairing
                // failed or was rejected.
                fetchMembers()
                waitMillis += 2000
                noop()
            }
            State.PAIRING -> {
                // The partner has already accepted. If this user has too, the room opens at once;
                // otherwise this user accepts first, and the room opens only when the reply is
                // true.
                if (chatRoom?.getAcceptedByOther() == true) {
                    if (roomStatus == 1)
                        startReadyChatroom()
                    else {
                        acceptRoom()?.then(object : ApiCallback<Boolean>() {
                            override fun onCompleted(source: Boolean) {
                                if (source)
                                    startReadyChatroom()
                            }
                        })
                    }
                } else {
                    // The partner has not accepted yet. A user who has accepted polls messages,
                    // and that reply opens the room once it is alive; otherwise the accept is sent
                    // again on each tick.
                    if (roomStatus == 1) fetchMessages()
                    else acceptRoom()

                    waitMillis += 2000
                    noop()
                }
            }
            State.NOTIFY, State.PAIRED -> {
                fetchMessages()
            }
            // The null check skips a second reset when a hidden tick already ran reset, which
            // always clears chatUser.
            State.CLOSE, State.TIMEOUT -> {
                if (chatRoom != null && chatUser != null) {
                    reset()
                }
                setCurrentEvent(State.NONE)
            }
            else -> {
            }
        }
    }

    private fun noop() {
        // do nothing
    }

    /**
     * Applies a transition: sets currentEvent, then changes the poll period, clears or resets
     * data, and updates the ball and chat panel for the new state. Most branches assign
     * currentEvent first, so sendEvent, which defaults to currentEvent, draws the new state.
     */
    private fun setCurrentEvent(event: State) {
        Logger.log(TAG, "set currentEvent value:$event field:$currentEvent")

        when (event) {
            State.NONE -> {
                currentEvent = event
                // NONE polls at the pairing period and discards user, room and status, so the next
                // visible tick requests a new pair.
                switchChannel(startPair = true, startWait = false, startChat = false)

                chatUser = null
                chatRoom = null
                roomStatus = 0
                waitMillis = 0
            }
            State.PAIR -> {
                currentEvent = event
                sendVisibilityEvent(true)
                sendEvent()
                // Read before runWhenAdded, so the match message comes from the user that entered
                // PAIR.
                val matchMessage = chatUser!!.match_message
                getCurrentFragment()?.apply {
                    val fragment = this
                    runWhenAdded {
                        // The user may be cleared between scheduling and running; in that case the
                        // panel is not opened.
                        if (getChatUser() == null) return@runWhenAdded
                        ChatRoomView.openChat(fragment, matchMessage, getChatUser()!!.quick_message.toMutableList())
                        // Screen that was current before the chat room was shown
                        var prevScreen: String? = null
                        // State 0 means the panel was hidden and state 1 that it was shown; other
                        // states are ignored. prevScreen lives in this listener, so each opened
                        // chat remembers the analytics screen it replaced.
                        ChatRoomView.instance?.setOnViewStateChangeListener { _, _, state ->
                            if (state == 0) {
                                onChatRoomHidden()
                                prevScreen?.let { Analytics.setCurrentScreen(fragment.activity, it) }
                                LocalBroadcast.send(fragment.context, Intent("chatroom_dismiss"))
                            } else if (state == 1) {
                                // Showing the panel turns NOTIFY back into PAIRED, which changes
                                // only currentEvent and waitMillis.
                                if (currentEvent == State.NOTIFY) {
                                    setCurrentEvent(State.PAIRED)
                                }
                                prevScreen = Analytics.currentScreen
                                Analytics.setCurrentScreen(fragment.activity, "ChitChat_View")
                                LocalBroadcast.send(fragment.context, Intent("chatroom_show"))
                            }
                        }
                    }
                }
            }
            State.PAIRING -> {
                currentEvent = event
                // PAIRING runs an extra tick at once instead of waiting a full period, so the
                // accept is sent right away. onPollTick is synchronized on this object, and JVM
                // monitors are reentrant, so calling it from a synchronized caller does not block.
                switchChannel(startPair = false, startWait = true, startChat = false)
                onPollTick()
            }
            State.PAIRED -> {
                // Only the first PAIRED after PAIRING switches polling to the chat period of 3000
                // and marks the ball paired; coming from NOTIFY only the state changes.
                if (currentEvent == State.PAIRING) {
                    currentEvent = event
                    switchChannel(startPair = false, startWait = false, startChat = true)
                    sendEvent()
                } else {
                    currentEvent = event
                }
                waitMillis = 0
            }
            State.NOTIFY -> {
                currentEvent = event
                sendEvent()
            }
            State.CLOSE -> {
                currentEvent = event

                // CLOSE returns polling to the pairing period, and a later tick resets the room.
                // sendEvent has no branch for CLOSE, so only the panel changes here.
                switchChannel(startPair = true, startWait = false, startChat = false)

                ChatRoomView.instance?.apply {
                    val message = context.getString(R.string.chit_chat_ball_closed)
                    addSystemMessage(message)
                    setInputEnabled(false)
                }

                sendEvent()
            }
            State.TIMEOUT -> {
                currentEvent = event
                waitMillis = 0

                switchChannel(startPair = true, startWait = false, startChat = false)
                sendEvent()
            }
            State.RECYCLE -> {
                // Read before currentEvent changes: when the previous state was CLOSE, reset
                // clears the views with resetViews instead of only hiding the layout.
                val wasClose = currentEvent == State.CLOSE
                this.currentEvent = event
                waitMillis = 0

                switchChannel(startPair = true, startWait = false, startChat = false)
                reset(isClose = wasClose)
                sendEvent()
            }
            State.DISCONNECT -> {
                val wasClose = currentEvent == State.CLOSE
                this.currentEvent = event
                waitMillis = 0

                switchChannel(startPair = true, startWait = false, startChat = false)
                reset(isClose = wasClose)
                sendEvent()
            }
            else -> {
            }
        }
    }


    /**
     * The first true flag wins. startPair restarts the "poll_chitchat" task if it is not running
     * or is paused, then sets period 2000. startWait sets 2000, startChat sets 3000, and all false
     * stops the task. Before onStart registers the task, getTask finds nothing, so only setPeriod
     * or the stop call runs.
     */
    private fun switchChannel(startPair: Boolean, startWait: Boolean, startChat: Boolean) {
        Logger.log(TAG, "switchChannel startPair:$startPair startWait:$startWait startChat:$startChat")
        val taskId = "poll_chitchat"
        val scheduler = managers.scheduleService
        if (startPair) {
            scheduler.getTask(taskId)?.let { task ->
                if (!task.running || task.paused) {
                    scheduler.restartTaskById(taskId)
                }
            }
            scheduler.setPeriod(taskId, 2000L)
        } else if (startWait) {
            scheduler.setPeriod(taskId, 2000L)
        } else if (startChat) {
            scheduler.setPeriod(taskId, 3000L)
        } else scheduler.stopTaskById(taskId)
    }

    /**
     * Draws a state on the floating ball; NONE, PAIRING and CLOSE draw nothing here.
     */
    private fun sendEvent(event: State = currentEvent) {
        Logger.log(TAG, "sendEvent settings_on:$settingsOn canShow:${canShow()} currentEvent:$currentEvent event:$event")

        when (event) {
            State.PAIR -> {
                ChitChatLayoutManager.showChat()
                // Requires chatUser, so PAIR must only be entered after it is set.
                ChitChatLayoutManager.setTipsText(chatUser!!.match_message, chatUser!!.cta_button)
            }
            State.PAIRED -> {
                ChitChatLayoutManager.setPaired()
            }
            State.NOTIFY -> {
                ChitChatLayoutManager.refreshBall()
            }
            State.RECYCLE -> {
                ChitChatLayoutManager.resetViews()
            }
            State.DISCONNECT -> {
                ChitChatLayoutManager.disconnect()
            }
            State.TIMEOUT -> {
                ChitChatLayoutManager.showSessionExpired()
            }
            else -> {
                // no-op
            }
        }
    }

    /**
     * Sends status 1 only in PAIRING, before this user accepted, and only when there is a user.
     * The returned callback comes from then. Its complete(source) runs only when the reply is true
     * and the flow is still switched on, able to show and in PAIRING.
     */
    private fun acceptRoom(): ApiCallback<Boolean>? {
        if (currentEvent == State.PAIRING && roomStatus != 1) {
            chatUser?.let { user ->
                return ChatApi.updateRoomStatus(user.room_id, 1).then(object : ApiCallback<Boolean>() {
                    override fun onCompleted(source: Boolean) {
                        synchronized(this@ChatManager) {
                            if (!isSettingsOn() || !canShow() || currentEvent != State.PAIRING) {
                                return
                            }
                            if (source) {
                                roomStatus = 1
                                complete(source)
                            }
                        }
                    }
                })
            }
        }
        return null
    }

    /**
     * Returns null when there is no room, so callers chaining then skip their follow-up.
     */
    private fun sendStatus(@ChatRoom.Status status: Int): ApiCallback<Boolean>? {
        Logger.log(TAG, "sendStatus status:$status chatRoom:$chatRoom")
        return chatRoom?.let { ChatApi.updateRoomStatus(it.room_id, status) }
    }

    private fun fetchMessages() {
        Logger.log(TAG, "getMessage roomStatus:$roomStatus currentEvent:$currentEvent chatRoom:$chatRoom")
        if (roomStatus == 1 && (currentEvent == State.PAIRING || currentEvent == State.PAIRED || currentEvent == State.NOTIFY)) {
            chatRoom?.also { room ->
                val roomId = room.room_id
                // Asks for messages from 1000 before the last known time, e.g. a stored time of
                // 5000 is sent as "4000".
                val lastMessageTime = if (room.getLastMessageTime() > 0) (room.getLastMessageTime() - 1000).toString() else ""
                ChatApi.getMessages(roomId, lastMessageTime).then(object : ApiCallback<ChatRoom>() {
                    override fun onCompleted(source: ChatRoom) {
                        synchronized(this@ChatManager) {
                            // The reply is used in two ways: in PAIRED or NOTIFY it updates the
                            // open chat, and in PAIRING it checks whether the room has come alive.
                            // It is dropped in any other state, with settings off, or when
                            // roomStatus is no longer 1.
                            if (!isSettingsOn() || roomStatus != 1 || (currentEvent != State.PAIRED && currentEvent != State.NOTIFY)) {
                                if (!isSettingsOn() || roomStatus != 1 || (currentEvent != State.PAIRING)) {
                                    return
                                } else {
                                    chatRoom!!.update(source)
                                    Logger.log(TAG, "getMessage onCompleted currentEvent:$currentEvent")
                                    if (chatRoom!!.isAlive()) {
                                        startReadyChatroom()
                                    } else if (chatRoom!!.isPairingFailed()) {
                                        setCurrentEvent(State.TIMEOUT)
                                    }
                                    return
                                }
                            }
                            if (source.isAlive()) {
                                // update's result picks NOTIFY, which refreshes the ball, or
                                // PAIRED; a reply whose room is no longer alive ends in
                                // DISCONNECT.
                                setCurrentEvent(if (chatRoom!!.update(source)) State.NOTIFY else State.PAIRED)
                                ChatRoomView.instance?.updateMessageList(chatRoom!!.message_list)
                            } else {
                                setCurrentEvent(State.DISCONNECT)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Polls only in PAIR and only when there is a room. The reply stores member statuses on the
     * room before the failure and reject checks read them.
     */
    private fun fetchMembers() {
        if (currentEvent == State.PAIR) {
            // polling room status
            chatRoom?.also { room ->
                ChatApi.getMembers(room).then(object : ApiCallback<ArrayList<ChatRoom.Member>>() {
                    override fun onCompleted(source: ArrayList<ChatRoom.Member>) {
                        synchronized(this@ChatManager) {
                            if (!isSettingsOn() || !canShow() || currentEvent != State.PAIR) {
                                return
                            }

                            chatRoom?.also {
                                it.status_list = source

                                if (it.isPairingFailed() || it.isReject()) {
                                    setCurrentEvent(State.TIMEOUT)
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Sends only in an accepted room in PAIRED or NOTIFY with roomStatus 1; other calls return
     * without sending. The API result is not awaited.
     */
    fun sendMessage(message: String, reply_id: Int?, reply_type: Int?) {
        if (roomStatus != 1 || (currentEvent != State.PAIRED && currentEvent != State.NOTIFY) || chatRoom == null) {
            return
        }
        chatRoom!!.also {
            ChatApi.sendMessage(it.room_id, message, reply_id, reply_type)
        }
    }

    fun getCurrentEvent(): State {
        return currentEvent
    }


    /**
     * Moves to PAIRED first, so coming from PAIRING switches polling to the chat period before the
     * panel is filled. Needs chatRoom to be set. The panel is shown inside
     * ChitChatLayoutManager.runOrDefer.
     */
    private fun startReadyChatroom() {
        setCurrentEvent(State.PAIRED)

        ChatRoomView.instance?.addSystemMessage(context.getString(R.string.chit_chat_someone_entered))
        ChatRoomView.instance?.updateMessageList(chatRoom!!.message_list)

        ChitChatLayoutManager.runOrDefer {
            Analytics.logScreen("ChitChatRoom_Main")
            ChitChatLayoutManager.hideTips()
            showChatRoom()
        }
    }


    /**
     * Tears down the ball and chat panel, reports the room as denied or left according to
     * roomStatus, and clears chatUser at once.
     */
    private fun reset(isClose: Boolean = false) {
        if (isClose) ChitChatLayoutManager.resetViews()
        else ChitChatLayoutManager.hideLayout()

        ChatRoomView.instance?.apply {
            this.postAction { this.hideChat() }
            post { this.resetChat() }
        }


        // After a deny or leave call, room and status are cleared only once the server replies,
        // and only if that room is still current.
        // For roomStatus -1, 2 or 3, they are cleared right away.
        val oldRoom = chatRoom
        // The branch is chosen on roomStatus before denyPair or leaveRoom change it. For 0 or 1
        // the room is cleared only in the reply callback, and only if chatRoom is still oldRoom,
        // so a room paired in the meantime is kept. If denyPair or leaveRoom returns null, no
        // callback runs.
        when (roomStatus) {
            0 -> denyPair()?.then(object : ApiCallback<Boolean>() {
                override fun onCompleted(source: Boolean) {
                    requestReset()
                    synchronized(this@ChatManager) {
                        if (chatRoom === oldRoom) {
                            chatRoom = null
                            roomStatus = 0
                        }
                    }
                }
            })

            1 -> leaveRoom()?.then(object : ApiCallback<Boolean>() {
                override fun onCompleted(source: Boolean) {
                    requestReset()
                    synchronized(this@ChatManager) {
                        if (chatRoom === oldRoom) {
                            chatRoom = null
                            roomStatus = 0
                        }
                    }
                }
            })
            else -> {
                requestReset()
                chatRoom = null
                roomStatus = 0
            }
        }

        chatUser = null
    }

    /**
     * Two calls in sequence: requestPair must return true before requestPairedUser is asked. The
     * user reply is used only while the flow is still visible, switched on and in NONE, and only
     * for a non-empty user.
     */
    private fun pair() {
        if (currentEvent == State.NONE) {
            ChatApi.requestPair().then(object : ApiCallback<Boolean>() {
                override fun onCompleted(source: Boolean) {
                    synchronized(this@ChatManager) {
                        if (!isSettingsOn() || !canShow() || !source) {
                            return
                        }

                        ChatApi.requestPairedUser().then(object : ApiCallback<ChatUser>() {
                            override fun onCompleted(source: ChatUser) {
                                synchronized(this@ChatManager) {
                                    if (!isSettingsOn() || !canShow() || currentEvent != State.NONE) {
                                        return
                                    }
                                    if (!source.isEmpty()) {
                                        chatUser = source
                                        // The room gets the user's room_id; acceptRoom later sends
                                        // the user's room_id, while other calls use the room's.
                                        chatRoom = ChatRoom(source.room_id)

                                        setCurrentEvent(State.PAIR)

                                        val theRoom = chatRoom
                                        chatUser?.also { theUser ->
                                            // Periodically wave the ball while waiting in PAIR
                                            if (theUser.getWave_interval() > 0) {
                                                // The timer is created on the main thread. Total
                                                // time and tick interval are both the wave interval
                                                // times 1000, e.g. 5 gives 5000 ms. onFinish
                                                // restarts the same timer, so the ball resets every
                                                // interval while the room stays current and the
                                                // state stays PAIR.
                                                GlobalScope.launch(Dispatchers.Main) {
                                                    waveTimer = object : CountDownTimer(theUser.getWave_interval() * 1000,
                                                            theUser.getWave_interval() * 1000) {
                                                        override fun onTick(untilFinished: Long) {
                                                            // no-op
                                                        }

                                                        override fun onFinish() {
                                                            Logger.log(TAG, "waiveHandCountDownTimer onFinish")
                                                            // theRoom is the room captured at pairing; once a
                                                            // newer room is current, the waves stop.
                                                            if (theRoom!!.room_id == this@ChatManager.chatRoom?.room_id) {
                                                                if (currentEvent == State.PAIR) {
                                                                    ChitChatLayoutManager.resetBall()
                                                                    start()
                                                                }
                                                            }
                                                        }
                                                    }.also { it.start() }
                                                }
                                            }
                                        }
                                        Logger.log(TAG, "chatUser!!.getWave_interval():" + chatUser!!.getWave_interval())
                                    }
                                }
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * is on, && can show, && (PAIRED || NOTIFY || DISCONNECT)
     */
    fun showChatRoom() {
        Logger.log(TAG, "showChatRoom")

        // && binds tighter than ||, so this returns unless settings are on, the chat can show, and
        // the state is PAIRED, NOTIFY or DISCONNECT.
        if (!isSettingsOn() || !canShow()
                || currentEvent != State.PAIRED && currentEvent != State.NOTIFY
                && currentEvent != State.DISCONNECT) return


        getCurrentFragment()?.apply {
            Logger.log(TAG, "do showChatRoom")
            val fragment = this
            runWhenAdded {
                // Hides the bottom navigation and the ball while the panel is up; onChatRoomHidden
                // restores both.
                fragment.bottomNavigationView?.visibility = View.GONE
                onVisibilityChanged(false)


                ChatRoomView.instance?.apply {
                    if (this.parent != null) {
                        // A view still attached to another fragment is removed from that
                        // fragment's rootView before this fragment takes it.
                        if (ChatRoomView.instance?.parentFragment != fragment) {
                            ChatRoomView.instance?.parentFragment!!.rootView.removeView(this)
                        }
                    }

                    // Builds the member list for the report, e.g. members 12 and 34 give "12 34 ",
                    // followed by the room id.
                    chatRoom?.apply {
                        var statusList = ""
                        status_list.forEach {
                            statusList += "${it.user_id} "
                        }
                        ApiErrorReporter.report(statusList + " both accepted, chat room id " + this.room_id + " is shown.")
                    }
                }
                ChatRoomView.instance?.fragment = fragment
                ChatRoomView.instance?.setParentFragment(fragment)
                ChatRoomView.instance?.show()
                ChatRoomView.instance?.visibility = View.VISIBLE
                // Posted so the panel is raised and scrolled to state 1 after show() has run.
                fragment.postAction {
                    ChatRoomView.instance?.bringToFront()
                    ChatRoomView.instance?.scrollToState(1)
                    UserUtils.checkLoginTermsOkWithAction(fragment.requireContext(), fragment)
                }
            }
        }
    }

    /**
     * Called with each foreground activity; any activity other than MainActivity makes canShow()
     * false.
     */
    fun checkMainActivity(activity: Activity) {
        setInMainActivity(activity is MainActivity)
        Logger.log(TAG, "checkMainActivity isInMainActivity:$isInMainActivity")
    }

    /**
     * Returns true when the back press was consumed by the open chat room.
     */
    public fun performOnBackPressed(): Boolean {
        Logger.log(TAG, "performOnBackPressed ChatRoomView.instance?.isDismissing():${ChatRoomView.instance?.isIdle()}")
        // Consumed only in MainActivity, with a non-idle panel, a current fragment other than
        // ProfilePageNew, and a PAIRED or NOTIFY state; the close dialog is then shown instead of
        // going back.
        if (isInMainActivity && ChatRoomView.instance != null && !ChatRoomView.instance!!.isIdle()) {
            if (getCurrentFragment() !is ProfilePageNew &&
                    (currentEvent == State.PAIRED || currentEvent == State.NOTIFY)) {
                ChatRoomView.instance?.showCloseDialog()
                Logger.log(TAG, "performOnBackPressed true")
                return true
            }
        }
        Logger.log(TAG, "performOnBackPressed false")
        return false
    }

    /**
     * Enters CLOSE from any state; a later tick resets the room.
     */
    fun closeChat() {
        setCurrentEvent(State.CLOSE)
    }

    /**
     * Hiding recycles the flow unless a chat is open or a timeout is shown, so a pending pairing
     * is dropped; in every case the layout visibility is then re-evaluated.
     */
    private fun onCanShowChanged(value: Boolean) {
        if (!value && currentEvent != State.PAIRED && currentEvent != State.NOTIFY && currentEvent != State.TIMEOUT)
            setCurrentEvent(State.RECYCLE)
        onVisibilityChanged(value)
    }

    private fun sendVisibilityEvent(value: Boolean) {
        Logger.log(TAG, "sendVisibilityEvent settings_on:$settingsOn canShow:${canShow()} currentEvent:$currentEvent visible:$value")
        if (value) {
            ChitChatLayoutManager.showLayout()
        } else {
            ChitChatLayoutManager.hideLayout()
        }
    }

    fun setCanShow(value: Boolean) {
        Logger.log(TAG, "set canShow value:$value field:$canShow")
        if (canShow != value) {
            this.canShow = value
            onCanShowChanged(value)
        }
    }

    /**
     * Saves the current combined value, including isInMainActivity, for refreshVisibility, then
     * applies the new one. E.g. while shown in MainActivity, updateCanShow(false) stores true and
     * hides, and refreshVisibility later shows again.
     */
    fun updateCanShow(defaultCanShow: Boolean) {
        this.defaultCanShow = canShow()
        setCanShow(defaultCanShow)
    }

    /**
     * Account logged out / the logged in account switched
     */
    override fun onReset() {
        // Order matters: NONE clears the data, onCanShowChanged(false) then enters RECYCLE from
        // NONE and resets, and the final switchChannel stops the task that both earlier steps
        // restarted.
        Logger.log(TAG, "onReset")
        setCurrentEvent(State.NONE)
        onCanShowChanged(false)
        switchChannel(startPair = false, startWait = false, startChat = false)
    }

    override fun onStart() {
        Logger.log(TAG, "onStart")
        // Registers the poll task with period 2000. Exceptions from a tick are logged and not
        // rethrown to the scheduler.
        managers.scheduleService.registerTask(ScheduleService.ScheduledTask("poll_chitchat", 2000L) {
            try {
                onPollTick()
            } catch (e: Exception) {
                Logger.error(TAG, e.toString())
            }
        })
        registerReceiver(broadcastReceiver, "ev.ApiReady")
        // Starts pairing polls, binds the ball views and sends a reset request.
        switchChannel(startPair = true, startWait = false, startChat = false)
        ChitChatLayoutManager.bindViews(context)
        requestReset()
    }

    override fun onStop() {
        Logger.log(TAG, "onStop")
        ChitChatLayoutManager.release()
        unregisterReceiver(broadcastReceiver)
        val scheduler = managers.scheduleService
        // Removing the task stops all ticks until onStart registers it again.
        scheduler.getTask("poll_chitchat")?.apply { scheduler.removeTask(this) }
    }

    companion object {
        private val TAG = ChatManager::class.java.simpleName

        @JvmStatic
        fun getInstance(): ChatManager = ServiceRegistry.getInstance(null).chatManager
    }
}
