/*
 * Shows a horizontal strip of suggested users inside the profile list, where each row has an icon,
 * a uid, a name or sponsored label, a verified badge, a follow status button and a remove button.
 * Binding builds a fresh ItemAdapter over the given users and swaps it in. The clicks resolve
 * their user from view tags set during row binding. Remove logs an event, asks the API to drop the
 * suggestion and removes the row locally. Follow first passes a login-terms check, then follows
 * through UserUtils and, on success, refreshes that row's button, scrolls one item forward and
 * logs an event. The holder's fragment must have a parent fragment, and setActionDelegate must run
 * before any icon is tapped.
 */
package com.talrato.placey.ui.profile.vh

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.UserCampaign
import com.talrato.placey.ui.profile.ProfilePage
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.UserIconView
import com.talrato.placey.widget.color.ColorIcon
import com.talrato.sdk.api.UserApi

class SuggestedUsersViewHolder(parentAdapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<List<User>>(parentAdapter, parent, view) {
    companion object {
        val tag: String = SuggestedUsersViewHolder::class.java.simpleName
    }

    /**
     * Reading this before setActionDelegate throws, which happens the first time a user icon is
     * clicked.
     */
    private lateinit var actionDelegate: ProfileAdapter.ActionDelegate
    /**
     * Stored here and handed to every row on bind; the default is 0.
     */
    private var color: Int = 0

    init {
        val recyclerView = itemView.findViewById<AppRecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        // This 4 dp gap is added again to the scroll offset after a follow, so one scroll moves
        // exactly one row plus its gap.
        recyclerView.addItemDecoration(AppRecyclerView.SpacingItemDecoration(DisplayUtils.dpToPx(4f)))
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Starts empty; the real list arrives when onBindViewHolder swaps in a new adapter.
        recyclerView.adapter = ItemAdapter(getLayerFragment(), ArrayList())
    }

    /**
     * The non-null assertion throws if the holder's fragment is not nested in a parent fragment.
     */
    private fun getLayerFragment(): LayerFragment = getFragment().parentFragment!!

    /** Shows the users of the suggested stories. */
    fun bind(adapter: ProfileAdapter, stories: List<UserStory>) = onBindViewHolder(adapter, stories.mapNotNull { it.user })

    override fun onBindViewHolder(adapter: ProfileAdapter, users: List<User>) {
        val recyclerView = itemView.findViewById<AppRecyclerView>(R.id.recyclerView)
        // Passing false keeps the current item views, and RecyclerView rebinds them through the
        // new adapter instead of recycling them first.
        recyclerView.swapAdapter(ItemAdapter(getLayerFragment(), users), false)
    }

    fun setColor(color: Int) {
        Logger.log(tag, "setColor: $color")
        this.color = color
        val recyclerView = itemView.findViewById<AppRecyclerView>(R.id.recyclerView)
        // A full data-set change rebinds every visible row, which is how the new color reaches
        // each holder.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun setActionDelegate(actionDelegate: ProfileAdapter.ActionDelegate) {
        this.actionDelegate = actionDelegate
    }

    class UserViewHolder(itemView: View) : AppRecyclerView.ItemViewHolder(itemView) {
        val userIconView: UserIconView = itemView.findViewById(R.id.userIconView)
        val uidTextView: TextView = itemView.findViewById(R.id.uidTextView)
        val bizColorIcon: ColorIcon = itemView.findViewById(R.id.bizColorIcon)
        val removeButton: ImageView = itemView.findViewById(R.id.removeButton)
        val nickNameTextView: TextView = itemView.findViewById(R.id.nickNameTextView)
        val statusTextView: TextView = itemView.findViewById(R.id.statusTextView)

        fun setColor(c: Int) {

        }

        /**
         * There are three visual states: a pending request shows "requested", a followed user
         * shows "following" on a white bordered background, and anyone else shows "follow" in
         * white on the primary background.
         */
        fun updateFollowButton(user: User) {
            if (user.isFollowRequested) {
                statusTextView.text = context.resources.getString(R.string.requested)
                statusTextView.setTextColor(Color.BLACK)
                statusTextView.background = context.getDrawable(R.drawable.round_corner_white_bg_6_gray_border)
            } else {
                statusTextView.text = context.resources.getString(if (user.isFollowing) R.string.following else R.string.follow)
                statusTextView.setTextColor(if (user.isFollowing) Color.BLACK else Color.WHITE)
                statusTextView.background = context.getDrawable(if (user.isFollowing) R.drawable.round_corner_white_bg_6_gray_border else R.drawable.round_corner_primary_bg_6)
            }

        }
    }

    inner class ItemAdapter(fragment: Fragment, objects: List<User>) : AppRecyclerView.ObjectListAdapter<User, UserViewHolder>(fragment, objects) {
        private val removeClickListener = View.OnClickListener { view ->
            val user = view.tag as User
            // In-campaign users log their own event. Other users pick the event from whether the
            // profile owner is a business, and the cast requires the layer fragment to be a
            // ProfilePage.
            if (user is UserCampaign && user.campaign.inCampaign())
                Analytics.logEvent("OthersProfile_RecommendB_Delete")
            else {
                val profilePage = getLayerFragment() as ProfilePage
                Analytics.logEvent(if (profilePage.user.isBiz) "OBP_RecommendFrds_Delete" else "OthersProfile_RecommendFrds_Delete")
            }
            UserApi.removeSuggestion(user.id)

            // The row disappears at once, right after the request call, not from any result
            // callback.
            removeItem(user)
        }
        private val toggleFollowClickListener = View.OnClickListener { view ->
            // retries the click once the login terms are accepted
            if (!UserUtils.checkLoginTermsOkWithAction(context, getLayerFragment()) { view.performClick() }) {
                // When the check fails, nothing else happens now; the click is replayed later by
                // the lambda passed above.
                Logger.log(tag, "checkLoginTerms false")
                return@OnClickListener
            }

            val user = view.tag as User
            UserUtils.followUserFromFragment(getLayerFragment(), user, object : Consumer<Boolean> {
                override fun accept(followed: Boolean) {
                    // A failed or cancelled follow leaves the row and the analytics untouched.
                    if (!followed) return

                    val position = indexOfItem(user)
                    val recyclerView = itemView.findViewById<AppRecyclerView>(R.id.recyclerView)
                    // The row is looked up by the user's current position; if it is off screen, no
                    // holder is found and only the analytics below run.
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                    if (viewHolder is UserViewHolder) {
                        viewHolder.updateFollowButton(user)

                        // One row width plus the 4 dp spacing: for example, a 120 px row at
                        // density 2 gives 120 + 8 = 128 px of scroll.
                        val offset = viewHolder.itemView.width + DisplayUtils.dpToPx(4f)
                        itemView.findViewById<AppRecyclerView>(R.id.recyclerView).smoothScrollBy(offset, 0)

                    }

                    if (user is UserCampaign && user.campaign.inCampaign())
                        Analytics.logEvent("OthersProfile_RecommendB_Add")
                    else {
                        val profilePage = getLayerFragment() as ProfilePage
                        Analytics.logEvent(if (profilePage.user.isBiz) "OBP_RecommendFrds_Add" else "OthersProfile_RecommendFrds_Add")
                    }
                }
            })
        }


        override fun getItemId(i: Int): Long {
            // The id comes from the hash of the user's id, so the same user maps to the same value
            // each time.
            return getItem(i).id.hashCode().toLong()
        }

        override fun onBindViewHolder(holder: UserViewHolder, i: Int) {
            val user = getItem(i)

            holder.setColor(color)
            holder.userIconView.setUser(user)
            // This uses actionDelegate, which must already be set by the time of the click.
            holder.userIconView.setOnClickListener { _ -> actionDelegate.onUserClick(user) }
            holder.uidTextView.setText(user.uid)
            // These tags are how the shared click listeners learn which user a recycled row
            // currently shows.
            holder.statusTextView.tag = user
            holder.removeButton.tag = user
            // In-campaign users show the sponsored label in place of their name.
            holder.nickNameTextView.text = if ((user is UserCampaign) && user.campaign.inCampaign()) getString(R.string.sponsored) else user.name

            val bizColorIcon = holder.bizColorIcon
            if (user.isShowBizIcon) {
                bizColorIcon.visibility = View.VISIBLE
                bizColorIcon.setBackgroundResource(R.drawable.icon_profile_verified_f_p1)
                bizColorIcon.setAutoReverse(false)
            } else
                bizColorIcon.visibility = View.GONE

            holder.updateFollowButton(user)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            // Listeners are attached once per created holder; because they read the user from
            // tags, a recycled holder needs no new listeners.
            val holder = UserViewHolder(inflateView(parent, R.layout.suggested_user_view))
            holder.statusTextView.setOnClickListener(toggleFollowClickListener)
            holder.removeButton.setOnClickListener(removeClickListener)
            return holder
        }

    }
}
