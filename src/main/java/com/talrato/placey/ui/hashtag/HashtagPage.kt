/*
 * Shows one hashtag's page as a layered fragment. launch packs the hashtag, the Source id and a
 * wrapped map viewport into the arguments, and onCreate reads them back. onFragmentCreated then
 * builds a HashtagView from these values and attaches it to the root view. While the page is
 * visible it writes the hashtag into the activity's bottom navigation view, and it clears that
 * again when the page is hidden. A broadcast receiver and onPostAction both forward post changes
 * to the HashtagView.
 */
package com.talrato.placey.ui.hashtag

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.talrato.app.util.RequestCode
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.hashtag.view.HashtagView
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.styled.NotificationBoard
import com.google.android.gms.maps.model.LatLngBounds
import org.parceler.Parcels

class HashtagPage: LayerFragment(R.layout.hashtag_page), PostCubePresenter.OnPostActionListener {

	init {
		isBottomNavigationShown = true
	}

	private lateinit var mSource: Source
	private var hashtagView: HashtagView? = null
	private lateinit var mHashtag: String
	private var bounds: LatLngBounds? = null

	/**
	 * Each source carries the integer that launch stores under "source". fromId returns Map for
	 * any id not listed, so a missing "source" argument, which getInt reads as 0, also becomes
	 * Map.
	 */
	enum class Source(val id:Int) {
		Map(1),
		Explore(2),
		Search(3),
		Feed(4),
		Suggest(5),
		Follow(6),
		Post(7),
		Notification(8);
		companion object {
			fun fromId(id: Int) : Source {
				for (source in values()) if (source.id == id) return source
				return Map
			}
		}
	}

	private fun attachHashtagView() {
		// A view may have only one parent, so it is detached from any earlier parent first;
		// otherwise addView would throw.
		hashtagView?.parent?.let { (it as ViewGroup).removeView(hashtagView) }

		try { rootView.addView(hashtagView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
		catch (e: Exception) { e.printStackTrace() }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Both !! throw when the fragment has no arguments or no "hashtag" string; launch always
		// sets both keys.
		mHashtag = arguments?.getString("hashtag")!!
		mSource = Source.fromId(arguments?.getInt("source")!!)
		bounds = Parcels.unwrap<LatLngBounds>(arguments?.getParcelable<Parcelable>("viewport"))
		isBottomNavigationShown = true
	}

	override fun onFragmentCreated(view: View, data: Bundle?) {
		super.onFragmentCreated(view, data)

		hashtagView = HashtagView(this, mHashtag, mSource, bounds).apply {
			id = R.id.hashtag_view
		}
		attachHashtagView()

		// The receiver property already exists from construction; its updates can reach
		// hashtagView only after the view above is created.
		registerAlwaysReceiver(broadcastReceiver, "ev.FeedUpdated")
	}

	override fun onFragmentInvisible() {
		super.onFragmentInvisible()
		hashtagView?.run {
			findViewById<NotificationBoard>(R.id.uploadTip)?.hide()
		}
		(activity as MainActivity).apply {
			bottomNavigationView?.apply {
				// Undoes what onFragmentVisible sets, so the shared bottom navigation view stops
				// showing this hashtag once another page covers this one.
				fromHashTag = false
				hashTagText = ""
			}
		}
	}

	override fun onFragmentVisible() {
		super.onFragmentVisible()
		Analytics.logScreen("Hashtag_Main")
		Analytics.logEvent("Hashtag_View")
		(activity as MainActivity).apply {
			bottomNavigationView?.run {
				fromHashTag = true
				hashTagText = mHashtag
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		if (activity is MainActivity) {
			(activity as MainActivity).bottomNavigationView?.animateBackground(true)
		}
		System.gc()
	}

	override fun onDestroyView() { super.onDestroyView() }

	override fun onInvalidateToolbar(toolbar: AppToolbar) {
		toolbar.apply {
			reset()
			hide()
		}
	}

	private val broadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			when (intent.action) {
				"ev.FeedUpdated" -> {
					// The post arrives wrapped by Parceler under "data" and the action under
					// "action"; both are passed through unchanged.
					var post = Parcels.unwrap<Post>(intent.getParcelableExtra<Parcelable>("data"))
					var action = intent.getStringExtra("action")
					hashtagView?.updatePostAction(action, post)
				}
			}
		}
	}

	override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
		hashtagView?.onClosePresenter(presenter, viewSource, data)
	}

	companion object {
		fun launch(host: LayerFragment, hashtag: String, source: Source, bounds: LatLngBounds?) {
			with (host) {
				startFragmentForResult(
					HashtagPage(),
					HashtagPage.requestCode,
					bundleOf(
						"hashtag" to hashtag,
						"source" to source.id,
						"viewport" to Parcels.wrap(bounds)),
					LayerFragment.FragmentConfig().apply {
						enterAnim = R.anim.slide_in_right
						exitAnim = R.anim.none
					})
			}
		}

		/**
		 * Generated on first access and then shared by every HashtagPage instance in the process.
		 */
		val requestCode: Int by lazy { RequestCode.generate() }
	}
}
