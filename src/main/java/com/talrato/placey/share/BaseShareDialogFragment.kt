/*
 * Provides a bottom-sheet base for share dialogs, where a tapped share target is passed to
 * ShareUtils.shareTo. The exception is a "spot" share to one of four Instagram or Facebook feed
 * and story targets, which first goes through a storage-permission check. That target is stored in
 * requestPermissionInfo so the permission callback can finish the same share after the user
 * answers. On dismissal, MethodChannelShare receives Close or Error, depending on errorCaught.
 */
package com.talrato.placey.share

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.talrato.placey.R
import com.talrato.placey.channel.MethodChannelShare
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class BaseShareDialogFragment : BottomSheetDialogFragment() {
    companion object {
        const val PERMS_READ = 1337
        const val PERMS_WRITE = 1338
    }

    private val TAG = "BaseShareDialogFragment"

    /**
     * Assigned only in shareItemOnClick before requestPermissions runs; reading it before that
     * throws, because the lateinit is still unset.
     */
    lateinit var requestPermissionInfo: ResolveInfo
    /**
     * Read only in onDismiss, where true reports Error instead of Close.
     */
    var errorCaught = false

    /**
     * Scoped to this fragment by viewModels() and passed to every shareTo call in this class.
     */
    val downloadViewModel: DownloadViewModel by viewModels()

    /** The progress dialog a subclass shows; it goes with this fragment's view. */
    protected var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomDialogs)
    }

    open fun shareItemOnClick(info: ResolveInfo) {
        // Written to the shared ShareUtils.argMap before either branch runs, so both paths see it.
        ShareUtils.argMap["isShareClick"] = "Y"

        // Instagram and Facebook story targets need the spot image saved to storage first
        val shouldRequestPermission = info.activityInfo.name.let {
            it == ShareUtils.socialMap["IG_FEED"] ||
            it == ShareUtils.socialMap["IG_STORY"] ||
            it == ShareUtils.socialMap["FB_STORY_1"] ||
            it == ShareUtils.socialMap["FB_STORY_2"]
        }
        // Both conditions must hold; an IG_STORY target with any type other than "spot" skips the
        // permission path and shares at once.
        if (shouldRequestPermission && ShareUtils.argMap["type"] == "spot") {
            requestPermissionInfo = info
            requestPermissions()
        } else {
            ShareUtils.shareTo(info, context?.packageManager, this, downloadViewModel)
        }
    }

    fun requestPermissions() {
        when {
            // Below API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE at runtime;
            // from API 29 on, the else branch shares without asking.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                val writePermission = ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    // Resolves to the Fragment overload, so the answer comes back to this
                    // fragment's onRequestPermissionsResult with code PERMS_WRITE.
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMS_WRITE
                    )
                } else {
                    ShareUtils.shareTo(requestPermissionInfo, context?.packageManager, this, downloadViewModel)
                }
            }

            else -> ShareUtils.shareTo(requestPermissionInfo, context?.packageManager, this, downloadViewModel)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMS_READ -> {
            }
            PERMS_WRITE -> {
                // firstOrNull treats an empty result (an interrupted request) as not granted; when
                // not granted, nothing is shared.
                val isGranted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                if (isGranted) {
                    ShareUtils.shareTo(requestPermissionInfo, context?.packageManager, this, downloadViewModel)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Dismissed here so the dialog does not outlive the view, and nulled so a recreated view
        // starts with none.
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on each dismissal, sending one event per dismissal.
        MethodChannelShare.invokeMethod(if (errorCaught) ShareInvokeEvent.Error else ShareInvokeEvent.Close)
    }
}
