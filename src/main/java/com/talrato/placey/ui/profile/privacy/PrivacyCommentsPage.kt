/*
 * Lets the user pick one privacy level for comments from a string-array resource and hands the
 * choice back when the page is left. The adapter starts empty. onLoadData fetches the user's
 * counts, stores them in the cached profile, and only then fills the list, so rows are bound with
 * current friend, following and follower numbers. The selection lives in the adapter's
 * selectedPosition, which starts from the constructor's selectedIndex and changes when a row's
 * button is tapped. Back navigation, from the system or from action-bar button 0, finishes with
 * RESULT_OK and puts the selected position under "data" and its text under "text".
 */
package com.talrato.placey.ui.profile.privacy

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.util.RequestCode
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.UserCount
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ShowroomApi

class PrivacyCommentsPage : LayerFragment {

    /**
     * One selectable row: position is its index in the privacy_levels array, and it is the value
     * returned as "data".
     */
    data class PrivacyLevel(val position: Int, val text: String)

    class SelectionViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {

        val titleView: TextView = itemView.findViewById(R.id.titleTextView)
        val countView: TextView = itemView.findViewById(R.id.countTextView)
        val button: ImageButton = itemView.findViewById(R.id.button)
    }

    class PrivacyLevelAdapter(
        fragment: Fragment, objects: MutableList<PrivacyLevel>,
        selectedPosition: Int
    ) : AppRecyclerView.ObjectListAdapter<PrivacyLevel, SelectionViewHolder>(fragment, objects) {

        var selectedPosition: Int = selectedPosition

        /**
         * Null while the list is still empty, before onLoadData's response arrives; onBackPressed
         * then falls back to the default behaviour and returns no result.
         */
        val selectedItem: PrivacyLevel?
            get() = if (items.isNotEmpty()) items[selectedPosition] else null

        /**
         * One listener is shared by all row buttons. The row index comes from the tag written in
         * onBindViewHolder, so it stays correct after views are recycled.
         */
        private val clickListener = View.OnClickListener { v ->
            val position = v.tag as Int
            if (this.selectedPosition != position) {
                val old = this.selectedPosition
                this.selectedPosition = position
                // Only the old and new rows are rebound, which moves the selected state from one
                // button to the other. Tapping the row that is already selected does nothing.
                notifyItemChanged(old)
                notifyItemChanged(position)
            }
        }

        override fun onBindViewHolder(holder: SelectionViewHolder, i: Int) {
            val item = getItem(i)
            // The row index picks the count: 1 is friends, 2 is following and 3 is followers. Row
            // 0 gets 0, and its count view is hidden below.
            val count = when (i) {
                1 -> UserConfig.getUserProfile().count.friendCount
                2 -> UserConfig.getUserProfile().count.followingCount
                3 -> UserConfig.getUserProfile().count.followerCount
                else -> 0
            }
            holder.titleView.text = item.text
            // For example, a following count of 12 on row 2 shows as "12" followed by the users
            // string.
            holder.countView.text = String.format("%d %s", count, getString(R.string.users))
            holder.countView.visibility = if (i == 0) View.GONE else View.VISIBLE
            holder.button.isSelected = i == selectedPosition
            holder.button.tag = i
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SelectionViewHolder {
            val holder = SelectionViewHolder(inflateView(viewGroup, R.layout.privacy_comment_selection_view))
            holder.button.setOnClickListener(clickListener)
            return holder
        }
    }

    constructor(selectedIndex: Int = 0) : super(R.layout.privacy_comments_page) {
        this.selectedIndex = selectedIndex
    }

    companion object {
        val requestCode: Int

        init {
            requestCode = RequestCode.generate()
        }
    }

    private val selectedIndex: Int
    lateinit var adapter: PrivacyLevelAdapter

    /**
     * The list is rebuilt from resources on every read, so each call returns a new list whose
     * positions match the array indexes.
     */
    private val items: List<PrivacyLevel>
        get() {
            return ArrayList<PrivacyLevel>().apply {
                val list = this@PrivacyCommentsPage.resources.getStringArray(R.array.privacy_levels)
                list.forEachIndexed { index, item -> add(PrivacyLevel(index, item)) }
            }
        }

    private fun setupActionBar() {
        requireView().findViewById<HapticActionBar>(R.id.actionBar)!!.run {
            setTitle(R.string.comments)
            setButtonClickListener(0) { onBackPressed() }
        }
    }

    override fun onBackPressed(): Boolean {
        val selected = adapter.selectedItem
        return if (selected != null) {
            // Returning true marks the back press as handled once the result has been delivered.
            finishFragment(Activity.RESULT_OK, bundleOf("data" to selected.position, "text" to selected.text))
            true
        } else {
            super.onBackPressed()
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setScreenName("Profile_Comments")
        setupActionBar()

        adapter = PrivacyLevelAdapter(this, ArrayList(), selectedIndex)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
            layoutManager = AppLinearLayoutManager(this@PrivacyCommentsPage.context!!)
            adapter = this@PrivacyCommentsPage.adapter
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    override fun onLoadData() {
        super.onLoadData()
        // The counts are written to the shared profile before the rows are replaced, because
        // onBindViewHolder reads them from there.
        ShowroomApi.getUserCount(UserConfig.getUserId()).then(object : ApiCallback<UserCount>() {
            override fun onCompleted(result: UserCount) {
                UserConfig.getUserProfile().count = result
                runWhenAdded {
                    adapter.replaceItems(items)
                }
            }
        })
    }
}
