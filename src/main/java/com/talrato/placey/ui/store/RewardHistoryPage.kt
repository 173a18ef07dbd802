/*
 * Shows the user's reward history as a paged list: queryNew reloads from the start and replaces
 * the rows, and queryOld appends the next page when the list asks for more. Both read from the
 * same pagination object, so queryNew's reset is what makes a refresh start over. A full reload
 * runs when the page becomes visible, on pull-to-refresh, and when the "ev.UserRewardsChanged"
 * broadcast arrives. RewardAdapter uses a clickable gift layout for type "g" items and a points
 * layout for all other types, and an empty-state WarningView is re-checked after each successful
 * load.
 */
package com.talrato.placey.ui.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.reward.RewardItem
import com.talrato.placey.service.avatar.Accessory
import com.talrato.placey.ui.avatar.AvatarWardrobePage
import com.talrato.placey.util.formatThousands
import com.talrato.placey.util.formatWithTypeface
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.WarningView
import com.talrato.placey.widget.haptic.BaseHapticPage
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Points
import com.google.common.base.Supplier
import kotlinx.android.synthetic.main.app_recyclerview_page.*
import java.text.SimpleDateFormat
import java.util.Date

class RewardHistoryPage : BaseHapticPage(R.layout.app_recyclerview_page) {

    /**
     * queryNew and queryOld share this object; only queryNew resets it, so queryOld carries on
     * from whatever position earlier requests left.
     */
    private val pagination: Pagination<Int> = Pagination.create(30, "offset")
    /**
     * Created in onCreate, so it exists before onFragmentCreated attaches it to the list and
     * before the warning view's show condition reads it.
     */
    private lateinit var mItemAdapter: RewardAdapter

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // The load is flagged complete right away, before the request returns; queryNew's onError
        // sets it back to false.
        queryNew()
        setLoadCompleted(true)
    }

    fun queryNew() {
        // The spinner is shown before the request and cleared in both callbacks, so a failed
        // request does not leave it spinning.
        swipeRefreshLayout.setRefreshing(true)
        pagination.reset()
        Points.getRewardHistory(pagination).then(object : ApiCallback<List<RewardItem>>() {
            override fun onCompleted(source: List<RewardItem>) {
                // Every UI change from a callback goes through runOnMainThread.
                runOnMainThread {
                    swipeRefreshLayout.setRefreshing(false)
                    // Clearing before appending makes a refresh replace the rows instead of adding
                    // the same items a second time.
                    mItemAdapter.clearItems()
                    mItemAdapter.appendItems(source)
                    // Re-checks the empty condition after the list changes, so the empty state
                    // shows or hides to match the new contents.
                    warningView.refresh()
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                runOnMainThread { swipeRefreshLayout.setRefreshing(false) }
                setLoadCompleted(false)
            }
        })
    }

    /**
     * Loads the next page for load-more; it does not reset pagination and does not clear existing
     * rows.
     */
    fun queryOld() {
        Points.getRewardHistory(pagination).then(object : ApiCallback<List<RewardItem>>() {
            override fun onCompleted(source: List<RewardItem>) {
                runOnMainThread {
                    swipeRefreshLayout.setLoading(false)
                    mItemAdapter.appendItems(source)
                    warningView.refresh()
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                // On failure, the rows already loaded stay in place and only the load indicator
                // stops.
                runOnMainThread { swipeRefreshLayout.setLoading(false) }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mItemAdapter = RewardAdapter(this, ArrayList())
    }

    /**
     * Any intent with another action is ignored, and a matching one reloads the whole list from
     * the first page.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("ev.UserRewardsChanged" == intent.action) {
                queryNew();
            }
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        // This must be assigned before any query callback calls warningView.refresh(), because the
        // property is lateinit.
        warningView = WarningView(context)
                .setContent(R.drawable.no_points_history_pic, R.string.no_points_history, R.string.no_points_history_desc)
                .setContainer(rootView)
                .setShowCondition(Supplier { mItemAdapter.isItemListEmpty })
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = mItemAdapter

        swipeRefreshLayout.setOnRefreshListener { queryNew() }
        swipeRefreshLayout.setOnLoadListener { queryOld() }

        registerAlwaysReceiver(broadcastReceiver, "ev.UserRewardsChanged")
    }

    /**
     * The wardrobe opens only when this page's parent is a LayerFragment; any other parent makes
     * the click do nothing.
     */
    fun openWardrobe(id: String) {
        val parent = parentFragment
        if (parent is LayerFragment) {
            AvatarWardrobePage.show(parent, id)
        }
    }

    override fun onDestroyFragment(view: View) {
        super.onDestroyFragment(view)

        // Removes the load-more listener when the view is torn down, so a later scroll no longer
        // triggers queryOld.
        swipeRefreshLayout.setOnLoadListener(null)
    }

    class RewardAdapter(fragment: Fragment, objects: MutableList<RewardItem>) : AppRecyclerView.ObjectListAdapter<RewardItem, RewardAdapter.RewardViewHolder>(fragment, objects) {

        /**
         * Only gift view holders get this listener. The cast means the adapter must be built with
         * a RewardHistoryPage.
         */
        private val itemClickListener = object : AppRecyclerView.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val gift = getItem(position)
                (getFragment() as RewardHistoryPage).openWardrobe(gift.accessoryId)
            }
        }

        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)!!
            // Only an exact "g" gives view type 1 (gift layout). For example, "cg" and "pu" both
            // give 0 and use the points layout.
            return if ("g" == item.type) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
            if (1 == viewType) {
                val giftView = inflateView(parent, R.layout.reward_details_gift_view)
                val viewHolder = RewardAdapter.GiftViewHolder(giftView)
                viewHolder.setOnItemClickListener(itemClickListener)
                return viewHolder
            }
            val rewardView = inflateView(parent, R.layout.reward_details_view)
            val viewHolder = RewardAdapter.PointsViewHolder(rewardView)
            return viewHolder
        }

        override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
            val item = getItem(position)

            // Each type fills the description from its own string resource. Types not listed here
            // leave descriptionView as it is.
            when (item.type) {
                "a" -> {
                    val pointsValue = formatThousands(item.points)
                    val text = getFormattedString(R.string.reward_details_points, pointsValue)
                    holder.descriptionView.setText(formatWithTypeface(text, 1, listOf(pointsValue)))
                }

                "c",
                "p" -> {
                    // A status of 4 picks the retrieved string; any other status picks the pop-in
                    // string. Both strings take the place name.
                    val resId = if (item.status == 4) R.string.reward_details_retrieved else R.string.reward_details_popin
                    val text = getFormattedString(resId, item.place.name)
                    holder.descriptionView.setText(formatWithTypeface(text, 1, listOf(item.place.name)))
                }

                "u" -> {
                    // When subscription is null, no description is set. When it is present, its
                    // type must not be null or the !! throws.
                    item.subscription?.let {
                        val type = getString(it.type!!.titleResId)
                        val text = getFormattedString(R.string.reward_details_subscription, type)
                        holder.descriptionView.setText(formatWithTypeface(text, 1, listOf(type)))
                    }
                }

                "g" -> {
                    val text = getFormattedString(R.string.reward_details_gift, item.place.name)
                    holder.descriptionView.setText(formatWithTypeface(text, 1, listOf(item.place.name)))
                }

                "cg" -> {
                    val text = getFormattedString(R.string.reward_details_challenge, item.rewardName)
                    holder.descriptionView.setText(formatWithTypeface(text, 1, listOf(item.rewardName)))
                }

                "af" -> {
                    holder.descriptionView.setText(R.string.reward_details_avatar)
                }

                "cr",
                "pr" -> {
                    // This uses the same status-4 test as "c"/"p", but with the revoked and
                    // bonus-rush strings.
                    val resId = if (item.status == 4) R.string.ev_revoked else R.string.reward_details_popin_bonus_rush
                    val text = getFormattedString(resId, item.place.name)
                    holder.descriptionView.setText(formatWithTypeface(text, 1, listOf(item.place.name)))
                }

                "pu" -> {
                    val pointsValue = formatThousands(item.points)
                    val text = getFormattedString(R.string.reward_details_inapp_purchased, pointsValue)
                    holder.descriptionView.setText(formatWithTypeface(text, 1, listOf(pointsValue)))
                }
            }

            // createdAt is passed to Date(long), so it is read as milliseconds since the epoch and
            // formatted in the default locale's date-time style.
            holder.timestampView.setText(SimpleDateFormat.getDateTimeInstance().format(Date(item.createdAt)))
            // The holder class follows getItemViewType, so "g" rows show the accessory icon and
            // all other rows show the points figure.
            if (holder is PointsViewHolder) {
                holder.pointsView.setText(formatThousands(item.points))
            } else if (holder is GiftViewHolder) {
                val avatar = Accessory(item.accessoryId)
                avatar.loadInto(holder.iconView)
            }
        }

        open class RewardViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
            /**
             * Both row layouts must contain these two IDs; otherwise the !! fails when the holder
             * is created.
             */
            val descriptionView = itemView.findViewById<TextView>(R.id.descriptionTextView)!!
            val timestampView = itemView.findViewById<TextView>(R.id.timestampTextView)!!
        }

        class PointsViewHolder(view: View) : RewardViewHolder(view) {
            /**
             * This ID is only looked up in the points layout, reward_details_view.
             */
            val pointsView: TextView = itemView.findViewById(R.id.pointsTextView)!!
        }

        class GiftViewHolder(view: View) : RewardViewHolder(view) {
            /**
             * This ID is only looked up in the gift layout, reward_details_gift_view.
             */
            val iconView: ImageView = itemView.findViewById(R.id.iconImageView)!!
        }
    }

    /**
     * Assigned in onFragmentCreated and read by the load callbacks to refresh the empty state.
     */
    private lateinit var warningView: WarningView
}
