/*
 * Picks a row layout from each event's category view type and binds it. Title and follow-requests
 * rows share the title layout and only set their text and tap. Every other event gets an avatar, a
 * message and a time, a row tap routed by view type, and a long press that asks to delete it. All
 * taps go through the single optional listener, so they do nothing while none is set.
 */
package com.talrato.placey.ui.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrato.placey.R
import com.talrato.placey.model.Event
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.UserIconView

/**
 * The notification page's rows: a title row, the follow-requests row and one row per event. A tap
 * on a row goes to the listener callback for what the event names (its post, user, place,
 * hashtag, conversation, map or upgrade); a tap on the avatar opens the user; a long press asks
 * to delete the event.
 */
class NotificationAdapter(fragment: Fragment, items: MutableList<Event>) :
    AppRecyclerView.ObjectListAdapter<Event, AppRecyclerView.ItemViewHolder>(fragment, items) {

    /**
     * Callbacks the hosting page implements; each tap handled by this adapter reaches exactly one
     * of them.
     */
    interface Listener {
        fun onUserClick(user: User)
        fun onPlaceFeedClick(event: Event)
        fun onPostClick(event: Event)
        fun onLocationInfoClick(event: Event)
        fun onDeleteClick(event: Event)
        fun onShareOrLocationInfoClick(event: Event)
        fun onTermsClick()
        fun onMilestoneClick(event: Event)
        fun onShowLocationPostClick(event: Event, fromMap: Boolean)
        fun onUserAvatarClick(event: Event)
        fun openCollectionPostPage(showroomInfo: ShowroomInfo)
        fun onMapClick(event: Event)
        fun onHashtagClick(event: Event)
        fun onMessageClick(event: Event)
        fun onUpgradingClick(event: Event)
        fun openInsightsPage(event: Event)
        fun onPostVideoClick(event: Event, fromMarker: Boolean)
        fun onFollowRequestClick()
        fun onUpgradeClick(event: Event)
        fun openEngagementsPage(postId: String, fromMap: Boolean)
        fun onBizUrlClick(url: String, fromMap: Boolean)
        fun onEventPostClick(event: Event, fromMarker: Boolean)
    }

    /**
     * Null until setListener; the click lambdas read it only when tapped, so a listener set after
     * binding still receives the taps.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * The enum ordinal is used as the view type, and onCreateViewHolder indexes values() with it,
     * so the number always maps back to the same Event.ViewType.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).category.type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
        // Example: a REQUEST event's ordinal comes back here as REQUEST and is inflated with
        // notification_title_item, the same layout TITLE uses.
        val layout = when (Event.ViewType.values()[viewType]) {
            Event.ViewType.TITLE, Event.ViewType.REQUEST -> R.layout.notification_title_item
            else -> R.layout.notification_item
        }
        return AppRecyclerView.ItemViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, pos: Int) {
        super.onBindViewHolder(holder, pos)
        val event = getItem(pos)
        val view = holder.itemView
        when (event.category.type) {
            Event.ViewType.TITLE -> {
                view.findViewById<TextView>(R.id.titleTextView).setText(R.string.notifications)
                view.setOnClickListener(null)
            }
            Event.ViewType.REQUEST -> {
                view.findViewById<TextView>(R.id.titleTextView).setText(R.string.follow_requests)
                view.setOnClickListener { listener?.onFollowRequestClick() }
            }
            else -> {
                view.findViewById<UserIconView>(R.id.userIconView).apply {
                    setUser(event.user)
                    setOnClickListener { listener?.onUserAvatarClick(event) }
                }
                view.findViewById<TextView>(R.id.messageTextView).text =
                    listOf(event.user.uid, event.argument).filter { it.isNotEmpty() }.joinToString(" ")
                view.findViewById<TextView>(R.id.timestampTextView).text = TimeFormatter.formatTime(event.createdAt)
                view.setOnClickListener { onEventClick(event) }
                // Returning true consumes the long press, so the same gesture does not also fire
                // the row's click.
                view.setOnLongClickListener {
                    listener?.onDeleteClick(event)
                    true
                }
            }
        }
    }

    private fun onEventClick(event: Event) {
        // Without a listener the tap is dropped.
        val l = listener ?: return
        // Example: a TAG event calls onHashtagClick, while a view type with no branch here falls
        // back to onUserAvatarClick, the same call an avatar tap makes.
        when (event.category.type) {
            Event.ViewType.POST -> l.onEventPostClick(event, false)
            Event.ViewType.USER -> l.onUserClick(event.user)
            Event.ViewType.POI -> l.onPlaceFeedClick(event)
            Event.ViewType.JOURNEY -> l.onMapClick(event)
            Event.ViewType.TAG -> l.onHashtagClick(event)
            Event.ViewType.INDIVIDUAL -> l.onMessageClick(event)
            Event.ViewType.UPGRADE -> l.onUpgradeClick(event)
            else -> l.onUserAvatarClick(event)
        }
    }
}
