/*
 * Singleton that manages the floating chat ball, its tip bubble, the drop target (recycler) with
 * its own tip, and a mask, all found inside the current activity's layout, and routes their touch,
 * animation and tip-click events to ChatManager. bindViews must run first: it looks up the views,
 * wires the ball and tip listeners and queues a centre-point update; before that, or after
 * release, the views are null and the public calls do nothing. Most public methods post a Runnable
 * to the chat layout, so view changes run later from that view's message queue in posting order.
 * The dragging flag and outsideCallback are shared between touch handling and runOrDefer, and
 * registered ChatLayoutListeners hear about touch start and interaction end.
 */
package com.talrato.placey.service.chat

import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.ui.chat.BallRecyclerView
import com.talrato.placey.ui.chat.ChitChatBall
import com.talrato.placey.ui.chat.ChitChatBallTips
import com.talrato.placey.ui.chat.ChitChatRecyclerTips
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.movableLayout.MovableLayout

/**
 * Centralizes all views needed for ChitChat.
 */
object ChitChatLayoutManager {

    /**
     * Receives the ball's MovableLayout touch events. A tap produces onTouchDown and then
     * onViewClicked, while a drag produces onTouchDown, onDragStart, onDragMove and
     * onReleaseAllowsSnap.
     */
    private val ballCallback = object: MovableLayout.Callback {
        override fun onViewClicked(v: View) {
            // onTouchDown set dragging to true even for a tap, so it is cleared here before any
            // deferred callback runs.
            dragging = false
            when (ball?.state) {
                ChitChatBall.State.PAIR -> {
                    // In PAIR state a tap on the ball always starts pairing. The analytics event
                    // differs only by whether the pair animation was still running, and that
                    // animation is cancelled first.
                    if (ball!!.isPairAnimatorRunning()) {
                        ball!!.cancelPairAnimation()
                        Analytics.logEvent("ChitChatIcon_IconShakingClick")
                    } else {
                        Analytics.logEvent("ChitChatIcon_IconClick")
                    }
                    Analytics.logEvent("ChitChatIcon_Pairing")
                    startPairing()
                }
                ChitChatBall.State.PAIRING -> {
                    ball!!.playPairPulse()
                }
                ChitChatBall.State.NOTIFY, ChitChatBall.State.PAIRED, ChitChatBall.State.DISCONNECT -> {
                    Analytics.logEvent("ChitChatIcon_Reopen")
                    ball!!.hideNotifyPoint()
                    ballTips?.dismiss(false)
                    ChatManager.getInstance().showChatRoom()
                }
                else -> {}
            }

            // Runs at most once the action that runOrDefer held back during this touch, then
            // replaces it with a no-op so onPositionSettled cannot run it again.
            outsideCallback.invoke()
            outsideCallback = {}

            callbacks.forEach { it.onInteractionEnd(v) }
        }

        override fun onPositionSettled(x: Float, y: Float) {
            when (ball?.state) {
                ChitChatBall.State.PAIR -> {
                    showTipsWithState(ChitChatBallTips.State.DROPPED)
                }
                ChitChatBall.State.PAIRED -> {
                    // no tips
                }
                else -> {
                    // The bubble is moved to the ball's settled coordinates before it is shown, so
                    // it follows wherever the ball snapped.
                    positionTips()
                    ballTips?.show(true)
                }
            }

            outsideCallback.invoke()
            outsideCallback = {}
        }

        override fun onDragStart(v: View, event: MotionEvent) {
            Analytics.logEvent("ChitChatIcon_Move")
            // The drop target, its tip and the mask appear only once a real drag begins, not on
            // touch down.
            recycler?.reveal(true)
            recyclerTips?.show(true)
            mask?.visibility = View.VISIBLE
        }

        override fun onTouchDown(v: View, event: MotionEvent) {
            // Dragging counts from touch down, so runOrDefer defers actions for the whole of a tap
            // as well as a drag.
            dragging = true

            callbacks.forEach { it.onDragStart(v) }
        }

        override fun onDragMove(v: View, event: MotionEvent) {
            recycler?.let {
                // The drop target highlights while the raw pointer is within its screen bounds and
                // un-highlights once it leaves.
                if (isEventInside(it, event)) {
                    it.present()
                } else {
                    it.dismiss()
                }
            }

            ballTips?.dismiss(false)
        }

        // The return value tells MovableLayout whether to snap the ball to an edge. Listeners get
        // onInteractionEnd on every path.
        override fun onReleaseAllowsSnap(v: View, event: MotionEvent): Boolean {
            dragging = false
            mask?.visibility = View.INVISIBLE

            recycler?.let {
                // Released over the drop target: the recycle sequence is queued and false stops
                // the ball from snapping away from it.
                return if (isEventInside(it, event)) {
                    Analytics.logEvent("ChitChatIcon_Remove")
                    showViews()
                    callbacks.forEach { it.onInteractionEnd(v) }
                    false
                } else {
                    it.show(false, false)
                    recyclerTips?.dismiss(true)
                    callbacks.forEach { it.onInteractionEnd(v) }
                    // let the ball to snap to edge
                    true
                }
            }

            // With no drop target bound, the ball always snaps.
            callbacks.forEach { it.onInteractionEnd(v) }
            return true
        }
    }

    private val ballListener = object: ChitChatBall.Listener {
        override fun onRecycleEnd() {
            // When the ball's recycle animation finishes, the layout is hidden and ChatManager is
            // told the chat was recycled.
            hideLayout()
            ChatManager.getInstance().onReceiveEvent(ChitChatBall.State.RECYCLE)
        }

        override fun onPairAnimationEnd() {
            showTipsWithState(ChitChatBallTips.State.PAIR)
        }

        override fun onShakeEnd() {
            showTipsWithState(ChitChatBallTips.State.PAIRING)
        }
    }

    /**
     * Click and long click on the bubble take the same actions for each tip state.
     */
    private val tipsListener = object: ChitChatBallTips.TipsClickListener {
        override fun onTipsClick(state: ChitChatBallTips.State) {
            when (state) {
                ChitChatBallTips.State.PAIR, ChitChatBallTips.State.PAIRING -> {
                    Analytics.logEvent("ChitChatIcon_BubbleClick")
                    Analytics.logEvent("ChitChatIcon_Pairing")
                    startPairing()
                }
                // Acknowledging an expired session ends the pair animation, hides the bubble and
                // reports RECYCLE, just as dropping the ball on the target does.
                ChitChatBallTips.State.TIMEOUT -> {
                    Analytics.logEvent("ChitChatIcon_SessionExpired_OK")
                    ball?.playPairEnd()
                    ballTips?.dismiss(true)

                    ChatManager.getInstance().onReceiveEvent(ChitChatBall.State.RECYCLE)
                }
                else -> {}
            }
        }

        override fun onTipsLongClick(state: ChitChatBallTips.State) {
            when (state) {
                ChitChatBallTips.State.PAIR, ChitChatBallTips.State.PAIRING -> {
                    Analytics.logEvent("ChitChatIcon_BubbleClick")
                    Analytics.logEvent("ChitChatIcon_Pairing")
                    startPairing()
                }
                ChitChatBallTips.State.TIMEOUT -> {
                    Analytics.logEvent("ChitChatIcon_SessionExpired_OK")
                    ball?.playPairEnd()
                    ballTips?.dismiss(true)

                    ChatManager.getInstance().onReceiveEvent(ChitChatBall.State.RECYCLE)
                }
                else -> {}
            }
        }
    }

    /**
     * View references are null until bindViews and again after release; almost every use goes
     * through a safe call.
     */
    private var chatLayout: View? = null
    private var ball: ChitChatBall? = null
    private var recycler: BallRecyclerView? = null
    private var mask: View? = null
    private var ballTips: ChitChatBallTips? = null
    private var recyclerTips: ChitChatRecyclerTips? = null

    /**
     * Listeners kept without duplicates by addCallback.
     */
    private val callbacks = ArrayList<ChatLayoutListener>()
    /**
     * Queued by bindViews instead of run inline. It sets the ball's bottom spacing to the bubble
     * height and gives the ball the drop target's centre as its recycle point, and it needs every
     * view still bound because of the non-null assertions.
     */
    private val UpdateBallCenter = Runnable {
        ball!!.bottomSpacing = ballTips!!.height.toFloat()
        val centerPoint = recycler!!.getCenterPoint()
        ball!!.setRecycleCenterPoint(centerPoint[0].toFloat(), centerPoint[1].toFloat())
    }

    /**
     * Holds at most one deferred action; a second runOrDefer during the same touch replaces the
     * first.
     */
    private var outsideCallback = {}
    private var dragging = false

    fun hideTips() {
        chatLayout?.post(HideTips)
    }

    fun isShowing(): Boolean {
        return chatLayout?.visibility == View.VISIBLE
    }

    /**
     * ResetViews is queued before HideLayout, so the views are reset before the layout disappears.
     */
    fun resetViews() {
        chatLayout?.post(ResetViews)

        hideLayout()
    }

    fun refreshBall() {
        chatLayout?.post(RefreshBall)
    }

    fun disconnect() {
        chatLayout?.post(DisconnectBall)
    }

    /**
     * Ends an ongoing drag from outside the touch flow, with the same cleanup as a release away
     * from the target. Listeners receive a null view because no touch view is available here.
     */
    fun cancelDrag() {
        if (isShowing()) {
            if (dragging) {
                dragging = false
                ball?.finishDrag()
                mask?.visibility = View.INVISIBLE
                recycler?.show(false, false)
                recyclerTips?.dismiss(true)
                callbacks.forEach { it.onInteractionEnd(null) }
            }
        }
    }

    fun bindViews(context: Context) {
        // Throws if there is no current activity or it has no chitChatLayout, since the lookups
        // that follow assert non-null.
        chatLayout = ApplicationLoader.currentActivity()?.findViewById(R.id.chitChatLayout)

        ball = chatLayout!!.findViewById(R.id.chitChatBall)
        recycler = chatLayout!!.findViewById(R.id.chitChatRecycler)
        mask = chatLayout!!.findViewById(R.id.mask)
        ballTips = chatLayout!!.findViewById(R.id.ballTipsLayout)
        recyclerTips = chatLayout!!.findViewById(R.id.recyclerTipsLayout)

        ball!!.apply {
            listener = ballListener
            callback = ballCallback
        }

        ballTips!!.setOnTipsClickListener(tipsListener)

        // The centre update is queued ahead of HideLayout, so it runs first.
        chatLayout!!.post(UpdateBallCenter)
        hideLayout()
    }

    fun hideLayout() {
        chatLayout?.post(HideLayout)
    }

    fun showLayout() {
        chatLayout?.post(ShowLayout)
    }

    fun startPairing() {
        chatLayout?.post(StartPairing)
    }

    fun showChat() {
        Analytics.logEvent("ChitChatIcon_Show")
        chatLayout?.post(ShowChat)
    }

    fun showSessionExpired() {
        Analytics.logEvent("ChitChatIcon_SessionExpired_Show")
        chatLayout?.post(ShowSessionExpired)
    }

    fun showPaired() {
        chatLayout?.post(ShowPaired)
    }

    private fun showTipsWithState(state: ChitChatBallTips.State) {
        positionTips()
        ballTips?.updateState(true, state)
    }

    private fun positionTips() {
        // Right-aligns the bubble with the ball and puts its top 20dp above the ball's bottom
        // (+4dp −24dp). For a ball at x=300, width 60 and a bubble 200 wide, the bubble's x is
        // 160.
        val bottomSpacing = DisplayUtils.dpToPx(-24)
        ball?.let {b ->
            ballTips?.let {t ->
                t.x = b.x + b.width - t.width
                t.y = (b.y + b.height) + (DisplayUtils.dpToPx(4)) + bottomSpacing
            }
        }
    }

    private fun showViews() {
        chatLayout?.post(ShowViews)
    }

    fun setPaired() {
        chatLayout?.post(SetBallPaired)
    }

    fun setTipsText(content: String, subtitle: String?) {
        chatLayout?.post(SetTipsText(content, subtitle))
    }

    fun addCallback(callback: ChatLayoutListener) {
        // Adding a listener already present is ignored.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    fun removeCallback(callback: ChatLayoutListener) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback)
        }
    }

    fun setDragging(drag: Boolean) {
        dragging = drag
    }

    fun resetBall() {
        ball?.resetLocation()
    }

    // While the ball is being dragged, the callback runs after the drag ends.
    fun runOrDefer(runnable: () -> Unit) {
        // While a touch is in progress the action waits for onViewClicked or onPositionSettled;
        // otherwise it runs at once on the calling thread.
        if (dragging) {
            outsideCallback = runnable
        } else {
            runnable.invoke()
        }
    }

    fun release() {
        // The hide is queued on the captured layout before the fields are cleared, so it still
        // applies. Queued Runnables that use safe calls then find null fields and skip their work.
        chatLayout?.let { layout -> layout.post { layout.visibility = View.GONE } }
        chatLayout = null
        ball = null
        recycler = null
        mask = null
        ballTips = null
        recyclerTips = null
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, edges included. A view
     * at (100,800) sized 200×150 accepts rawX from 100 to 300 and rawY from 800 to 950.
     */
    private fun isEventInside(v: View, event: MotionEvent): Boolean {
        val location: IntArray = intArrayOf(0, 0)
        v.getLocationOnScreen(location)
        val overlayBounds = intArrayOf(location[0] + v.width, location[1] + v.height)

        if (event.rawX >= location[0] && event.rawX <= overlayBounds[0]
                && event.rawY >= location[1] && event.rawY <= overlayBounds[1]) {
            return true
        }

        return false
    }

    /**
     * Queued when the ball is dropped on the target: the target shows, the ball plays its recycle,
     * and its position is marked to reset.
     */
    private val ShowViews = Runnable {
        recycler?.show(true, true)
        recyclerTips?.dismiss(true)
        ball?.apply {
            showRecycle(true)
            setResetCoordinate(true)
        }
        ballTips?.apply {
            dismiss(false)
            mIsShowPairedTips = true
        }
    }

    /**
     * Same as ShowViews but it hides the target, the recycle state and the target tip instead of
     * showing them.
     */
    private val ResetViews = Runnable {
        recycler?.show(false, false)
        recyclerTips?.dismiss(false)
        ball?.apply {
            showRecycle(false)
            setResetCoordinate(true)
        }
        ballTips?.apply {
            dismiss(false)
            mIsShowPairedTips = true
        }
    }

    private val RefreshBall = Runnable {
        ball?.showNotify()
    }

    private val DisconnectBall = Runnable {
        ball?.showDisconnect()
        showTipsWithState(ChitChatBallTips.State.DISCONNECT)
    }

    private val HideLayout = Runnable {
        chatLayout?.visibility = View.GONE
    }

    private val ShowLayout = Runnable {
        chatLayout?.visibility = View.VISIBLE
    }

    /**
     * Reports PAIRING to ChatManager after the ball switches to its pairing look.
     */
    private val StartPairing = Runnable {
        ballTips?.dismiss(false)
        ball?.showPairing()
        ChatManager.getInstance().onReceiveEvent(ChitChatBall.State.PAIRING)
    }

    /**
     * showLayout queues another Runnable, so the layout becomes visible only after this one has
     * finished.
     */
    private val ShowChat = Runnable {
        showLayout()
        ballTips?.dismiss(false)
        ball?.showPair(true)
    }

    private val ShowPaired = Runnable {
        showTipsWithState(ChitChatBallTips.State.PAIRED)
    }

    /**
     * Marks the ball's position to reset after the timeout tip is placed against its current spot.
     */
    private val ShowSessionExpired = Runnable {
        ball?.showTimeout()
        showTipsWithState(ChitChatBallTips.State.TIMEOUT)
        ball?.setResetCoordinate(true)
    }

    private val HideTips = Runnable {
        ballTips?.dismiss(false)
    }

    /**
     * A class rather than a shared Runnable because each call carries its own text, so every
     * setTipsText posts a new instance.
     */
    private class SetTipsText(val content: String, val subtitle: String?): Runnable {
        override fun run() {
            ballTips?.setTipsText(content, subtitle)
        }
    }

    private val SetBallPaired = Runnable {
        ball?.setPaired()
    }

    /**
     * Only onInteractionEnd must be implemented; it gets null when the drag is ended by
     * cancelDrag.
     */
    interface ChatLayoutListener {
        fun onDragStart(v: View?) = Unit
        fun onInteractionEnd(v: View?)
    }
}
