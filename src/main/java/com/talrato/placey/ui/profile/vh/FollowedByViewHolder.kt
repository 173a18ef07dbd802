/*
 * Shows who a profile is followed by, in a single TextView. onBindViewHolder turns the user list
 * into up to three uids plus one number, and picks a format name from the list size.
 * formatFollowedBy builds a name such as "followed_by4" and passes the arguments to
 * getFormattedString. The result goes to applySpans, along with the same arguments and a black
 * color span.
 */
package com.talrato.placey.ui.profile.vh

import android.content.Context
import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.util.applySpans
import com.talrato.placey.util.getFormattedString
import java.util.Locale

class FollowedByViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<List<User>>(adapter, parent, view) {

    private val followedByText = view as TextView

    /**
     * Locale.ENGLISH keeps the digit ASCII, so the name is always like "followed_by2" whatever the
     * device locale.
     */
    private fun formatFollowedBy(context: Context, prefix: String, index: Int, vararg args: Any): String {
        Logger.debug(TAG, "getQuantityString { index: $index, args: ${args.toList()}} }")

        return getFormattedString(context, String.format(Locale.ENGLISH, "%s%d", prefix, index), *args)
    }

    override fun onBindViewHolder(adapter: ProfileAdapter, followingUsers: List<User>) {
        val followingUsersSize = followingUsers.size
        // Sizes 0 to 3 map to themselves and anything larger maps to 4; for example, 7 users give
        // "followed_by4".
        val count = if (followingUsersSize > 3) 4 else followingUsersSize

        // format a list of user.uid
        var args: MutableList<String> = followingUsers.mapTo(ArrayList(followingUsers.size)) { it.uid }
        args = args.take(3).toMutableList()

        // add the formatted count text
        args.add((if (followingUsersSize > 3) followingUsersSize - 3 else followingUsersSize).toString())

        // show followed_by uids
        val context = adapter.context
        followedByText.text = applySpans(formatFollowedBy(context, "followed_by", count, *args.toTypedArray()),
                { listOf(ForegroundColorSpan(Color.BLACK)) }, args)
    }

    companion object {
        private val TAG = FollowedByViewHolder::class.java.simpleName
    }
}
