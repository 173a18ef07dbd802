package com.talrato.placey.ui.post.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrato.placey.R
import com.talrato.placey.model.user.User
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.CircleImageView

/**
 * Rows of a UserListView: each user's headshot and uid; a tap or long
 * press goes to the ItemListener. Rows with the ids "-1" and "-2" are the list's placeholders (users
 * not listed, the head of the list): they show no user and take no taps.
 */
class UserListAdapter(fragment: Fragment, items: List<User>) :
    AppRecyclerView.ObjectListAdapter<User, AppRecyclerView.ItemViewHolder>(fragment, items) {

    interface ItemListener {
        fun onItemClick(user: User)
        fun onItemLongClick(user: User)
    }

    private var itemListener: ItemListener? = null

    fun setItemListener(listener: ItemListener?) {
        itemListener = listener
    }

    /** Shows list in place of the rows held so far. */
    fun setItems(list: MutableList<User>) {
        clearItems()
        appendItems(list)
    }

    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder =
        AppRecyclerView.ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_item, parent, false))

    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, pos: Int) {
        super.onBindViewHolder(holder, pos)
        val user = getItem(pos)
        val avatar = holder.itemView.findViewById<CircleImageView>(R.id.userImageView)
        val uid = holder.itemView.findViewById<TextView>(R.id.uidTextView)
        if (user.id == "-1" || user.id == "-2") {
            avatar.setImageDrawable(null)
            uid.text = ""
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener(null)
            return
        }
        UserUtils.loadHeadshot(holder.itemView.context, user, avatar)
        uid.text = user.uid
        holder.itemView.setOnClickListener { itemListener?.onItemClick(user) }
        holder.itemView.setOnLongClickListener { itemListener?.onItemLongClick(user); true }
    }
}
