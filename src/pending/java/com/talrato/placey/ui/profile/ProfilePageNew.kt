package com.talrato.placey.ui.profile

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.animation.Animation
import com.talrato.app.functions.Consumer
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.ui.biz.ClaimedPlaceManagementPage
import com.talrato.placey.ui.messsage.VerifyPage
import com.talrato.placey.util.Analytics
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig

class ProfilePageNew : LayerFragment() {

    /**
     * Receives profile events by action name. UI work goes through runWhenAdded, so it is skipped
     * or deferred while the fragment is not attached.
     */
    private val myBroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context : Context, intent: Intent){
            when (intent.action){
                "ev.InvalidateProfileHeadshot" ->
                    runWhenAdded{
                        if(topFragment !is VerifyPage){
                            if(user.isBiz() == true){
                                Analytics.logEvent("BP_HeadShotChanged")
                            }else{
                                Analytics.logEvent("Profile_HeadShotChanged")
                            }
                        }

                        postAction{
                            val hasAccesstoken = prefs().hasAccessToken()

                            prefs().setHeadshotUpdated(true)
                            refreshHeadshot()

                            if(user.isBiz() == false) setMapLoading(true)
                            else if(!hasAccesstoken) reloadBizData()
                        }
                    }
                "ev.InvalidateProfileUidOrPassword" ->
                    runWhenAdded{
                        postAction{
                            runRefreshUidModified()

                            val prefs = prefs()
                            val hasAccesstoken = prefs.hasAccessToken()

                            // A missing extra counts as false. A present extra counts as true
                            // unless it reads false, because the default here is true.
                            if(intent.hasExtra("uidModified") == true && intent.getBooleanExtra("uidModified", true) != false){
                                callApplyProfile(UserConfig.getUserProfile())
                                reloadPage()
                                reloadContent()
                                // The flag is set on both profile copies so the page and
                                // userProfile agree.
                                profile.privateInfo.isUidModified = true
                                userProfile.getProfile().privateInfo.isUidModified = true
                            }

                            if(intent.hasExtra("passwordModified") == true && intent.getBooleanExtra("passwordModified", true) != false){
                                profile.privateInfo.isPasswordModified = true
                                userProfile.getProfile().privateInfo.isPasswordModified = true
                            }

                            // For non-biz users, map loading follows whether an access token was
                            // present when this action ran.
                            if(user.isBiz() == false)  setMapLoading(hasAccesstoken)
                            else reloadBizData()
                        }
                    }
                "ev.HashtagFollowStatusChanged" -> getProfileObservable()
                "ev.CheckProfileHeadshot" -> updateLoadingState(true)
                "ev.InvalidateProfileBackground" -> getProfileObservable()
                "ev.AccountStatusChanged", "ev.InvalidateProfilePrivateEmail" ->{
                    // The cached user and profile are replaced even when the fragment is detached.
                    // Only the page reload waits for attachment.
                    user = UserConfig.getUser()
                    profile = UserConfig.getProfile()
                    runWhenAdded{ reloadPage() }
                }
                "ev.InsightBadgeCheck" -> runWhenAdded{ runRefreshUidModified() }
                "ev.GeoinfoUnclaimed" ->{
                    reloadProfileData()
                    refreshTips(true)
                }
                "ev.GeoinfoUnclaimedAll" ->{
                    popNestedFragmentsWith(null)
                    getProfileObservable().then(object : ApiCallback<UserProfile>(){
                        override fun onCompleted(userProfile: UserProfile){
                            runWhenAdded{
                                updateLoadingState(false)

                                val result = ClaimedPlaceManagementPage.CampaignResult.NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS
                                // When the campaign-result extra is missing, it defaults to the
                                // NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS ordinal and takes the first
                                // branch.
                                val mystring = if(intent.getIntExtra("BUNDLE_KEY_CAMPAIGN_RESULT", result.ordinal) == result.ordinal)
                                    context.resources.getString(R.string.unclaimed_geoinfos_thank_you, user.uid)
                                else
                                    context.resources.getString(R.string.unclaimed_geoinfos_thank_you, user.uid)

                                // A new dialog is built only when none is showing, so repeated
                                // events never stack dialogs.
                                if(dialog == null || dialog?.isShowing == false){
                                    // Not cancelable, so only the OK button, through
                                    // DismissOnClickListener, closes it.
                                    dialog = AlertDialog.Builder(activity).setMessage(mystring).setPositiveButton(R.string.ok, DismissOnClickListener).setCancelable(false).create()
                                    dialog?.show()
                                }

                            }

                        }

                    })
                }
                "ev.GeoinfoClaimed" ->{
                    user.level = 3
                    updateLoadingState(true)
                }
                "ev.UserRefresh" ->{
                    if(intent.hasExtra("upgrade_biz") && intent.getBooleanExtra("upgrade_biz", false)){
                        setEditing(true)
                        runWhenAdded{
                            requireView().findViewById<View>(R.id.promptsLayout).visibility = View.GONE
                            requireView().findViewById<View>(R.id.upgradeAccountLayout).visibility = View.GONE
                            requireView().findViewById<View>(R.id.upgradeAccountBottomDivider).visibility = View.GONE
                        }

                        setFirstLoad(true)
                    }

                    // This runs for every UserRefresh, whether or not the upgrade_biz flag is set.
                    getProfileObservable().then(UserProfileSyncCallback(this@ProfilePageNew))
                }
                "ev.GeoinfoCollected" ->{
                    intent.getBooleanExtra("result", false)
                    runWhenAdded{ reloadPage() }
                }
                "ev.RepostUpdated" ->
                    getProfileObservable().then(object : ApiCallback<UserProfile>(){
                        override fun onCompleted(userProfile: UserProfile){
                            postDelayedAction({ refreshTips(true) }, 500L)
                        }

                    })

                "ev.FeedUploading" -> dispatchUploadEvent(intent)
                "ev.FFMpegConvertProgress" ->{
                    // Progress is 0 when the extra is missing.
                    val progress = intent.getIntExtra("BUNDLE_KEY_PROGRESS", 0)

                    runWhenAdded{
                        // A missing capture type defaults to 4097 and is handled like an explicit
                        // 4097.
                        if(intent.getIntExtra("BUNDLE_KEY_CAPTURETYPE", 4097) == 4097){
                            onHideAddProfilePic()
                            setPageIndex(progress)
                        }
                    }
                }
            }
        }
    }

    /**
     * A Consumer that ignores the animation it is given, including null.
     */
    object NoOpAnimationConsumer : Consumer<Animation>{
        override fun accept(t: Animation?){
        }
    }

    /**
     * A single stateless listener shared by every dialog. It only dismisses the dialog that was
     * clicked.
     */
    object DismissOnClickListener : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface, which: Int){
            dialog.dismiss()
        }
    }
}
