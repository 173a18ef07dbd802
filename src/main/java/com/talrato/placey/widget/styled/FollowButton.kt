/*
 * Shows a single-line, centered text button with the follow state for one target, which is a user,
 * a hashtag or a place. init must run first: it stores the parent fragment and installs the click
 * handler. setData then stores the target and picks a Style, and setButtonStyle applies its color
 * and label. On a click, a login check runs first, then a ClickLock, then either the message page
 * opens or the stored target's follow action runs. The style is recomputed only when that action
 * reports success.
 */
package com.talrato.placey.widget.styled

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.talrato.app.base.ClickLock
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.messsage.MessagePage
import com.talrato.placey.util.FollowHelper
import com.talrato.placey.util.GeoInfoUtils
import com.talrato.placey.util.UserUtils

class FollowButton : AppCompatTextView {

	companion object {
		private val TAG = FollowButton::class.java.simpleName
	}

	enum class Style {
		FOLLOW, FOLLOWING, FOLLOW_REQUEST, MESSAGE
	}

	/**
	 * The setter changes only the text color. Use setButtonStyle so that color and label stay in
	 * step.
	 */
	var style: Style = Style.FOLLOW
		set(value) {
			when (value) {
				Style.FOLLOW -> setTextColor(ContextCompat.getColor(context, R.color.primary_p1))
				Style.FOLLOWING,
				Style.FOLLOW_REQUEST,
				Style.MESSAGE -> setTextColor(ContextCompat.getColor(context, R.color.label_l2))
			}
			field = value
		}

	private var user: User? = null
	private var hashtagInfo: HashtagInfo? = null
	private var geoInfo: GeoInfo? = null

	var bShowMessage: Boolean = false
	var mParentFragment: LayerFragment? = null
	var onFollowClickCallback: Callback? = null
	var onFollowClickDoneCallback: Callback? = null

	constructor(context: Context) : super(context) {
		maxLines = 1
		gravity = Gravity.CENTER
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		maxLines = 1
		gravity = Gravity.CENTER
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		maxLines = 1
		gravity = Gravity.CENTER
	}

	fun setData(user: User? = null, hashtagInfo: HashtagInfo? = null, geoInfo: GeoInfo? = null) {
		// Without a parent fragment from init the call does nothing, so init must come before
		// setData.
		mParentFragment ?: return
		// exactly one of the three targets must be given
		if (listOf(user, hashtagInfo, geoInfo).count { it == null } != 2) {
			Logger.debug(FollowButton.TAG, "FollowButton setData parameter error")
			return
		}
		// All three fields are overwritten, which clears any earlier target.
		this.user = user
		this.hashtagInfo = hashtagInfo
		this.geoInfo = geoInfo
		when {
			user != null -> setButtonStyle(styleForUser(user))
			hashtagInfo != null -> setButtonStyle(styleForHashtag(hashtagInfo))
			geoInfo != null -> setButtonStyle(styleForGeo(geoInfo))
		}
	}

	fun styleForHashtag(hashtagInfo: HashtagInfo): Style {
		return if (hashtagInfo.isFollowing) (if (bShowMessage) Style.MESSAGE else Style.FOLLOWING) else Style.FOLLOW
	}

	fun styleForGeo(geoInfo: GeoInfo): Style {
		return if (geoInfo.relation.isFollowing) (if (bShowMessage) Style.MESSAGE else Style.FOLLOWING) else Style.FOLLOW
	}

	/**
	 * A pending request wins over the following flag, so a user with both flags set shows
	 * FOLLOW_REQUEST.
	 */
	fun styleForUser(user: User): Style {
		return if (user.isFollowRequested) Style.FOLLOW_REQUEST else {
			when {
				user.isFollowing -> if (bShowMessage) Style.MESSAGE else Style.FOLLOWING
				else -> Style.FOLLOW
			}
		}
	}

	/**
	 * Without this call handleClick is never wired to clicks, and handleClick itself needs
	 * mParentFragment to be non-null.
	 */
	fun init(fragment: LayerFragment, showMessage: Boolean) {
		mParentFragment = fragment
		this.bShowMessage = showMessage
		setOnClickListener { handleClick(it) }
	}

	/**
	 * Only the flag changes. The shown style stays as it is until the next setData or successful
	 * action.
	 */
	fun setShowMessage(showMessage: Boolean) {
		bShowMessage = showMessage
	}

	fun handleClick(view: View) {
		// The helper receives a lambda that performs this click again.
		val isLoggedIn = UserUtils.checkLoginTermsOkWithAction(context, mParentFragment!!) { view.performClick() }
		if (!isLoggedIn) {
			Logger.debug(TAG, "checkLoginTerms false")
			return
		}
		ClickLock.tryLock(view, 900) {
			if (style === Style.MESSAGE) {
				// A message is opened only when a user target is stored.
				if (mParentFragment == null || this.user == null) return@tryLock
				MessagePage.openWithUser(mParentFragment!!, this@FollowButton.user!!)
			} else {
				// onFollowClickCallback fires before the follow action, while
				// onFollowClickDoneCallback fires only after the action succeeds.
				onFollowClickCallback?.call()

				val user = this.user
				if (user != null) {
					// The style is recomputed from this same User object once the toggle confirms.
					// post queues the update on the view's message queue.
					UserUtils.toggleFollow(mParentFragment!!, user, true) { confirmed ->
						if (confirmed) {
							post {
								setButtonStyle(styleForUser(user))
								onFollowClickDoneCallback?.call()
							}
						}
					}

				} else { // hashtag
					val hashtag = this.hashtagInfo
					if (hashtag != null) {
						// Unlike the user branch, the result is applied directly, without post.
						FollowHelper.followHashtag(mParentFragment!!, null, hashtag, true, { perform ->
							if (perform) {
								setButtonStyle(styleForHashtag(hashtag))
								onFollowClickDoneCallback?.call()
							}
						})

					} else { // geoInfo
						val geo = this.geoInfo
						if (geo != null) {
							// requesting is compared with true, so a null result is handled like a
							// failure.
							GeoInfoUtils.toggleCollect(mParentFragment!!, geo, null, { requesting ->
								if (requesting == true) {
									setButtonStyle(styleForGeo(geo))
									onFollowClickDoneCallback?.call()
								}
							})
						}
					}
				}
			}
		}
	}

	/**
	 * The color is set through the style setter, then the matching string. For example,
	 * FOLLOW_REQUEST shows R.string.requested in label_l2.
	 */
	fun setButtonStyle(newStyle: Style) {
		style = newStyle
		val text = when (newStyle) {
			Style.FOLLOW -> context.getString(R.string.follow)
			Style.FOLLOWING -> context.getString(R.string.following)
			Style.FOLLOW_REQUEST -> context.getString(R.string.requested)
			Style.MESSAGE -> context.getString(R.string.message)
		}
		setText(text)
	}
}
