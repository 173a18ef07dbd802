/*
 * Shows one user's badges in a three-column grid and opens a detail page when a badge is tapped.
 * show() starts the page with the user in its arguments, onCreate reads the user and builds an
 * empty adapter, onFragmentCreated wires the grid, and onLoadData fetches the badges, whose
 * callback fills the adapter. When the user is visible to the public, the page is treated as the
 * user's own: a full-width header row leads the grid and analytics use the Own names. The header
 * is a null item in the adapter's list, and both binding and click handling treat null as the
 * header.
 */
package com.talrato.placey.ui.badge

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.Badge
import com.talrato.placey.model.User
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.BadgeApi
import me.grantland.widget.AutofitTextView

class BadgesPage : LayerFragment(R.layout.badge_page) {

  /**
   * show() passes this in the page's arguments, and onCreate reads it from there.
   */
  private lateinit var user: User
  private lateinit var adapter: BadgeAdapter

  fun showBadgeDetail(badge: Badge?) {
    // Tapping the header passes its null item, which is ignored here.
    if (badge == null) return
    Analytics.logEvent("Badge", if (user.isVisibleToPublic) "Own" else "Others", badge.id)
    Analytics.trackScreen(if (user.isVisibleToPublic) "Badge_${badge.id}" else "OthersBadge_${badge.id}")
    BadgeDetailPage.show(this, badge)
  }

  private inner class BadgeLoadCallback : ApiCallback<List<Badge>>() {
    override fun onCompleted(badges: List<Badge>) {
      // Setting the items is handed to postAction, while the indicator is hidden and the load
      // marked complete right away.
      postAction { adapter.setItems(badges) }

      LoadingIndicator.hide()
      setLoadCompleted(true)
    }

    override fun onError(error: ResponseException) {
      super.onError(error)

      // On failure the adapter keeps its current items and setLoadCompleted is not called.
      LoadingIndicator.hide(false)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    user = requireArguments().getParcelable("user")!!
    // Rows appear only once BadgeLoadCallback replaces this empty list.
    adapter = BadgeAdapter(this, arrayListOf(), user)
  }

  override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
    super.onFragmentCreated(view, savedInstanceState)

    setScreenName(if (user.isVisibleToPublic) "BadgeView_Own" else "BadgeView_Others")
    Analytics.trackScreen(if (user.isVisibleToPublic) "Badge_Main" else "OthersBadge_Main")

    view.findViewById<RecyclerView>(R.id.recyclerView).apply {
      layoutManager = GridLayoutManager(context, 3)

      // the header row spans the full width on the user's own page
      (layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // Example with a header and five badges: position 0 takes all 3 spans, positions 1 to 3
        // fill the second row and 4 to 5 the third; without a header every cell takes one span.
        override fun getSpanSize(position: Int) = if (user.isVisibleToPublic && position == 0) 3 else 1
      }

      itemAnimator = DefaultItemAnimator()

      if (user.isVisibleToPublic) {
        // Assigning null still runs the setter, which turns on hasHeader; the null value is the
        // marker onBindViewHolder treats as the header.
        this@BadgesPage.adapter.headerData = null
        // Only this branch passes the extra argument 1, the one case where a header item leads the
        // list.
        addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(24.0f), true, 1))
      } else {
        addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(24.0f), true))
      }

      adapter = this@BadgesPage.adapter
    }
  }

  override fun onInvalidateToolbar(toolbar: AppToolbar) {
    super.onInvalidateToolbar(toolbar)

    toolbar.setTitle(R.string.badges)
  }

  override fun onLoadData() {
    super.onLoadData()

    // BadgeLoadCallback hides this indicator on both success and error.
    LoadingIndicator.show(context)
    BadgeApi.getUserBadges(user.id)
        .then(BadgeLoadCallback())
  }

  class BadgeAdapter(fragment: Fragment, badges: List<Badge>, private val user: User)
    : AppRecyclerView.ObjectListAdapter<Badge, BadgeAdapter.BadgeViewHolder>(fragment, badges) {

    /** The header cell's item (a null item is the header row); once set it leads every list. */
    var headerData: Badge? = null
      set(value) {
        field = value
        hasHeader = true
      }
    private var hasHeader = false

    fun setItems(badges: List<Badge>) {
      clearItems()
      // Clearing first makes each load replace the list, and the header is re-added at position 0
      // so the span lookup and null-as-header binding stay aligned.
      if (hasHeader) appendItem(headerData)
      appendItems(badges)
    }

    private val itemClickListener = AppRecyclerView.OnItemClickListener { _, position ->
      (fragment as BadgesPage).showBadgeDetail(getItem(position))
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BadgeViewHolder {
      return BadgeViewHolder(inflateView(viewGroup, R.layout.badge_view)).apply {
        setOnItemClickListener(itemClickListener)
      }
    }

    override fun onBindViewHolder(holder: BadgeViewHolder, position: Int) {
      val badge = getItem(position)
      // Both branches set the visibility of both layouts because recycled holders move between
      // header and badge positions.
      if (badge == null) {
        holder.headerLayout.visibility = View.VISIBLE
        holder.badgeLayout.visibility = View.GONE
        holder.titleView.visibility = if (user.isVisibleToPublic) View.VISIBLE else View.GONE
        // The header text reports the profile's total badge count, not the number of loaded items.
        holder.descView.text = getFormattedString(R.string.badge_description, "${user.profile.allBadgeCount}")
        holder.descView.visibility = if (user.isVisibleToPublic) View.VISIBLE else View.GONE
      } else {
        holder.headerLayout.visibility = View.GONE
        holder.badgeLayout.visibility = View.VISIBLE
        holder.nameView.text = badge.name
        holder.levelView.let {
          it.text = getFormattedString(R.string.badge_level, badge.levelText)
          // Locked badges hide the level label, and isSelected carries the unlocked state into the
          // label's drawable state.
          it.isSelected = badge.isUnlocked
          it.visibility = if (badge.isUnlocked) View.VISIBLE else View.GONE
        }
        holder.progressBar.apply {
          max = badge.range.max
          progress = badge.count
          // ProgressBar keeps progress within 0..max, so this reads the clamped value; INVISIBLE
          // rather than GONE keeps the cell's layout unchanged when there is no progress.
          visibility = if (progress > 0) View.VISIBLE else View.INVISIBLE
        }

        Badge.loadBadgeIcon(holder.iconView, badge)
      }
    }

    class BadgeViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
      val headerLayout: RelativeLayout = itemView.findViewById(R.id.badgeHeader)
      val titleView: TextView = itemView.findViewById(R.id.badgeTitle)
      val descView: TextView = itemView.findViewById(R.id.badgeDescText)
      val badgeLayout: RelativeLayout = itemView.findViewById(R.id.badgeLayout)
      val iconView: ImageView = itemView.findViewById<CircleImageView>(R.id.iconImageView)
      val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
      val nameView: AutofitTextView = itemView.findViewById(R.id.nameTextView)
      val levelView: TextView = itemView.findViewById(R.id.levelTextView)

      init {
        (levelView.background as GradientDrawable).cornerRadius = DisplayUtils.dpToPx(12.0f).toFloat()
      }
    }
  }

  companion object {

    fun show(fragment: LayerFragment, user: User) {
      if (user.isVisibleToPublic) {
        // Only for the user's own page, and only when the prefs ask for it, a local broadcast
        // announces a badge count update before the page opens.
        if (UserPrefs.getInstance(fragment.context!!).shouldRefreshBadges()) {
          LocalBroadcast.send(fragment.context, Intent("ev.BadgeCountUpdated"))
        }
      }

      // The user travels in the arguments, so a page the system recreates still has it.
      fragment.startFragment(BadgesPage(), bundleOf("user" to user))
    }
  }
}
