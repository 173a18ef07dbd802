/*
 * Builds the share page for a user profile. `open` stores the profile as a string argument, and
 * `onCreate` parses it back into `mUserProfile` and `mUser`, which every later override reads, so
 * `onCreate` must run before the view callbacks. `onCreate` also installs the content provider
 * that gives the base page its title, description, image path, id and path. The header shows
 * either a static headshot or, for other `hType` values, a frame taken from a downloaded headshot
 * video. Analytics names depend on whether the user is the viewer and whether the account is a
 * business one.
 */
package com.talrato.placey.ui.share

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.talrato.app.util.StringUtils
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.file.FileDownloadCallback
import com.talrato.placey.service.file.TransferTask
import com.talrato.placey.service.file.FileDownloader
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.VideoUtils
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareProfilePage : SharePage() {

    companion object Launcher {
        private val TAG = ShareProfilePage::class.java.simpleName

        /**
         * The profile goes in the page's arguments as JSON (its own parcel form keeps none of its
         * fields), so a page the system recreates still has it.
         */
        fun open(fragment: LayerFragment, userProfile: UserProfile) {
            Analytics.logEvent("Share_Prfl")
            // `onCreate` reads this same "profile" key, so the two keys must stay in step.
            fragment.startFragment(ShareProfilePage(), bundleOf("profile" to userProfile.toString()))
        }
    }

    /**
     * Both are set in `onCreate`; reading either one earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var mUserProfile: UserProfile
    lateinit var mUser: User

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first matching branch wins: with `isMe` and `isBiz` both true the name is
        // "BP_Hamburger_ShareView", not "ProfileShareView_Own".
        val traceWithDictionary = when {
            mUser.isMe && mUser.isBiz -> "BP_Hamburger_ShareView"
            mUser.isMe -> "ProfileShareView_Own"
            mUser.isBiz -> "OBP_More_ShareView"
            else -> "OthersProfileMore_ShareView"
        }

        Analytics.trackScreen(traceWithDictionary)

        // For business accounts the event name is the same whether or not the profile is the
        // viewer's own.
        if (mUser.isBiz) {
            Analytics.trackEvent("BP_Hamburger_ShareMain")
        } else {
            Analytics.trackEvent(if (mUser.isMe) "Profile_Hamburger_ShareMain" else "OthersProfile_MoreShareMain")
        }
    }

    // Removes the Instagram targets from the inherited list in place
    override fun loadShareTargets(): MutableList<ShareItem> {
        // `toMutableList` makes a new list, so the removals below change only this copy and leave
        // the list from `super` as it was.
        val list = super.loadShareTargets().toMutableList()
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.iconResId == R.drawable.instagram_button || item.iconResId == R.drawable.instagram_stories_button) {
                // Removing through the iterator avoids the `ConcurrentModificationException` that
                // removing inside a for-each loop would raise.
                iterator.remove()
            }
        }
        return list
    }

    override fun getShareText(): String {
        // Uses the same image path that the provider's `getImageUrl` returns.
        return "pfl-p/${mUser.id}.jpg"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `requireArguments` throws `IllegalStateException` if the page was started without
        // arguments.
        mUserProfile = Gson().fromJson(requireArguments().getString("profile"), UserProfile::class.java)
        mUser = mUserProfile.user

        // Each method reads `mUser` or `mUserProfile` when it is called, not when the provider is
        // created.
        shareContentProvider = object : ShareContentProvider {
            override fun getShareTitle() = getString(R.string.share_out_profile, mUser.uid)
            // Two lines joined by "\n": the invite naming `uid`, then the formatted post and
            // follower counts.
            override fun getDescription() =
                    getString(R.string.share_on_talrato, mUser.uid) + "\n" +
                    getString(R.string.share_email_description,
                            formatCompactNumber(mUserProfile.count.postCount),
                            formatCompactNumber(mUserProfile.count.followerCount))
            override fun getImageUrl() = "pfl-p/${mUser.id}.jpg"

            override fun getId() = mUser.id
            override fun getPath() = "profile"
        }
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.share_profile_view, parent, false)
    }

    override fun onBindContainerView(view: View) {
        // The comparison is on the string "0"; any other `hType`, null included, takes the video
        // path below.
        if ("0" == mUser.hType) {
            UserUtils.loadHeadshot(context!!, mUser, view.findViewById<ImageView>(R.id.iconImageView))
            Analytics.trackScreen("Share_Prfl")
            return
        }

        // `context!!` throws if the fragment is no longer attached.
        val url = UserUtils.getHeadshotVideoUrl(context!!, mUser.id)

        // The temp file is named by the MD5 of the URL with an empty suffix.
        FileDownloader.getOrCreate(context!!).enqueueDownload("video", url, FileSystem.createTempFile(StringUtils.toMD5(url), ""), object : FileDownloadCallback<TransferTask>() {
            override fun onComplete(task: TransferTask) {
                // Here the screen is tracked only when the download completes, not when it is
                // requested as in the static branch.
                Analytics.trackScreen("Share_Prfl")
                runOnMainThread { snapshotVideo(task.file, view.findViewById<ImageView>(R.id.iconImageView)) }
            }
        })
    }

    override fun onBindInfoView(view: TextView) {
        val target = mUser.uid
        // The uid is passed as the highlighted part, so it is marked inside the formatted
        // sentence.
        view.text = highlightText(getString(R.string.share_talrato_user, target), listOf(target))
    }

    // Shows a 320x320 frame of the video, stored beside it under the MD5 of its name
    @SuppressLint("StaticFieldLeak")
    private fun snapshotVideo(file: File, view: ImageView) {
        // The thumbnail is extracted on the Default dispatcher to keep that work off the main
        // thread.
        GlobalScope.launch(Dispatchers.Default) {
            val destFile = FileSystem.getChildFile(file.parentFile, StringUtils.toMD5(file.name))

            // An existing thumbnail is reused, so repeated binds of the same file skip the
            // extraction.
            if (!destFile.exists()) {
                VideoUtils.makeThumbnail(file.path, destFile.path, 0, 320, 320, 0)
            }

            // The `ImageView` must be updated on the main thread.
            withContext(Dispatchers.Main) {
                view.setImageURI(Uri.fromFile(destFile))
            }
        }
    }
}
