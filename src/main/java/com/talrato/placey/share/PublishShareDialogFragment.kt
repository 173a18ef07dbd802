/*
 * Shows a progress dialog for a share and starts a share to an app picked beforehand.
 * onViewCreated builds a dialog the user cannot cancel, colours it from the "isDarkMode" entry in
 * ShareUtils.argMap, and observes the download status from downloadViewModel to show, update or
 * close it. It then passes "shareAppName" from the same map to shareToApp. shareToApp either hands
 * over to the bottom sheet or resolves the target activity and calls ShareUtils.shareTo, asking
 * for permissions first for an IG_FEED spot share.
 */
package com.talrato.placey.share

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talrato.placey.R
import com.google.android.material.progressindicator.CircularProgressIndicator

class PublishShareDialogFragment : BaseShareDialogFragment() {
    private val TAG = "PublishShareDialogFragment"
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.layout_publish_share_dialog, container, false)
        initView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inflated with a null parent because the dialog, not this fragment's views, hosts the
        // layout; the dialog goes into the inherited progressDialog field.
        val progressDialogView = LayoutInflater.from(context).inflate(R.layout.layout_progress_dialog, null)
        val dialog = Dialog(requireActivity())
        progressDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets loader_bg set the visible box instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog cannot be cancelled by the user. A Complete or Error state dismisses it, and so
        // does the destruction of this fragment's view.
        dialog.setCancelable(false)
        dialog.setContentView(progressDialogView)
        val loaderBg = progressDialogView.findViewById<ConstraintLayout>(R.id.loader_bg)
        val loader = progressDialogView.findViewById<CircularProgressIndicator>(R.id.loader)
        val loading_msg = progressDialogView.findViewById<TextView>(R.id.loading_msg)
        val progress_text = progressDialogView.findViewById<TextView>(R.id.progress_text)
        // Only the exact value "Y" selects the dark colours; a missing key or any other value
        // gives the light set.
        if(ShareUtils.argMap.get("isDarkMode") == "Y") {
            loaderBg.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.backgrounds_evevated_dark_1st))
            loader.setIndicatorColor(resources.getColor(R.color.primary_dark_p1))
            loading_msg.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.label_dark_l1)))
            progress_text.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.label_dark_l2)))
        } else  {
            loaderBg.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.backgrounds_1st))
            loader.setIndicatorColor(resources.getColor(R.color.primary_p1))
            loading_msg.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.label_l1)))
            progress_text.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.label_l2)))
        }

        // The fragment is the lifecycle owner, and the observer is registered before shareToApp
        // runs below. Downloading shows the dialog, Progressing updates it, Complete and Error
        // close it, and Init only logs.
        downloadViewModel.getToolbarState().observe(this) { state ->
            when (state) {
                is DownloadStatus.Complete -> {
                    Log.d(TAG,"Complete")
                    dialog.dismiss()
                }
                DownloadStatus.Downloading -> {
                    Log.d(TAG,"Downloading")
                    loading_msg.text = "Downloading"
                    loader.isIndeterminate = true
                    // show dialog
                    dialog.show()
                }
                is DownloadStatus.Progressing -> {
                    Log.d(TAG,"Progressing ${state.progress}")
                    loading_msg.text = "Progressing..."
                    progress_text.text = "${state.progress}%"
                    // Indeterminate mode must be off for the set progress to be drawn. After
                    // incrementProgressBy(5) the indicator sits five above the reported value:
                    // progress 40 shows "40%" in the text and 45 on the indicator.
                    loader.isIndeterminate = false
                    loader.progress = state.progress
                    loader.incrementProgressBy(5)
                }
                is DownloadStatus.Error -> {
                    Log.d(TAG,"Error ${state.errorMessage}")
                    dialog.dismiss()
                }
                DownloadStatus.Init -> {
                    Log.d(TAG, "Init")
                }
            }
        }

        // share straight to the app that was picked beforehand
        val shareAppName = ShareUtils.argMap.get("shareAppName")
        if(shareAppName != null) {
            shareToApp(shareAppName as String)
        }
    }

    private fun shareToApp(appName: String) {
        // more is for ShareBottomSheetDialogFragment
        if(appName == "more")
        {
            // show bottom sheet dialog
            val bottomSheetDialog = ShareBottomSheetDialogFragment()
            // This fragment dismisses itself right after, so the bottom sheet is shown through the
            // parent's fragment manager.
            bottomSheetDialog.show(parentFragmentManager, "ShareBottomSheetDialogFragment",true)
            dismiss()
        } else {
            // get ResolveInfo with the given activity name
            ShareUtils.argMap.put("isShareClick", "Y")
            // If no installed share target has this activity name, a bare ResolveInfo holding only
            // the name is built, so shareTo still gets a non-null target; its package name stays
            // unset.
            val info = ShareUtils.getShareInfoList(requireContext()).firstOrNull { it.activityInfo.name == appName } ?: run {
                ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply {
                        name = appName
                    }
                }
            }
            if(appName == ShareUtils.socialMap.get("IG_FEED")) {
                // a spot shared to instagram feed needs permissions first
                if(ShareUtils.argMap.get("type") == "spot") {
                    // The target is kept in requestPermissionInfo for use after
                    // requestPermissions; no share starts on this path, while other IG_FEED types
                    // share at once.
                    requestPermissionInfo = info
                    requestPermissions()
                } else {
                    ShareUtils.shareTo(info, context?.packageManager, this, downloadViewModel)
                }
            } else {
                ShareUtils.shareTo(info, context?.packageManager, this, downloadViewModel)
            }
        }
    }


    private fun initView(view: View) {
    }
}
