/*
 * Lists blocked users and drops one from the list when an unblock broadcast names it. The call
 * order matters. First show fills users, then onCreate wraps them in the adapter. After that,
 * onFragmentCreated attaches the recycler and registers the receiver, which edits the adapter's
 * items and notifies the single removed row.
 */
package com.talrato.placey.ui.profile.privacy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.common.UserAdapter
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.haptic.HapticActionBar
import org.parceler.Parcels

/**
 * The users the account has blocked, one row each (UserAdapter: a row opens the profile, where the
 * user can be unblocked); a user unblocked elsewhere ("ev.UserUnblock") leaves the list.
 * Opened by [show] with the users to list.
 */
class BlockListPage : LayerFragment(R.layout.profile_block_list_page) {
    /**
     * Filled by show before the fragment is created, and handed to the adapter in onCreate.
     */
    private val users = ArrayList<User>()
    private lateinit var adapter: UserAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, before any view exists, so onFragmentCreated and the receiver always
        // find it set.
        adapter = UserAdapter(this, users)
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val actionBar = view.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.blocked_accounts)
        actionBar.setButtonClickListener(0) { onBackPressed() }
        view.findViewById<RecyclerView>(R.id.blockListView).apply {
            layoutManager = AppLinearLayoutManager(requireContext())
            adapter = this@BlockListPage.adapter
        }
        registerAlwaysReceiver(unblockReceiver, "ev.UserUnblock")
    }

    private val unblockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast whose extra unwraps to null is ignored.
            val user = Parcels.unwrap<User>(intent.getParcelableExtra("data")) ?: return
            // Matching is by id, not by instance, so a different User object for the same account
            // still matches. If the user is not listed, the index is -1 and nothing changes.
            val index = adapter.items.indexOfFirst { it.id == user.id }
            if (index >= 0) {
                // The removal comes before the notice, so the recycler sees the list already one
                // row shorter.
                adapter.items.removeAt(index)
                adapter.notifyItemRemoved(index)
            }
        }
    }

    companion object {
        @JvmStatic
        fun show(host: LayerFragment, blockedUsers: List<User>) {
            val page = BlockListPage()
            page.users.addAll(blockedUsers)
            host.startFragment(page)
        }
    }
}
