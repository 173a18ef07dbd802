/*
 * Routes profile broadcasts, matched on the intent action string, to ProfileView. Some branches
 * update state or adapter items directly, and others re-query the user or claimed places. UI work
 * is wrapped in an action handed to postActionWhenAttached, each given this receiver to reach
 * profileView. Actions not listed fall through the when and are ignored.
 */
package com.talrato.placey.ui.profile.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.ui.profile.adapter.ProfileAdapter

class MyBroadcastReceiver internal constructor(val profileView: ProfileView,
                                               val profile: UserProfile,
                                               val fragment: LayerFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "ev.UserRefresh" -> {
                // The upgrade only counts when the extra is present and true; a missing extra
                // reads as false.
                if (intent.hasExtra("upgrade_biz") && intent.getBooleanExtra("upgrade_biz", false)) {
                    profileView.adsHintShown = true
                    // The removal is posted only while an upgrade card is in the adapter.
                    if (profileView.mAdapter.containsItem(ProfileAdapter.ItemId.UPGRADE))
                        profileView.postActionWhenAttached(UpgradeRequestedAction(this))
                    // adsHintShown is consumed later by ApplyPromptsLayoutAction, which shows the
                    // welcome dialog and clears it.
                    profileView.firstTimeShowPromptCard = true
                }
                profileView.queryUser().then(ProfileSyncCallback(this))
            }
            "ev.GeoinfoCollected" -> {
                val result = intent.getBooleanExtra("result", false)
                profileView.invalidateHeader(result)
            }
            "ev.GeoinfoClaimed" -> {
                // Level is set locally to 3 and the headshot reset, with no new query.
                profileView.user.level = 3
                profileView.mAdapter.resetHeadshot()
            }
            "ev.GeoinfoUnclaimed" -> {
                profileView.queryClaimedPlaces()
                profileView.invalidateHeader(true)
            }
            "ev.GeoinfoUnclaimedAll" -> {
                profileView.profilePage.popNestedFragments {}
                profileView.queryUser().then(CampaignResultCallback(this, intent, context))
            }
            "ev.InvalidateProfileHeadshot" -> profileView.postActionWhenAttached(HeadShotChangedAction(this, context))
            "ev.CheckProfileHeadshot" -> profileView.mAdapter.resetHeadshot()
            "ev.InvalidateProfileUidOrPassword" -> profileView.postActionWhenAttached(ProfileModifiedAction(this, intent))
            "ev.InsightBadgeCheck" -> profileView.postActionWhenAttached(RefreshInsightBadgeAction(this))
            "ev.InvalidateProfileBackground" -> profileView.queryUser()
            "ev.FeedUploading" -> profileView.feedUploading(intent)
            "ev.FFMpegConvertProgress" -> {
                // Progress defaults to 0 when the extra is absent.
                val percent = intent.getIntExtra("BUNDLE_KEY_PROGRESS", 0)
                profileView.postActionWhenAttached(CaptureProgressAction(this, intent, percent))
            }
        }
    }
}
