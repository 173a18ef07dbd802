/*
 * Finishes an avatar save once the save call reports back. A failed save only hides the loading
 * indicator. A successful save deselects the save button and records each saved accessory in
 * history. It can also make the saved list the page's new baseline, then exports the avatar. The
 * export result leads either to an error toast or to a set-up alert followed by a rating alert.
 */
package com.talrato.placey.ui.avatar

import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.SetUpRecord
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.service.avatar.AvatarExporter
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.rounded.RoundedTextView
import com.talrato.sdk.callback.BooleanCallback

internal class SaveCallback(private val page: AvatarWardrobePage,
                   private val accessoryIds: List<String>, private val avatarManager: AvatarManager,
                   private val replaceOriginal: Boolean) : BooleanCallback() {
    override fun onSuccess(success: Boolean) {
        page.runWhenAdded {
            if (!success) {
                LoadingIndicator.hide()
                return@runWhenAdded
            }

            page.requireView().findViewById<RoundedTextView>(R.id.saveTextView).isSelected = false

            // Each id is added to history in list order, duplicates included; the isEmpty check
            // only skips an empty loop.
            if (!accessoryIds.isEmpty()) {
                for (id in accessoryIds) {
                    avatarManager.addAccessoryHistory(id)
                }
            }
            // The ids are copied into the same originalAccessoryIds list object, so anything
            // holding that list sees the new baseline.
            if (replaceOriginal) {
                page.originalAccessoryIds.clear()
                page.originalAccessoryIds.addAll(accessoryIds)
            }

            // The export result is wrapped in runWhenAdded again, because the page may be detached
            // by the time the export finishes.
            AvatarExporter.obtain(page.context!!).exportSelfAvatar(true) { result ->
                page.runWhenAdded {
                    onAvatarResult(result)
                }
            }
        }
    }

    private fun onAvatarResult(uploadResult: AvatarManager.UploadResult) {
        LoadingIndicator.hide()
        Analytics.logEvent("Avatar_save_changes")

        if (uploadResult.success) {
            val context = page.context!!

            // Raise the stored count to 1 if it is still 0
            if (UserPrefs.getInstance(context).count == 0) {
                UserPrefs.getInstance(context).count = 1
            }
            SetUpRecord.create(context).run {
                recordAction("SAVING_AVATAR")
                showSetUpAlertIfNeeded(page, "SAVING_AVATAR") {
                    // The rating prompt is considered only when the set-up alert callback reports
                    // true.
                    if (it) {
                        AppRater.newInstance(page.context!!).run {
                            increaseActionCount("SAVE_AVATAR")
                            showRatingAlertIfNeeded(page) {
                                // Reloads only when showRatingAlertIfNeeded reports false and the baseline was
                                // not replaced.
                                if (!it && !replaceOriginal) page.runOnMainThread { page.reloadAccessories() }
                            }
                        }
                    }
                }
            }
        } else {
            ToastUtils.show(page.context!!)
        }
    }
}
