package com.talrato.placey.ui.post

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.user.User
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.CircleImageView

/**
 * User suggestions under a comment input (in CommentsView): a row per User
 * (headshot and uid; a tap goes to the OnUserClickListener), and a plain row for a typed keyword
 * (shown while the search runs; it takes no taps).
 */
class UserSuggestionAdapter(context: Context, items: List<Any>) :
    AppRecyclerView.ObjectListAdapter<Any, AppRecyclerView.ItemViewHolder>(context, items) {

    interface OnUserClickListener {
        fun onUserClick(selectedUser: User)
    }

    private var onUserClickListener: OnUserClickListener? = null

    fun setOnUserClickListener(listener: OnUserClickListener?) {
        onUserClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder =
        AppRecyclerView.ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_item, parent, false))

    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, pos: Int) {
        super.onBindViewHolder(holder, pos)
        val item = getItem(pos)
        val avatar = holder.itemView.findViewById<CircleImageView>(R.id.userImageView)
        val uid = holder.itemView.findViewById<TextView>(R.id.uidTextView)
        if (item is User) {
            UserUtils.loadHeadshot(holder.itemView.context, item, avatar)
            uid.text = item.uid
            holder.itemView.setOnClickListener { onUserClickListener?.onUserClick(item) }
        } else {
            avatar.setImageDrawable(null)
            uid.text = "@$item"
            holder.itemView.setOnClickListener(null)
        }
    }
}
