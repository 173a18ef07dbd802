package com.talrato.placey.ui.profile

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.PrefsHost
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.ShareDialogUtils
import com.talrato.placey.util.TextDecorator
import com.talrato.placey.widget.BubbleTouchListener
import kotlinx.android.synthetic.main.fragment_profile_new.*

class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {

    var reloadPending = false
    private lateinit var prefs: PrefsHost.UserPrefs
    var blocked = false
    @JvmField
    var expandIconSelected = false
    var canFollow = false

    private var userProfile: UserProfile = UserProfile()
    var user = userProfile.user
    private var profile = userProfile.profile
    private var stories: List<UserStory> = emptyList()

    private var ctaShowPending = false

    @JvmField
    var geoInfos: List<GeoInfo> = emptyList()

    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>)
    }


    // Fills the profile header (names, counters, action buttons) and wires the header's touch handlers.
    private fun setHeaderView() {
        setHeadShot()
        // The following counter adds followed users, locations and hashtags. For example, 10 + 3 +
        // 2 shows 15.
        val followCount = userProfile.count.followingCount + userProfile.count.followingLocationCount + userProfile.count.followingHashtag
        textNickName.text = user.name
        textUid.text = user.uid
        videosTitleTextView.setSizeToFit()
        // Blocked profiles show "0" for every counter, whatever the real counts are.
        videosCountTextView.text = if (blocked) "0" else TextDecorator.formatCompactNumber(userProfile.count.postCount)
        // The locations block is shown only for biz users who are not blocked and have at least
        // one GeoInfo.
        locationsView.visibility = if (user.isBiz() && !blocked && geoInfos.size > 0) View.VISIBLE else View.GONE
        locationsCountTextView.text = if (blocked) "0" else TextDecorator.formatCompactNumber(geoInfos.size)
        // The singular label is used for exactly one location, and also when blocked, where the
        // count shows "0".
        locationsTitleTextView.setText(if (blocked || geoInfos.size == 1) R.string.location else R.string.locations)
        videosTitleTextView.setText(if (userProfile.count.postCount == 1 || blocked) R.string.talrato else R.string.videos)
        videosTitleTextView.requestLayout()
        followersTitleTextView.setText(if (userProfile.count.followerCount == 1) R.string.follower else R.string.followers)
        followersCountTextView.text = if (blocked) "0" else TextDecorator.formatCompactNumber(userProfile.count.followerCount)
        followingsCountTextView.text = if (blocked) "0" else TextDecorator.formatCompactNumber(followCount)
        // The followers list opens only if there is at least one follower. The followings list is
        // disabled only by blocking, so it can open even when its count is zero.
        followersView.isEnabled = !blocked && userProfile.count.followerCount > 0
        followingsView.isEnabled = !blocked
        followByLayout.visibility = if (blocked) View.GONE else View.VISIBLE
        followText.tag = user
        // On your own profile the follow button is reused as the ads builder entry for biz users,
        // and it is hidden for everyone else.
        if (user.isMe()) {
            followText.visibility = if (user.isBiz()) View.VISIBLE else View.GONE
            followText.setText(if (user.isBiz()) R.string.ads_builder else R.string.follow)
            secondActionView.visibility = View.GONE
            // Logged only while the prompt is still hidden. This way the event fires when the
            // prompt first appears, not on every header refresh. It has to run before the
            // visibility is updated on the next line.
            if (viewAddEmail.visibility == View.GONE && user.isBiz() && (profile.privateInfo.email.isNullOrEmpty())) {
                Analytics.logEvent("BP_AddEmailMain")
            }
            viewAddEmail.visibility = if (user.isBiz() && (profile.privateInfo.email.isNullOrEmpty())) View.VISIBLE else View.GONE
            // Same idea as the email prompt: it is logged only when the picture prompt is about to
            // go from hidden to shown. It has to run before viewAddProfilePicture's visibility is
            // changed.
            if (viewAddProfilePicture.visibility == View.GONE && user.isBiz() && !profile.privateInfo.email.isNullOrEmpty() && !prefs.isProfilePictureAdded() && (viewAddEmail.visibility == View.GONE)) {
                Analytics.logEvent("BP_AddProfilePic_Show")
            }
            // The picture prompt needs an email on file, and it shows only while the email prompt
            // is hidden, so the two prompts never appear together.
            viewAddProfilePicture.visibility = if (user.isBiz() && !profile.privateInfo.email.isNullOrEmpty() && !prefs.isProfilePictureAdded()) (if (viewAddEmail.visibility == View.GONE) View.VISIBLE else View.GONE) else View.GONE

            messageText.setTextColor(ContextCompat.getColor(messageText.context, R.color.label_l1))
            messageText.setText(R.string.edit_profile)

            messageFrontSpace.visibility = if (user.isBiz()) View.VISIBLE else View.GONE
            expandFrontSpace.visibility = View.VISIBLE
            // A private own profile gets no share icon.
            expandIconView.visibility = if (user.isPrivate()) View.GONE else View.VISIBLE
            expandIconImage.setImageResource(R.drawable.ic_share_f)
            messageView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    // The argument picks which edit-profile field to open: 0 here, 1 for the uid
                    // and 2 for the nickname.
                    openEditProfileAt(0)
                }
            }))

            textUid.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    Analytics.logEvent(if (user.isBiz()) "BP_UsernameClick" else "Profile_UsernameClick")
                    openEditProfileAt(1)
                }
            }))
            textNickName.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    Analytics.logEvent(if (user.isBiz()) "BP_NicknameClick" else "Profile_NicknameClick")
                    openEditProfileAt(2)
                }
            }))
            viewAddEmail.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    Analytics.logEvent("BP_AddEmail_Click")
                    val data = Bundle()
                    data.putString("data", profile.privateInfo.email)
                    Analytics.logEvent("BP_AddEmailPageMain")
                    startFragmentWithDefaults(ChangeEmailPage(), ChangeEmailPage.REQUEST_CODE, data)
                }
            }))
            viewAddProfilePicture.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    Analytics.logEvent("BP_AddProfilePic_Click")
                    forwardUpdateFlag(false)
                }
            }))
            secondActionView.visibility = View.GONE
            imgPrivate.visibility = if (user.isPrivate()) View.VISIBLE else View.GONE
        } else {
            val actionNames = requireContext().resources.getStringArray(R.array.action_types)
            expandIconImage.setImageResource(R.drawable.selector_profile_suggested_user)
            if (user.isBiz()) {
                // An empty action type is filled in on the profile itself, not just for display.
                // It becomes "6" when bizInfo is empty and "1" otherwise, so later reads see the
                // same choice.
                if (profile.bizInfo.actionType == "") {
                    if (profile.bizInfo.isEmpty()) {
                        profile.bizInfo.actionType = "6"
                    } else {
                        profile.bizInfo.actionType = "1"
                    }
                } else if (profile.bizInfo.actionType != "" && profile.bizInfo.actionType.toInt() > actionNames.size) {
                    profile.bizInfo.actionType = "6"
                }
                // actionType is 1-based, so "1" selects actionNames[0]. With eight names, "6"
                // selects actionNames[5]. The steps above make sure the value is set and not above
                // the array size before this lookup.
                ctsText.text = actionNames[profile.bizInfo.actionType.toInt()-1]
            }
            if (blocked) {
                // When blocked, the message button turns into an unblock button. It is shown only
                // for private or biz users, and every other action is hidden.
                messageView.visibility = if (user.isPrivate() || user.isBiz()) View.VISIBLE else View.GONE
                messageText.setText(R.string.unblock)
                messageText.setTextColor(Color.WHITE)
                messageView.background = messageText.context.getDrawable(R.drawable.round_corner_primary_bg_6)
                messageView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        unblockUser()
                    }
                }))
                expandFrontSpace.visibility = View.GONE
                expandIconView.visibility = View.GONE
                secondActionView.visibility = View.GONE
                followText.visibility = View.GONE
                messageFrontSpace.visibility = View.GONE
            } else {
                if (user.isFollowRequested()) {
                    followText.isSelected = true
                    followText.setTextColor(ContextCompat.getColor(followText.context, R.color.label_l1))
                    followText.setText(R.string.requested)
                    followText.background = followText.context.getDrawable(R.drawable.round_corner_grey_bg_6)
                    actionBar.setTextButton(actionBar.getButton(5)!!.visibility == View.VISIBLE, getString(R.string.requested), getFollowButtonColor())
                    // A pending follow request counts as not followable.
                    canFollow = false
                    // reloadPending is cleared before scheduling. Repeated header refreshes
                    // therefore queue at most one delayed reload, which runs 2000 ms later, and
                    // only while action bar button 5 is visible.
                    if (actionBar.getButton(5)!!.visibility==View.VISIBLE && reloadPending) {
                        reloadPending = false
                        postDelayedAction({
                            reload()
                        }, 2000)
                    }else{
                        canFollow = false
                    }
                    if (user.isBiz() && !hasIncompleteBizInfo(user) && !blocked) {
                        secondActionView.visibility = View.VISIBLE
                        expandFrontSpace.visibility = View.GONE
                        expandIconView.visibility = View.GONE
                    } else {
                        secondActionView.visibility = View.GONE
                        expandFrontSpace.visibility = View.VISIBLE
                        expandIconView.visibility = View.VISIBLE
                    }
                    messageView.visibility = View.GONE
                    messageFrontSpace.visibility = View.GONE

                } else {
                    followText.visibility = View.VISIBLE
                    followText.setText(if (user.isFollowing()) R.string.following else R.string.follow)
                    followText.setTextColor(if (user.isFollowing()) ContextCompat.getColor(followText.context, R.color.label_l1) else Color.WHITE)
                    followText.background = if (user.isFollowing()) followText.context.getDrawable(R.drawable.round_corner_grey_bg_6) else followText.context.getDrawable(R.drawable.round_corner_primary_bg_6)
                    actionBar.setTextButton(actionBar.getButton(5)!!.visibility == View.VISIBLE, getString(if (user.isFollowing()) R.string.following else R.string.follow), getFollowButtonColor())
                    // Following is offered only when the user is not already followed.
                    canFollow = !user.isFollowing()
                    if (actionBar.getButton(5)!!.visibility==View.VISIBLE && reloadPending) {
                        reloadPending = false
                        postDelayedAction({
                            reload()
                        }, 2000)
                    }
                    if (user.isBiz() && !hasIncompleteBizInfo(user) && !blocked) {
                        secondActionView.visibility = View.VISIBLE
                        expandFrontSpace.visibility = View.GONE
                        expandIconView.visibility = View.GONE
                        // ctaShowPending makes OBP_CTAShow fire once per request, even when the
                        // header is rebuilt many times.
                        if (ctaShowPending) {
                            Analytics.logEvent("OBP_CTAShow")
                            ctaShowPending = false
                        }
                    } else {
                        secondActionView.visibility = View.GONE
                        expandFrontSpace.visibility = View.VISIBLE
                        expandIconView.visibility = View.VISIBLE
                    }
                    messageText.setText(R.string.message)
                    messageText.setTextColor(ContextCompat.getColor(messageText.context, R.color.label_l1))
                    // Messaging is offered to users who are public or already followed. A private
                    // user you do not follow gets no message button.
                    if (user.isFollowing() || !user.isPrivate()) {
                        messageView.visibility = View.VISIBLE
                        messageFrontSpace.visibility = View.VISIBLE
                    } else {
                        messageView.visibility = View.GONE
                        messageFrontSpace.visibility = View.GONE
                    }
                    messageView.background = messageText.context.getDrawable(R.drawable.round_corner_grey_bg_6)
                    messageView.setOnTouchListener(BubbleTouchListener(nestedLayout,object : BubbleTouchListener.Callback {
                        override fun onClick() {
                            openMessage()
                        }
                    }) )
                }
            }

            updateExpandIcons(stories.isNotEmpty())
            // The final selected state of both expand icons comes from expandIconSelected,
            // assigned just after this.
            expandIconView.isSelected = user.isFollowing() || user.isFollowRequested()
            expandIconSecondView.isSelected = user.isFollowing() || user.isFollowRequested()
            expandIconView.isSelected = expandIconSelected
            expandIconSecondView.isSelected = expandIconSelected
        }
        headshotLayout.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                callUpdateDisplay(isHeadshotUploading(), isHeadshotUploading())

            }
        }))
        ctsText.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                performCallToAction()
            }
        }))
        expandIconView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                // On your own profile this icon shares the profile. On other profiles it toggles
                // suggested users.
                if (user.isMe()) {
                    Analytics.logEvent(if (user.isBiz()) "BP_ShareClick" else "Profile_ShareClick")
                    ShareDialogUtils.showShareDialogWithDefaults(this@ProfilePageNew, ShareDialogUtils.ShareContent2(requireContext(), "profile", userProfile = userProfile), ShareDialogUtils.ShareFrom.FROM_OTHER, null)
                } else {
                    toggleSuggestedUsers()
                }
            }
        }))
        expandIconSecondView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                toggleSuggestedUsers()
            }
        }))

        followText.setOnTouchListener(BubbleTouchListener(nestedLayout,object : BubbleTouchListener.Callback {
            override fun onClick() {
                // Follow toggling goes through InteractionTaskQueue instead of running right away.
                // The task is keyed "followbtn" and is not sticky.
                InteractionTaskQueue.postTask(object : InteractionTaskQueue.InteractionTask {
                    override val isSticky = false
                    override val uid = "followbtn"
                    override fun doTask() {
                        toggleFollow()
                    }
                })
            }
        }))

        locationsView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                // Taps on locations are ignored while the user is blocked.
                if (!isBlocked()) forwardShowPromote()
            }
        }))
        videosView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                onVideosClick()
            }
        }))
        followersView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                showFollowers()
            }
        }))
        followingsView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                callShowFollowing()
            }
        }))
    }



}
