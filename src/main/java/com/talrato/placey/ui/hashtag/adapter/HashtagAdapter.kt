/*
 * Drives the hashtag page's recycler list: a few optional header rows (HEAD, SUGGEST, DIVIDER),
 * then one row per ExploreData collection item. The adapter's item list holds only ItemId values,
 * and their ordinals serve as view types. mCollectionItems holds the matching data in the same
 * order, so binding maps a list position to its data by subtracting getHeaderCount. addItems
 * therefore appends to both lists together. Bound collection rows also log ad impressions for
 * active campaign posts, and onFeedUpdated pushes like state into rows that are on screen.
 */
package com.talrato.placey.ui.hashtag.adapter

import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.talrato.placey.R
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.hashtag.adapter.HashtagAdapter.ItemId
import com.talrato.placey.ui.hashtag.adapter.HashtagAdapter.ItemId.*
import com.talrato.placey.ui.hashtag.vh.HeaderViewHolder
import com.talrato.placey.ui.hashtag.vh.SuggestedHashtagViewHolder
import com.talrato.placey.ui.hashtag.vh.UsersViewHolder
import com.talrato.placey.ui.home.explore.ExploreData
import com.talrato.placey.ui.home.explore.vh.DiscoverViewHolder
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppRecyclerView.ItemViewHolder
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.styled.SuggestionBoardList
import com.talrato.sdk.api.EventApi2

class HashtagAdapter(fragment: Fragment, objects: List<ItemId>, private var hashtag: String, source:HashtagPage.Source): AppRecyclerView.ObjectListAdapter<ItemId, AppRecyclerView.ItemViewHolder>(fragment, objects) {
	enum class ItemId {
		/**
		 * Ordinal order matters: getItemViewType returns the ordinal, and onCreateViewHolder turns
		 * it back through fromOrdinal, which throws for any value outside 0..5.
		 */
		HEAD, SUGGEST, DIVIDER,TYPE_ITEM_1_1_1, TYPE_ITEM_1_2, TYPE_ITEM_2_1;
		companion object { fun fromOrdinal(i: Int) = values()[i] }
	}

	interface Listener {
		fun onDismiss()
		fun onAction()
	}

	private var callback: Listener? = null
	private var onItemClickListener: View.OnClickListener? = null
	private var hashtagInfos:ArrayList<HashtagInfo> = ArrayList()
	private var mCollectionItems: MutableList<ExploreData> = ArrayList()

	fun addItems(posts: List<ExploreData>) {
		mCollectionItems.addAll(posts)
		var items:MutableCollection<ItemId> = ArrayList(posts.size)
		// Type 3 becomes TYPE_ITEM_1_2, type 4 becomes TYPE_ITEM_2_1, and anything else, type 2
		// included, becomes TYPE_ITEM_1_1_1. For example, types [3, 1, 4] append [TYPE_ITEM_1_2,
		// TYPE_ITEM_1_1_1, TYPE_ITEM_2_1].
		for (p in posts) {
			items.add(when (p.type) {
				3 -> TYPE_ITEM_1_2
				4 -> TYPE_ITEM_2_1
				2 -> TYPE_ITEM_1_1_1
				else -> TYPE_ITEM_1_1_1})
		}
		appendItems(items)
	}

	/**
	 * The fragment passed in must be a HashtagPage, or construction fails with a
	 * ClassCastException.
	 */
	private var page:HashtagPage = fragment as HashtagPage
	private var hashtagInfo:HashtagInfo? = null
	private var headerHolder: HeaderViewHolder? = null
	private var suggestHolder: SuggestedHashtagViewHolder? = null

	/**
	 * Flattens each collection item's first, second and third entries in order and skips nulls, so
	 * an item holding two entries contributes two elements.
	 */
	fun collectPosts(): List<Any> {
		var list:MutableList<Any> = ArrayList()
		for (i in 0 until mCollectionItems.size) {
			mCollectionItems[i].first?.let { list.add(it) }
			mCollectionItems[i].second?.let { list.add(it) }
			mCollectionItems[i].third?.let { list.add(it) }
		}
		return list
	}

	/**
	 * Counts each header kind at most once and treats an index of -1 as absent; with HEAD and
	 * DIVIDER present it returns 2.
	 */
	fun getHeaderCount() : Int =
		0 +
			(if (indexOfItem(HEAD) > -1) 1 else 0) +
			(if (indexOfItem(SUGGEST) > -1) 1 else 0) +
			(if (indexOfItem(DIVIDER) > -1) 1 else 0)

	fun setCallback(callback: Listener?) { this.callback = callback }

	fun setOnItemClickListener(onItemClickListener: View.OnClickListener) { this.onItemClickListener = onItemClickListener }

	fun refreshHeader() { indexOfItem(HEAD).let { if (it > -1) notifyItemChanged(it) } }

	fun refreshSuggest() { indexOfItem(SUGGEST).let { if (it > -1) notifyItemChanged(it) } }

	fun setHeaderState(state: Boolean) {
		headerHolder?.setState(state)
		refreshHeader()
	}

	fun setHashtagInfo(hashtagInfo: HashtagInfo) {
		// Once the stored info has a post with a non-empty id, later calls are ignored; info whose
		// post id is empty can still be replaced.
		if (this.hashtagInfo != null) {
			if (this.hashtagInfo!!.post.id.length != 0) return
		}
		this.hashtagInfo = hashtagInfo
		refreshHeader()
	}

	fun getHashtagInfos(): ArrayList<HashtagInfo> {
		return hashtagInfos
	}

	fun getHashtagNameView():View? = headerHolder?.itemView?.findViewById<AppTextView>(R.id.hashtagNameText)

	fun getCallback(): Listener? = callback

	fun getCollectionItemCount(): Int = mCollectionItems.size

	// logs an event for every campaign post contained in the bound item
	private fun reportAdImpressions(data: ExploreData?) {
		if (null == data) return
		// Only Post entries are checked, and the biz field of each matching post's geo is expected
		// to be a User.
		val items: List<Any?> = data.items
		for (j in 0 until data.items.size) {
			if (items.get(j) is Post) {
				val post: Post = items.get(j) as Post
				if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
					val geoInfo = post.geo
					EventApi2.logAdEvent(
							(geoInfo.biz as User).id,
							"320",
							post.id,
							geoInfo.place.id,
							post.cmpId,
							0,
							post.adId,
							"26", ""
					)
				}
			}
		}
	}

	override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
		// The header shows the loaded HashtagInfo once one has been set, and otherwise just the
		// hashtag string.
		when (viewHolder) {
			is HeaderViewHolder -> viewHolder.bind(this, hashtagInfo ?: hashtag)
			is SuggestedHashtagViewHolder -> viewHolder.bindList(this, ArrayList())
			is UsersViewHolder -> viewHolder.bindList(this, ArrayList())
			is DiscoverViewHolder.NearbyGridHolder -> {
				// With HEAD and DIVIDER present, position 5 reads mCollectionItems[3] and passes 0
				// as the index argument.
				viewHolder?.bindItems(mCollectionItems[position - getHeaderCount()], position - getHeaderCount() - 3, page, 2)
				// Runs on every bind, so a row that scrolls back into view logs its impressions
				// again.
				reportAdImpressions(mCollectionItems[position - getHeaderCount()])}
			is DiscoverViewHolder.LeadSelectHolder -> {
				viewHolder?.bindItems(mCollectionItems[position - getHeaderCount()], position - getHeaderCount() - 3, page, 2)
				reportAdImpressions(mCollectionItems[position - getHeaderCount()])}
			is DiscoverViewHolder.TrailingSelectHolder -> {
				viewHolder?.bindItems(mCollectionItems[position - getHeaderCount()], position - getHeaderCount() - 3, page, 2)
				reportAdImpressions(mCollectionItems[position - getHeaderCount()])}
		}
		setHolderItem(viewHolder, getItem(position))
	}

	/**
	 * Position -1 is handed to the base class; every other position yields its ItemId ordinal.
	 */
	override fun getItemViewType(position: Int): Int =
		if (position == -1) super.getItemViewType(position) else getItem(position).ordinal

		/**
		 * Only "like" and "unlike" are handled, and only when a post is given. Every
		 * DiscoverViewHolder among holderItems' keys whose focused post has the same postId gets
		 * the new post on its like button.
		 */
		fun onFeedUpdated(action: String, post: Post?) {
		when (action) {
			"like", "unlike" -> {
				if (post != null)
					for (i in holderItems.keys) {
						if(i is DiscoverViewHolder) {
							i.focusedItem?.run {
								if(getPost() != null && post.postId == getPost()?.postId) {
									likeButton?.setPost(post)
								}
							}
						}
					}
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
		// Wraps the listener so that one set later through setOnItemClickListener is still used by
		// holders created earlier.
		val onClickListener = View.OnClickListener { onItemClickListener?.onClick(it) }

		return when (ItemId.fromOrdinal(viewType)) {
			HEAD -> {
				// A single header holder is created and reused, so headerHolder stays the view
				// that setHeaderState and getHashtagNameView act on.
				if (headerHolder == null) {
					val headerView = inflateView(parent, R.layout.hashtag_header_view)
					headerHolder = HeaderViewHolder(this, parent, headerView)
				}
				return headerHolder!!
			}
			DIVIDER -> {
				// The divider is an empty full-width row 11 dp tall.
				val divider = LinearLayout(context)
				val dp11 = DisplayUtils.dpToPx(11)
				val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp11)
				val line = View(context)
				line.layoutParams = lp
				divider.addView(line)
				return ItemViewHolder(divider)
			}
			SUGGEST -> {
				val suggestView = SuggestionBoardList(context).apply {
					findViewById<ImageView>(R.id.list_arrow_up).visibility = View.VISIBLE
					findViewById<ImageView>(R.id.list_arrow_up).setColorFilter(ContextCompat.getColor(context, R.color.backgrounds_b1), PorterDuff.Mode.SRC_IN)
					findViewById<TextView>(R.id.suggest_textView).setBackgroundResource(R.color.backgrounds_b1)
					findViewById<AppRecyclerView>(R.id.users_recyclerView).setBackgroundResource(R.color.backgrounds_b1)
					setSuggestedUsers(page, hashtagInfos)}
				// Each new SUGGEST holder replaces the previous one in suggestHolder, and its
				// board is filled from hashtagInfos at creation time.
				suggestHolder = SuggestedHashtagViewHolder(this, parent, suggestView)
				suggestHolder!!
			}
			TYPE_ITEM_1_1_1 -> DiscoverViewHolder.NearbyGridHolder(inflateView(parent, R.layout.discover_random_view), onClickListener)
			TYPE_ITEM_1_2 -> DiscoverViewHolder.LeadSelectHolder(inflateView(parent, R.layout.discover_random_view), onClickListener, 2)
			TYPE_ITEM_2_1 -> DiscoverViewHolder.TrailingSelectHolder(inflateView(parent,R.layout.discover_random_view), onClickListener, 2)
			else -> DiscoverViewHolder.NearbyGridHolder(inflateView(parent, R.layout.discover_random_view), onClickListener)
		}
	}
}
