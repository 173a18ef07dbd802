/*
 * Shows one category of avatar accessories in a four-column grid inside an AvatarWardrobePage
 * parent. It asks the parent for its list only when the view exists and the fragment is visible,
 * and it makes that request once per fragment instance. When the parent calls back, the adapter is
 * filled and the grid scrolls to an optional focused_id argument. A local broadcast receiver,
 * registered in onViewCreated and unregistered in onDestroy, updates the progress wheels of
 * visible cells on download-progress events for this category.
 */
package com.talrato.placey.ui.avatar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.service.avatar.Accessory
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.ProgressWheel
import kotlinx.android.synthetic.main.accessory_fragment.*

class AccessoryFragment : androidx.fragment.app.Fragment() {
	// Kept in the arguments, so a fragment that the system recreates still has its category.
	val category: String get() = requireArguments().getString("category")!!
	// Set at the end of onViewCreated; together with userVisibleHint it decides whether
	// loadIfVisible may start a load.
	private var viewReady = false
	// Becomes true once a request has gone to the parent page, so later visibility changes do not
	// reload; nothing here clears it.
	private var pageRequested = false
	private val items = ArrayList<Accessory>()
	private lateinit var mAdapter: AccessoryAdapter

	companion object {
		private val TAG = AccessoryFragment::class.java.simpleName

		fun newInstance(category: String): AccessoryFragment = AccessoryFragment().apply { arguments = bundleOf("category" to category) }
	}

	private fun loadIfVisible() {
		if (viewReady && userVisibleHint && !pageRequested) loadAccessories()
	}

	private fun scrollToFocusedItem() {
		val args = arguments ?: return
		if (!args.containsKey("focused_id")) return
		val id = args.getString("focused_id")
		// Removed before searching, so the jump is tried once only, even when no item has this id.
		args.remove("focused_id")

		(0 until mAdapter.itemCount).forEach { i ->
			if (mAdapter.getItem(i).id == id) {
				// The scroll is posted 100 ms later on the fragment's view; if the view is gone by
				// then, no scroll happens.
				view?.postDelayed({
					recyclerView.layoutManager?.scrollToPosition(i)
				}, 100L)
				return
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The adapter's last argument is true only for the history category.
		mAdapter = AccessoryAdapter(requireContext(), items, "history" == category)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.accessory_fragment, container, false)
	}

	override fun onDestroy() {
		super.onDestroy()
		LocalBroadcast.unregister(context, broadcastReceiver)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		recyclerView.let {
			it.layoutManager = GridLayoutManager(it.context, 4)
			it.itemAnimator = DefaultItemAnimator()
			it.addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(4, DisplayUtils.dpToPx(8f), true))
			// The parent fragment must implement AccessoryAdapter.ActionDelegate, or this cast
			// throws.
			mAdapter.setAccessoryListener(parentFragment as AccessoryAdapter.ActionDelegate)
			it.adapter = mAdapter
		}
		LocalBroadcast.register(context, broadcastReceiver, "ev_acc_download_progress")
		viewReady = true
		loadIfVisible()
	}

	fun loadAccessories() {
		(parentFragment as? AvatarWardrobePage)?.let { page ->
			page.loadAccessoryByCategory(category) { accs ->
				page.view?.post {
					// Runs through a post on the parent's view; if the parent has no view at that
					// moment, the list is not set.
					mAdapter.setItems(accs)
					scrollToFocusedItem()
				}
			}
			// Marked as requested right away, before the callback arrives; if the parent is not an
			// AvatarWardrobePage, nothing is requested and the flag stays false.
			pageRequested = true
		}
	}

	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		super.setUserVisibleHint(isVisibleToUser)
		loadIfVisible()
	}

	fun refreshAccessory(id: String) {
		// The parent may call this before onCreate has built the adapter; then there is nothing to
		// refresh.
		if (!::mAdapter.isInitialized) return
		for (i in 0 until mAdapter.itemCount) {
			val acc = mAdapter.getItem(i)
			if (id == acc.id) {
				Logger.debug(TAG, "wearAccessory[$category]: find item $acc @ $i")
				mAdapter.notifyItemChanged(i)
				break
			}
		}
	}

	fun updateAccessory(acc: Accessory) {
		if (::mAdapter.isInitialized) mAdapter.updateItem(acc)
	}

	private val broadcastReceiver = object : BroadcastReceiver() {
		override
		fun onReceive(context: Context, intent: Intent) {
			// Events for other categories, or events that arrive while the fragment has no view,
			// are ignored.
			if ("ev_acc_download_progress" == intent.action && isAdded && view != null && category == intent.getStringExtra("category")) {
				val mgr = recyclerView.layoutManager as GridLayoutManager
				// Only positions from first to last are touched; for example, with positions 4 to
				// 15 on screen, other items keep their old progress until they are bound again.
				val first = mgr.findFirstVisibleItemPosition()
				val last = mgr.findLastVisibleItemPosition()

				(first..last).forEach { i ->
					(recyclerView.findViewHolderForAdapterPosition(i) as? AccessoryAdapter.AccessoryViewHolder)?.let { holder ->
						mAdapter.getItem(i)?.also { acc ->
							val id = intent.getStringExtra("data")
							if (acc.id == id) {
								// The matching cell takes its progress from the intent, and 0 when
								// the extra is missing.
								val progress = intent.getIntExtra("progress", 0)
								view?.post { holder.updateProgress(mAdapter, acc, progress) }
							} else if (holder.itemView.findViewById<ProgressWheel>(R.id.progressWheel).visibility == View.VISIBLE) {
								// other items still showing a progress wheel get their current progress
								val progress = AvatarManager.getInstance(context).getAccessoryDownloadProgress(acc.id)
								view?.post { holder.updateProgress(mAdapter, acc, progress) }
							}
						}
					}
				}
			}
		}
	}
}
