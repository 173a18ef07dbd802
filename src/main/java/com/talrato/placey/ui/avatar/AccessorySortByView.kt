/*
 * Full-screen overlay with a half-transparent dark background that lists the sort options from a
 * string array in a two-column grid over an AvatarWardrobePage. showOn attaches it to the page's
 * content layout and marks the current option. Tapping an option goes through SortOptionAdapter to
 * setCurrentSelection, which logs analytics, re-sorts the page when the choice differs, and
 * removes the overlay. Tapping the background also removes it.
 */
package com.talrato.placey.ui.avatar

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.LoadingIndicator
import kotlinx.android.synthetic.main.accessory_sort_by_view.view.*

class AccessorySortByView(context: Context) : FrameLayout(context) {
	private val sortOptions = ArrayList<String>()
	private lateinit var mPage: AvatarWardrobePage
	// Index into sortOptions of the highlighted option; it starts at 0 and only showOn changes it.
	private var selection = 0

	init {
		val options = resources.getStringArray(R.array.wardrobe_sort_by)
		sortOptions.addAll(options)

		val layout = inflate(context, R.layout.accessory_sort_by_view, this)
		layout.setBackgroundColor(Color.parseColor("#80000000"))
		recyclerView.let {
			it.layoutManager = GridLayoutManager(context, 2)
			it.addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(2, DisplayUtils.dpToPx(16f), true))
			it.adapter = SortOptionAdapter(this, sortOptions)
		}
		setOnClickListener { hide() }
	}

	fun setCurrentSelection(i: Int) {
		Analytics.logEvent("AvatarWardrobe", "SortWardrobe", i.toString())
		Analytics.logEvent("AvatarWardrobe_Sort", bundleOf("type" to i.toString()))
		// Choosing the option that is already selected only closes the overlay; for example,
		// tapping index 2 while selection is 2 sorts nothing.
		if (this.selection == i) hide()
		else {
			// mPage is set by showOn, so showOn must run before any option is picked. The loading
			// indicator brackets the sort and the wardrobe state refresh.
			LoadingIndicator.show(context)
			mPage.sortAccessoriesBy(i)
			mPage.prepareWardrobeState()
			hide()
			LoadingIndicator.hide()
		}
	}

	fun showOn(page: AvatarWardrobePage, selection: Int) {
		this.mPage = page
		page.contentLayout.addView(this, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
		// The grid is rebound only when the passed selection differs, so the highlight follows the
		// page's current sort.
		if (this.selection != selection) {
			this.selection = selection
			recyclerView.adapter?.notifyDataSetChanged()
		}
	}

	// Must only be called while attached, since the parent cast fails when parent is null.
	fun hide() {
		(parent as ViewGroup).removeView(this)
	}

	inner class SortOptionAdapter(private val parentView: AccessorySortByView,
																				objects: List<String>)
		: AppRecyclerView.ObjectListAdapter<String, SortOptionViewHolder>(parentView.context, objects) {
		override
		fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortOptionViewHolder {
			// Each cell gets the same listener, which passes the tapped position back to the
			// overlay.
			val vh = SortOptionViewHolder(inflateView(parent, R.layout.wardrobe_sort_by_textview))
			vh.setOnItemClickListener(itemListener)
			return vh
		}

		override
		fun onBindViewHolder(holder: SortOptionViewHolder, position: Int) {
			val textview = holder.itemView as TextView
			textview.text = getItem(position)
			// The highlight uses the view's selected state, true for exactly the row at selection.
			textview.isSelected = (position == parentView.selection)
		}

		private val itemListener = object : AppRecyclerView.OnItemClickListener {
			override
			fun onItemClick(view: View, position: Int) {
				parentView.setCurrentSelection(position)
			}
		}
	}

	inner class SortOptionViewHolder(itemView: View) : AppRecyclerView.ItemViewHolder(itemView) {
		init {
			// Adds 8 dp of padding on the left and right only.
			itemView.setPadding(DisplayUtils.dpToPx(8f), 0, DisplayUtils.dpToPx(8f), 0)
		}
	}
}
