/*
 * Builds the list of apps offered in the share sheet and sends the current item to the app the
 * user picks. All of the data comes from argMap, which callers must fill before any call.
 * getSortedShareInfoList and getShareInfoList ask PackageManager which activities accept a send of
 * image or video. shareTo then picks a branch by the chosen activity's class name. Depending on
 * the branch, it sends plain text, asks the Flutter side for snapshot images over
 * MethodChannelShare, or downloads and watermarks a video on a background coroutine before handing
 * it to a dedicated helper.
 */
package com.talrato.placey.share

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.content.pm.ResolveInfo
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.text.Html
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.talrato.app.util.StringUtils
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.channel.MethodChannelShare
import com.talrato.placey.util.WatermarkUtils

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.buffer
import okio.sink

object ShareUtils {
    private val TAG = "ShareUtils"
    /**
     * Shared request and result state for the whole singleton. Methods read keys such as type,
     * filePath, videoUrl, shareUrl, description and shareTitle, and they write shareToTracker and
     * error_code back for the caller. Because this is an object, entries stay in place from one
     * share to the next until they are overwritten.
     */
    var argMap: MutableMap<String, String?> = mutableMapOf()

    // 匹配google愛用的social在name 會被置頂
    val socialMap = mapOf(
        "WHATSAPPS" to "com.whatsapp.ContactPicker",
        "WHATSAPPS_1" to "com.whatsapp.contact.picker.ContactPicker",
        "IG_FEED" to "com.instagram.share.handleractivity.ShareHandlerActivity",
        "IG_STORY" to "com.instagram.share.handleractivity.StoryShareHandlerActivity",
        "MESSENGER" to "com.facebook.messenger.intents.ShareIntentHandler",
        "TIKTOK" to "com.ss.android.ugc.aweme.share.SystemShareActivity",
        "TWITTER" to "com.twitter.composer.ComposerActivity",
        "TWITTER_DM" to "com.twitter.app.dm.DMActivity",
        "REDDIT" to "com.reddit.sharing.ShareActivity",
        "DISCORD" to "com.discord.share.ShareActivity",
        "LINE" to "com.linecorp.line.share.common.view.FullPickerLaunchActivity",
        "LINE_KEEP" to "com.linecorp.linekeep.ui.KeepSaveActivity",
        "SNAPCHAT" to "com.snap.mushroom.MainActivity",
        "LINKEDIN" to "com.linkedin.android.publishing.sharing.SharingDeepLinkActivity",
        "LINKEDIN_DM" to "com.linkedin.android.publishing.sharing.MessagingDeepLinkActivity",
        "TELEGRAM" to "org.telegram.ui.LaunchActivity",
        "TUMBLR" to "com.tumblr.messenger.ChooseParticipantsActivity",
        "TUMBLR_DM" to "com.tumblr.messenger.ChooseParticipantsActivity"
    )

    /**
     * Returns the share targets in display order: the socialMap matches in map order, then the
     * other listed apps, then the preinstalled apps, plus an optional "more" placeholder. The
     * placeholder entries are bare ResolveInfo objects whose only content is activityInfo.name, so
     * callers must tell them apart by that name.
     */
    fun getSortedShareInfoList(context: Context, showMore: Boolean): MutableList<ResolveInfo> {
        val copySocialStore = ArrayList<ResolveInfo>()
        val moreApp = ArrayList<ResolveInfo>()
        val otherApp = ArrayList<ResolveInfo>()
        val sliceShareInfoList = ArrayList<ResolveInfo>()
        val sendIntent = Intent(Intent.ACTION_SEND)
        // Only the type value "spot" queries for video handlers; every other type, including a
        // missing one, queries for image handlers.
        val type = if (argMap["type"] == "spot") "video/*" else "image/*"
        sendIntent.type = type
        val packageManager = context.packageManager
        // With flags 0, this returns every activity that can accept the bare send intent with this
        // MIME type, across all installed packages.
        val resolveInfoList: MutableList<ResolveInfo> = packageManager?.queryIntentActivities(sendIntent, 0) as MutableList<ResolveInfo>
        resolveInfoList.let {
            for (resolveInfo in it) {
                // 過濾掉自己本身
                if ("com.talrato.placey" == resolveInfo.activityInfo.packageName) {
                    continue
                }

                val packageName = resolveInfo.activityInfo.applicationInfo.packageName
                // A non-zero result means the app is preinstalled or is an update of a
                // preinstalled app.
                val flag = (resolveInfo.activityInfo.applicationInfo.flags).and(ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                // Preinstalled apps whose package name contains one of the listed substrings are
                // treated like user-installed apps. For example, a preinstalled package with
                // "facebook" in its name goes to otherApp, while any other preinstalled app goes
                // to moreApp and ends up at the end of the list.
                if (flag > 0) {
                    if (packageName.contains("instagram") || packageName.contains("facebook")
                        || packageName.contains("whatsapp") || packageName.contains("twitter")
                        || packageName.contains("linecorp") || packageName.contains("linkedin")) {
                        otherApp.add(resolveInfo)
                    } else {
                        moreApp.add(resolveInfo)
                    }
                } else {
                    otherApp.add(resolveInfo)
                }
            }
        }

        // mapOf keeps insertion order, so the socialMap entries are placed in the order they are
        // declared, no matter how PackageManager ordered its results.
        socialMap.forEach {
            if (it.value == "dm") {
                val resolveInfo = ResolveInfo()
                val info = ActivityInfo()


                info.name = "dm"
                resolveInfo.activityInfo = info
                sliceShareInfoList.add(resolveInfo)

            } else if(it.value == "copyLink") {
                val resolveInfo = ResolveInfo()
                val info = ActivityInfo()


                info.name = "copyLink"
                resolveInfo.activityInfo = info
                sliceShareInfoList.add(resolveInfo)

            } else if(argMap["type"] != "hashtag" && argMap["type"] != "board" && it.value == "embed") {
                val resolveInfo = ResolveInfo()
                val info = ActivityInfo()


                info.name = "embed"
                resolveInfo.activityInfo = info
                sliceShareInfoList.add(resolveInfo)

            } else {
                // Compares the full activity class name, so a single package can add more than one
                // entry, for example both of the TWITTER and TWITTER_DM activities.
                for (resolveInfo in otherApp) {
                    if (resolveInfo.activityInfo.name == it.value) {
                        Log.d(TAG, "key ${it.key}")
                        if (it.key == "TIKTOK") { // TikTok不能分享profile & hashtag
                            if (argMap["type"] != "profile" && argMap["type"] != "hashtag") {
                                sliceShareInfoList.add(resolveInfo)
                            }
                            // Skips the shared add below for the TikTok entry, so for the profile
                            // and hashtag types TikTok is left out of the list entirely.
                            continue
                        }
                        sliceShareInfoList.add(resolveInfo)
                    }
                }
            }
        }

        // The rest of otherApp is every non-preinstalled (or listed preinstalled) app whose
        // activity is not a socialMap value. Without the removal, the matched apps would appear
        // twice.
        copySocialStore.addAll(otherApp)
        copySocialStore.removeAll {
            socialMap.containsValue(it.activityInfo.name)
        }

        sliceShareInfoList.addAll(copySocialStore)
        sliceShareInfoList.addAll(moreApp)

        val more = ResolveInfo()
        if (showMore) {
            // The "more" entry goes at index 7 when there are at least seven entries and is
            // appended otherwise. With 10 entries it becomes the eighth item and the old items 7
            // to 9 shift to 8 to 10. With 5 entries it lands at index 5, the end.
            if (sliceShareInfoList.size >= 7) {
                val info = ActivityInfo()
                info.name = "more"
                more.activityInfo = info
                sliceShareInfoList.add(7, more)
            }else {
                val info = ActivityInfo()
                info.name = "more"
                more.activityInfo = info
                sliceShareInfoList.add(more)
            }
        }

        return sliceShareInfoList
    }

    /**
     * Unsorted version of the query: it returns the PackageManager results in their original
     * order, without this app's own entries and, unless the type is "spot", without TikTok's share
     * activity.
     */
    fun getShareInfoList(context: Context): MutableList<ResolveInfo> {
        val sliceShareInfoList = ArrayList<ResolveInfo>()
        val sendIntent = Intent(Intent.ACTION_SEND)
        val isSpot = argMap["type"] == "spot"
        val type = if (isSpot) "video/*" else "image/*"
        sendIntent.type = type
        val packageManager = context.packageManager
        val resolveInfoList: MutableList<ResolveInfo> = packageManager?.queryIntentActivities(sendIntent, 0) as MutableList<ResolveInfo>
        resolveInfoList.let {
            for (resolveInfo in it) {
                // 過濾掉自己本身
                if ("com.talrato.placey" == resolveInfo.activityInfo.packageName) {
                    continue
                }

                Log.d(TAG, "name ${resolveInfo.activityInfo.name}")
                Log.d(TAG, "contains ${socialMap.containsValue(resolveInfo.activityInfo.name)}")

                // 圖要image不能挑tiktok
                if (!isSpot && "com.ss.android.ugc.aweme.share.SystemShareActivity" == resolveInfo.activityInfo.name) {
                    continue
                }

                sliceShareInfoList.add(resolveInfo)
            }
        }
        return sliceShareInfoList
    }

    /**
     * On API 23 and later, this returns true as soon as there is an active network and its
     * capabilities object is non-null; no individual capability is inspected. On older versions it
     * uses the deprecated NetworkInfo state, so "connecting" also counts as connected.
     */
    fun isNetworkConnected(context: Context): Boolean {
        var isConnected = false
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork: Network = cm.activeNetwork ?: return false
            val capabilities: NetworkCapabilities =
                cm.getNetworkCapabilities(activeNetwork) ?: return false
            isConnected = true
        } else if (cm.activeNetworkInfo != null) {
            val activeNetwork = cm.activeNetworkInfo
            isConnected = activeNetwork.isConnectedOrConnecting
        }

        return isConnected
    }

    /**
     * set image file data and type
     * @param fragment
     * @param intent
     * @param packageName
     * @param setData
     */
    fun setDataAndTypeForImageFile(fragment: BaseShareDialogFragment, intent: Intent, packageName: String, setData: Boolean = true) {
        // 加入需要分享的檔案，並加入權限才能做開啟
        val filePath = argMap["filePath"]
        // When filePath is absent, the intent is left unchanged and is sent without an attachment.
        filePath?.let {
            try {
                // The authority must match the FileProvider declared by the app. A file outside
                // that provider's configured paths makes this throw, and the catch below only
                // logs, so the intent still goes out, just without the stream.
                val uri = FileProvider.getUriForFile(fragment.requireContext(), "com.talrato.placey.fileprovider", File(it))
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                if (setData) {
                    intent.setDataAndType(uri,"image/*");
                }
                // The receiving package needs an explicit read grant to open the content URI. The
                // grant is tied to packageName, so it must be the same package the intent is aimed
                // at.
                fragment.context?.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

            } catch (e: Exception) {
                Log.d("robinShare", "setDataAndTypeForImageFile e:$e")
            }
        }
    }

    /**
     * Dispatches on the chosen activity's class name. Each branch sets shareToTracker for the
     * caller, and most branches dismiss the fragment when they finish. The snapshot and watermark
     * branches finish later in callbacks, and those callbacks run outside this method's try block.
     */
    fun shareTo(info: ResolveInfo, packageManager: PackageManager?, fragment: BaseShareDialogFragment, downloadViewModel: DownloadViewModel) {
        // Only failures raised while this method is running land in the catch at the bottom, which
        // shows a toast and dismisses. Exceptions inside the MethodChannel or download callbacks
        // are not caught here.
        try {
            // 點到facebook或facebookLite
            if (info.activityInfo.name == socialMap["FB_FEED_1"] || info.activityInfo.name == socialMap["FB_FEED_2"]) {
                Log.d(TAG, "CLICK FB_FEED_1, FB_FEED_2")
                val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(argMap["shareUrl"]))
                    .setQuote(argMap["description"].toString())
                    .build()
                fragment.let {
                    val shareDialog = ShareDialog(fragment)
                    if (ShareDialog.canShow(SharePhotoContent::class.java)) {
                        shareDialog.show(content)
                        argMap["shareToTracker"] = "Share_Facebook"
                        try {
                            fragment.dismiss()
                        } catch (e: Exception) {
                            Log.d(TAG, "shareToFacebook e:$e")
                        }
                    }
                }

            } else if (info.activityInfo.name == socialMap["IG_FEED"]) {
                // Non-video types ask the Flutter side for rendered snapshot images. The "spot"
                // type downloads and watermarks the video instead, and only when a network is
                // available.
                if (argMap["type"] != "spot") {
                    argMap["shareToTracker"] = "Share_Instagram"
                    downloadViewModel.setDownloadState(DownloadStatus.Downloading)
                    // The result object is the only continuation for this branch. Exactly one of
                    // success, error or notImplemented decides whether anything is shared and
                    // whether the dialog gets dismissed.
                    MethodChannelShare.invokeMethodWithResult(ShareInvokeEvent.Snapshot, object : MethodChannel.Result {
                        @SuppressLint("QueryPermissionsNeeded")
                        override fun success(result: Any?) {
                            downloadViewModel.setDownloadState(DownloadStatus.Complete)
                            // The success payload is taken to be a list of local file paths. A
                            // null or empty list still opens the chooser, with text only.
                            val filePaths = result as List<String>?
                            try {
                                if (packageManager != null) {
                                    // getPackageInfo throws NameNotFoundException when the package
                                    // is not installed. That jumps to the empty catch, skipping
                                    // the chooser, but the dismiss below still runs.
                                    packageManager.getPackageInfo("com.instagram.android", PackageManager.GET_META_DATA)
                                }
                                val appId: String = fragment.getString(R.string.facebook_app_id)
                                val sendIntent = Intent(Intent.ACTION_SEND)
                                    .setPackage("com.instagram.android")
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, argMap["description"] + "\n" + argMap["shareUrl"])
                                // Passes the facebook_app_id string resource under the
                                // "source_application" extra.
                                sendIntent.putExtra("source_application", appId)

                                // 加入需要分享的圖片，並加入權限才能做開啟
                                if (!filePaths.isNullOrEmpty()) {
                                    try {
                                        // Picks which snapshot to attach. With one or two paths,
                                        // the first one (index 0) is used. With three or more, the
                                        // third one (index 2) is used, so for a list of size 3
                                        // this is filePaths[2].
                                        val index = if (filePaths.size <= 2) 0 else 2
                                        val uri = FileProvider.getUriForFile(fragment.requireContext(), "com.talrato.placey.fileprovider", File(filePaths[index]))
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                        sendIntent.setDataAndType(uri, "image/*");
                                        fragment.context?.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                    } catch (e: Exception) {
                                        Log.d("robinShare", "setDataAndTypeForImageFile e:$e")
                                    }
                                }
                                // The chooser is still restricted to the package set on
                                // sendIntent. shareTitle is only the chooser's title, and a null
                                // value is passed through as is.
                                val intent = Intent.createChooser(sendIntent, argMap["shareTitle"])
                                fragment.startActivity(intent)
                            } catch (e: NameNotFoundException) {
                            }
                            // This dismiss runs whether or not the share went ahead, including
                            // when the package was missing.
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToInstagram e:$e")
                            }
                        }

                        override fun error(
                            errorCode: String,
                            errorMessage: String?,
                            errorDetails: Any?
                        ) {
                            // An error_code of "1" marks a failed snapshot request. The no-network
                            // paths below use "0" instead, so the caller can tell the two failure
                            // causes apart through errorCaught and argMap.
                            fragment.errorCaught = true
                            argMap["error_code"] = "1"
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToInstagram e:$e")
                            }
                        }

                        override fun notImplemented() {
                            fragment.errorCaught = true
                            argMap["error_code"] = "1"
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToInstagram e:$e")
                            }
                        }
                    })
                } else if (isNetworkConnected(fragment.requireContext())) {
                    // The download state is set before the async work starts; the callback sets
                    // Complete only on success.
                    downloadViewModel.setDownloadState(DownloadStatus.Downloading)
                    downloadAndAddWatermark(fragment.requireContext(), downloadViewModel) { file ->
                        if (file != null && fragment.isAdded) {
                            argMap["shareToTracker"] = "Share_Instagram"
                            downloadViewModel.setDownloadState(DownloadStatus.Complete)
                            shareToInstagram(fragment, file)
                        } else {
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToInstagram e:$e")
                            }
                        }
                    }
                } else {
                    // No network is reported as error_code "0", and nothing is downloaded.
                    fragment.errorCaught = true
                    argMap["error_code"] = "0"
                    try {
                        fragment.dismiss()
                    } catch (e: Exception) {
                        Log.d(TAG, "shareToInstagram e:$e")
                    }
                }
            } else if (info.activityInfo.name == socialMap["IG_STORY"]) {
                // Same flow as IG_FEED, but it builds a story intent and the spot path ends in
                // shareToInstagramStories.
                if (argMap["type"] != "spot") {
                    argMap["shareToTracker"] = "Share_Instagram"
                    downloadViewModel.setDownloadState(DownloadStatus.Downloading)
                    MethodChannelShare.invokeMethodWithResult(ShareInvokeEvent.Snapshot, object : MethodChannel.Result {
                        @SuppressLint("QueryPermissionsNeeded")
                        override fun success(result: Any?) {
                            downloadViewModel.setDownloadState(DownloadStatus.Complete)
                            val filePaths = result as List<String>?
                            try {
                                if (packageManager != null) {
                                    packageManager.getPackageInfo("com.instagram.android", PackageManager.GET_META_DATA)
                                }
                                val appId: String = fragment.getString(R.string.facebook_app_id)
                                // The action depends on how many snapshots came back. More than
                                // one path uses the story action, while one path or none falls
                                // back to a plain send.
                                val sendIntent = Intent(
                                    if (filePaths != null && filePaths.size > 1) "com.instagram.share.ADD_TO_STORY" else Intent.ACTION_SEND
                                )
                                    .setType("text/plain")
                                    .setPackage("com.instagram.android")
                                    .putExtra(Intent.EXTRA_TEXT, argMap["description"] + "\n" + argMap["shareUrl"])
                                sendIntent.putExtra("source_application", appId)
                                // 加入需要分享的圖片，並加入權限才能做開啟
                                if (!filePaths.isNullOrEmpty()) {
                                    try {
                                        val uri = FileProvider.getUriForFile(fragment.requireContext(), "com.talrato.placey.fileprovider", File(filePaths[0]))

                                        // With two or more paths, filePaths[0] becomes the
                                        // interactive_asset_uri extra and filePaths[1] becomes the
                                        // data URI used as the background. Each gets its own read
                                        // grant, and any further paths are ignored.
                                        if (filePaths.size > 1) {
                                            sendIntent.putExtra("interactive_asset_uri", uri);
                                            fragment.context?.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            val backgroundUri = FileProvider.getUriForFile(fragment.requireContext(), "com.talrato.placey.fileprovider", File(filePaths[1]))
                                            sendIntent.setDataAndType(backgroundUri, "image/*");
                                            fragment.context?.grantUriPermission("com.instagram.android", backgroundUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        } else {
                                            // A single image is attached as both EXTRA_STREAM and
                                            // data, just like the feed share.
                                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                            sendIntent.setDataAndType(uri,"image/*");
                                            fragment.context?.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        }
                                    } catch (e: Exception) {
                                        Log.d("robinShare", "setDataAndTypeForImageFile e:$e")
                                    }
                                }
                                val intent = Intent.createChooser(sendIntent, argMap["shareTitle"])
                                fragment.startActivity(intent)
                            } catch (e: NameNotFoundException) {
                            }
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToInstagram e:$e")
                            }
                        }

                        override fun error(errorCode: String,
                                           errorMessage: String?,
                                           errorDetails: Any?
                        ) {
                            fragment.errorCaught = true
                            argMap["error_code"] = "1"
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToInstagram e:$e")
                            }
                        }

                        override fun notImplemented() {
                            fragment.errorCaught = true
                            argMap["error_code"] = "1"
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToInstagram e:$e")
                            }
                        }
                    })
                } else if (isNetworkConnected(fragment.requireContext())) {
                    downloadViewModel.setDownloadState(DownloadStatus.Downloading)
                    // Same download, watermark and guard sequence as the feed branch, but the
                    // finished file goes to the story helper.
                    downloadAndAddWatermark(fragment.requireContext(), downloadViewModel) { file ->
                        if (file != null && fragment.isAdded) {
                            argMap["shareToTracker"] = "Share_Instagram"
                            downloadViewModel.setDownloadState(DownloadStatus.Complete)
                            shareToInstagramStories(fragment, file)
                        } else {
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToInstagram e:$e")
                            }
                        }
                    }
                } else {
                    fragment.errorCaught = true
                    argMap["error_code"] = "0"
                    try {
                        fragment.dismiss()
                    } catch (e: Exception) {
                        Log.d(TAG, "shareToInstagram e:$e")
                    }
                }

            } else if (info.activityInfo.name == "com.facebook.inspiration.shortcut.shareintent.InpirationCameraShareDefaultAlias"
                || info.activityInfo.name == "com.facebook.inspiration.platformsharing.activity.InpirationCameraShareDefaultAlias") {
                // Matches either of two activity class names in the facebook package family; both
                // lead to the same handling.
                Log.d(TAG, "CLICK FB_STORY_1 FB_STORY_2")
                if (argMap["type"] != "spot") {
                    // Images go through the Facebook SDK ShareDialog with a SharePhoto, not an
                    // intent. Only the first snapshot path is used.
                    MethodChannelShare.invokeMethodWithResult(ShareInvokeEvent.Snapshot, object : MethodChannel.Result {
                        @SuppressLint("QueryPermissionsNeeded")
                        override fun success(result: Any?) {
                            downloadViewModel.setDownloadState(DownloadStatus.Complete)
                            val filePaths = result as List<String>?
                            try {
                                val packageName = info.activityInfo.packageName
                                if (!filePaths.isNullOrEmpty()) {
                                    try {
                                        // The grant goes to the package of the chosen activity,
                                        // which the photo share can then read.
                                        val uri = FileProvider.getUriForFile(fragment.requireContext(), "com.talrato.placey.fileprovider", File(filePaths[0]))
                                        fragment.context?.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                        // The photo is only shown when ShareDialog reports that it
                                        // can display SharePhotoContent; otherwise nothing is
                                        // shared, and the later dismiss still runs.
                                        val content = SharePhoto.Builder()
                                            .setImageUrl(uri)
                                            .build();

                                        val contentPhoto = SharePhotoContent.Builder()
                                            .addPhoto(content).build()
                                        fragment.let {
                                            val shareDialog = ShareDialog(fragment)
                                            if (ShareDialog.canShow(SharePhotoContent::class.java)) {
                                                shareDialog.show(contentPhoto)
                                                argMap["shareToTracker"] = "Share_Facebook"
                                                try {
                                                    fragment.dismiss()
                                                } catch (e: Exception) {
                                                    Log.d(TAG, "shareToFb e:$e")
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Log.d("robinShare", "setDataAndTypeForImageFile e:$e")
                                    }
                                }
                            } catch (e: NameNotFoundException) {
                            }
                            // Runs after every success, including after the dismiss inside the
                            // ShareDialog block, so the fragment's dismiss can be reached twice
                            // here.
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToFb e:$e")
                            }
                        }

                        override fun error(
                            errorCode: String,
                            errorMessage: String?,
                            errorDetails: Any?
                        ) {
                            fragment.errorCaught = true
                            argMap["error_code"] = "1"
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToFb e:$e")
                            }
                        }

                        override fun notImplemented() {
                            fragment.errorCaught = true
                            argMap["error_code"] = "1"
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToFb e:$e")
                            }
                        }
                    })
                } else if (isNetworkConnected(fragment.requireContext())) {
                    // Video stories are downloaded and watermarked first and then sent through the
                    // story intent in shareToFacebookStories.
                    downloadViewModel.setDownloadState(DownloadStatus.Downloading)
                    downloadAndAddWatermark(fragment.requireContext(), downloadViewModel) { file ->
                        if (file != null && fragment.isAdded) {
                            argMap["shareToTracker"] = "Share_Facebook"
                            downloadViewModel.setDownloadState(DownloadStatus.Complete)
                            shareToFacebookStories(fragment, file)
                        } else {
                            try {
                                fragment.dismiss()
                            } catch (e: Exception) {
                                Log.d(TAG, "shareToFb e:$e")
                            }
                        }
                    }
                } else {
                    fragment.errorCaught = true
                    argMap["error_code"] = "0"
                    try {
                        fragment.dismiss()
                    } catch (e: Exception) {
                        Log.d(TAG, "shareToFb e:$e")
                    }
                }
            } else if(info.activityInfo.name == socialMap["WHATSAPPS"]) {
                Log.d(TAG, "CLICK WHATSAPPS")
                // This and the next branch send text plus the filePath image directly to a fixed
                // package name. The resolved activity is not used beyond matching.
                argMap["shareToTracker"] = "Share_WhatsApp"
                sendIntentToOtherApp(fragment, packageManager, "com.whatsapp", argMap["description"] + "\n" + argMap["shareUrl"])
            } else if (info.activityInfo.name == socialMap["MESSENGER"]) {
                Log.d(TAG, "CLICK MESSENGER")
                argMap["shareToTracker"] = "Share_FBMessanger"
                // The tracker value is written before the send, whether or not the package turns
                // out to be installed.
                sendIntentToOtherApp(
                    fragment,
                    packageManager,
                    "com.facebook.orca",
                    argMap["description"] + "\n" + argMap["shareUrl"]
                )
            } else if (info.activityInfo.name == socialMap["TIKTOK"]) {
                Log.d(TAG, "CLICK TIKTOK")
                argMap["shareToTracker"] = "Share_TikTok"
                // Only "spot" shares a watermarked video file. Every other type sends text and the
                // optional image to the com.ss.android.ugc.trill package.
                if (argMap["type"] == "spot") {
                    if (isNetworkConnected(fragment.requireContext())) {
                        downloadViewModel.setDownloadState(DownloadStatus.Downloading)
                        downloadAndAddWatermark(fragment.requireContext(), downloadViewModel) { file ->
                            if (file != null && fragment.isAdded) {
                                downloadViewModel.setDownloadState(DownloadStatus.Complete)
                                shareToTikTok(fragment, file)
                            } else {
                                try {
                                    fragment.dismiss()
                                } catch (e: Exception) {
                                    Log.d(TAG, "shareToTiktok e:$e")
                                }
                            }
                        }
                    } else {
                        fragment.errorCaught = true
                        argMap["error_code"] = "0"
                        try {
                            fragment.dismiss()
                        } catch (e: Exception) {
                            Log.d(TAG, "shareToTiktok e:$e")
                        }
                    }
                } else {
                    // Uses a fixed package name rather than the package of the resolved activity,
                    // so this only works when that package is installed.
                    sendIntentToOtherApp(
                        fragment,
                        packageManager,
                        "com.ss.android.ugc.trill",
                        argMap["description"] + "\n" + argMap["shareUrl"]
                    )
                }
            } else if (info.activityInfo.name == "com.google.android.apps.messaging.ui.conversationlist.VideoShareIntentActivity") {
                Log.d(TAG, "sms")

                // Text is routed to the default SMS app; no image is attached here. When there is
                // no default SMS package, this returns null and the dialog just closes.
                val packageName: String? = Telephony.Sms.getDefaultSmsPackage(fragment.requireActivity())
                if (packageName != null) {
                    try {
                        // ACTION_SENDTO with a bare "smsto:" URI leaves the recipient empty. The
                        // message text travels in the sms_body extra.
                        val intentSms = Intent(Intent.ACTION_SENDTO)
                            .setPackage(packageName)
                            .setData(Uri.parse("smsto:"))
                            .putExtra("sms_body", argMap["description"] + "\n" + argMap["shareUrl"])
                        fragment.startActivity(intentSms)
                        argMap["shareToTracker"] = "Share_Sms"
                        fragment.dismiss()
                    } catch (e: ActivityNotFoundException) {
                        fragment.dismiss()
                    }

                } else {
                    try {
                        fragment.dismiss()
                    } catch (e: Exception) {
                        Log.d(TAG, "shareToSms e:$e")
                    }
                }
             } else if (info.activityInfo.name == "com.google.android.gm.ComposeActivityGmailExternal") { // gmail
                 // The body is built as HTML and converted with Html.fromHtml, so newlines become
                 // <br/> and & in the URL becomes &amp;. For example, "Hi\nthere" turns into
                 // "Hi<br/>there" followed by the link and a fixed footer line.
                 Log.d(TAG, "Email")
                 //need this to prompts email client only
                 val emailDescription = String.format(
                     "%s<br/>%s<br/><br/>Viewtopia © 2019. All rights reserved.",
                     argMap["emailDescription"]?.replace("\n".toRegex(), "<br/>"),
                     argMap["shareUrl"]?.replace("&".toRegex(), "&amp;")
                 )
                 // A mailto: URI with ACTION_SENDTO restricts the chooser to email clients, even
                 // though the branch was reached through one specific email activity.
                 val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                     .putExtra(Intent.EXTRA_SUBJECT, argMap["emailTitle"])
                     .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailDescription))
                 fragment.startActivity(Intent.createChooser(emailIntent, "Send email..."))
                 argMap["shareToTracker"] = "Share_Gmail"
                 try {
                     fragment.dismiss()
                 } catch (e: Exception) {
                     Log.d(TAG, "shareToGMail e:$e")
                 }
             } else {
                 // Any other app gets a plain text share, tracked by its visible label. For
                 // example, an app labelled "Notes" records "Share_Notes".
                 val activityInfo = info.activityInfo
                 activityInfo?.let { activity ->
                     val applicationInfo: ApplicationInfo? = if (activity.packageName != null && packageManager != null) {
                         // getApplicationInfo throws NameNotFoundException for a package that is
                         // not installed, and that lands in the outer catch, which shows the
                         // toast.
                         packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
                     } else {
                         null
                     }
                     val appName: CharSequence? = if (applicationInfo != null && packageManager != null) {
                         packageManager.getApplicationLabel(applicationInfo)
                     } else {
                         null
                     }
                     argMap["shareToTracker"] = "Share_" + appName?.toString()
                     sendIntentToOtherApp(fragment, packageManager, activity.packageName, argMap["description"] + "\n" + argMap["shareUrl"])
                 }
             }
        } catch (e: Exception) {
            // Any synchronous failure in the branches above ends with a generic toast and the
            // dialog being dismissed.
            Toast.makeText(
                fragment.requireContext().applicationContext,
                "Sorry, something went wrong. Please try again.",
                Toast.LENGTH_SHORT
            ).show()
            fragment.dismiss()
        }
    }

    /**
     * Produces a watermarked copy of argMap's videoUrl and reports it on the main thread. The
     * callback receives the output file on success and null on every failure. When videoUrl is
     * absent, the method returns at once and the callback is never invoked.
     */
    private fun downloadAndAddWatermark(
        context: Context, downloadViewModel: DownloadViewModel, callback: (File?) -> Unit
    ) {
        val url = argMap["videoUrl"] ?: return
        // "http" also matches https. Remote URLs map to a cache file from FileSystem, and anything
        // else is treated as a local file path.
        val isURL = url.startsWith("http")
        val inputPath = if(isURL) FileSystem.getVideoUrlCacheFile(url) else File(url)
        // The output name is derived through StringUtils.toMD5 from the item id, so repeated
        // shares of the same id pass the same name to createTempFile.
        val outputPath = FileSystem.createTempFile(StringUtils.toMD5("share:${argMap["id"]}"), "mp4")
        // Metadata reads, the download and the watermarking all run off the main thread. Each
        // callback is re-dispatched to Main because the callers touch UI and the fragment.
        GlobalScope.launch(Dispatchers.IO) {
            // An existing input file, whether a cached download or a local file, skips the network
            // step entirely.
            if (inputPath.exists()) {
                val retriever = MediaMetadataRetriever()
                try {
                    // A file that MediaMetadataRetriever cannot open releases the retriever and
                    // reports null.
                    retriever.setDataSource(inputPath.path)
                } catch (e: Exception) {
                    retriever.release()
                    this.launch(Dispatchers.Main) { callback(null) }
                    return@launch
                }
                val dHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val dWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                // When width or height metadata is missing, callback gets null.
                if (dWidth == null || dHeight == null) {
                    retriever.release()
                    this.launch(Dispatchers.Main) { callback(null) }
                    return@launch
                }
                // The width and height are passed on to WatermarkUtils.mergeWatermark. The
                // retriever is released before the merge starts, since only these two values are
                // needed.
                val height = Integer.parseInt(dHeight)
                val width = Integer.parseInt(dWidth)

                retriever.release()
                // The merge reports a Boolean through its lambda: true hands outputPath to the
                // callback and false hands null. The input file is kept here, unlike in the
                // download branch.
                WatermarkUtils.mergeWatermark(
                    context,
                    inputPath.path,
                    outputPath.path,
                    width,
                    height,
                    argMap["ownerUid"].toString(),
                    downloadViewModel
                ) { result ->
                    this.launch(Dispatchers.Main) {
                        // Delivered through a child coroutine on Dispatchers.Main, because the
                        // merge lambda may run on any thread.
                        if (result) {
                            callback(outputPath)
                        } else {
                            callback(null)
                        }
                    }
                }
            } else {
                try {
                    // download runs synchronously on this IO coroutine and writes to the cache
                    // path. It calls the lambda only after the body has been fully written.
                    download(url, inputPath.path ?: "") { file ->
                        try {
                            val retriever = MediaMetadataRetriever()
                            retriever.setDataSource(file.path)
                            val dHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            val dWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            // Missing metadata deletes the downloaded file, so the next attempt
                            // downloads it again rather than reusing a file that cannot be read.
                            if (dWidth == null || dHeight == null) {
                                retriever.release()
                                file.delete()
                                this.launch(Dispatchers.Main) { callback(null) }
                                return@download
                            }
                            val height = Integer.parseInt(dHeight)
                            val width = Integer.parseInt(dWidth)

                            retriever.release()
                            WatermarkUtils.mergeWatermark(
                                context,
                                file.path,
                                outputPath.path,
                                width,
                                height,
                                argMap["ownerUid"].toString(),
                                downloadViewModel
                            ) { result ->
                                file.delete()
                                // The downloaded source is deleted before the result is posted, so
                                // only the watermarked output remains on disk.
                                this.launch(Dispatchers.Main) {
                                    if (result) {
                                        callback(outputPath)
                                    } else {
                                        callback(null)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure while reading metadata or starting the merge removes
                            // both files and reports null with a toast.
                            file.delete()
                            outputPath.delete()
                            this.launch(Dispatchers.Main) {
                                Toast.makeText(
                                    context.applicationContext,
                                    "Sorry, something went wrong. Please try again.",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                callback(null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures thrown by download itself, such as a non-success HTTP status or a
                    // socket timeout, end up here. The user sees the timeout message whatever the
                    // actual cause was.
                    outputPath.delete()
                    this.launch(Dispatchers.Main) {
                        Toast.makeText(
                            context.applicationContext,
                            "Sorry, download timeout. Please try again.",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        callback(null)
                    }
                }
            }
        }
    }


    /**
     * Blocking HTTP GET that streams the response body into path and then hands the file to
     * callback on the same thread. It must run off the main thread.
     */
    private fun download(url: String, path: String, callback: (File) -> Unit) {
        val client = OkHttpClient()
        val file = File(path)
        val request: Request = Request.Builder().url(url).build()
        // execute blocks until the response headers arrive and throws on connection errors, which
        // propagate to the caller.
        val response = client.newCall(request).execute()
        // A non-2xx status deletes any existing file at the path and throws, so the caller's catch
        // reports the failure.
        if (!response.isSuccessful) {
            file.delete()
            response.close()
            throw RuntimeException("OkHttp failed for some reason")
        }
        val sink = file.sink().buffer()
        try {
            // writeAll copies the whole body source into the file. A null body leaves the file
            // empty but still counts as a success.
            response.body?.source()?.let { sink.writeAll(it) }
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "download SocketTimeoutException $e")
            // A timeout part-way through removes the partial file before rethrowing, so a
            // truncated video is not treated as a cached copy later.
            file.delete()
            throw e
        } finally {
            // The sink and the response are closed on every path, including after a rethrow, so
            // callback only ever sees a closed, fully written file.
            sink.close()
            response.close()
        }
        // Exceptions thrown from callback propagate back to downloadAndAddWatermark's outer catch.
        callback(file)
    }

    private fun shareToInstagram(base: BaseShareDialogFragment, file: File) {
        try {
            Log.d(TAG, "shareToInstagram ${file.path}")
            val context = base.context
            if (context != null) {
                val packageName = "com.instagram.android"
                val uri = FileProvider.getUriForFile(context, "com.talrato.placey.fileprovider", file)
                val sendIntent = Intent(Intent.ACTION_SEND)
                    .setPackage(packageName)
                    .setType("video/*")
                    .putExtra(Intent.EXTRA_STREAM, uri)

                // The read grant lets the target package open the FileProvider URI. It is given
                // before the activity starts.
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val intent = Intent.createChooser(sendIntent, argMap["shareTitle"])
                base.startActivity(intent)
                base.dismiss()
            }
        } catch (e: Exception) {
            Log.d(TAG, "shareToInstagram e:$e")
        }
    }

    /**
     * Sends the video through the story action com.instagram.share.ADD_TO_STORY, with the share
     * URL as text and the app id as source_application.
     */
    private fun shareToInstagramStories(base: BaseShareDialogFragment, file: File) {
        Log.d(TAG, "shareToInstagramStories ${file.path}")
        try {
            val context = base.context
            if (context != null) {
                val packageName = "com.instagram.android"
                val uri = FileProvider.getUriForFile(context, "com.talrato.placey.fileprovider", file)
                val appId: String = context.getString(R.string.facebook_app_id)
                // setFlags here replaces every flag on the intent with the read-grant flag;
                // grantUriPermission below adds an explicit grant as well.
                val sendIntent = Intent("com.instagram.share.ADD_TO_STORY")
                    .setPackage(packageName)
                    .setDataAndType(uri, "video/*")
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_TEXT, argMap["shareUrl"])
                sendIntent.putExtra("source_application", appId)
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val intent = Intent.createChooser(sendIntent, argMap["shareTitle"])
                base.startActivity(intent)
                base.dismiss()
            }
        } catch (e: Exception) {
            Log.d(TAG, "shareToInstagram e:$e")
        }
    }

    /**
     * Sends the watermarked video with the share URL as text to the com.ss.android.ugc.trill
     * package through a chooser, then dismisses. Without a context it does nothing.
     */
    private fun shareToTikTok(base: BaseShareDialogFragment, file: File) {
        Log.d(TAG, "shareToTikTok ${file.path}")
        try {
            base.let {
                val context = base.context
                if (context != null) {
                    val packageName = "com.ss.android.ugc.trill"
                    val uri = FileProvider.getUriForFile(context, "com.talrato.placey.fileprovider", file)
                    // Here access to the URI relies only on the intent's stream extra; unlike the
                    // other helpers, there is no grantUriPermission call.
                    val sendIntent = Intent(Intent.ACTION_SEND)
                        .setPackage(packageName)
                        .setType("video/*")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_TEXT, argMap["shareUrl"])

                    val intent = Intent.createChooser(sendIntent, argMap["shareTitle"])
                    base.startActivity(intent)
                    base.dismiss()
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "shareToTikTok e:$e")
        }
    }

    /**
     * Sends the video to the com.facebook.stories.ADD_TO_STORY action with the app id extra. It
     * starts only when some activity resolves the intent, and it dismisses either way.
     */
    private fun shareToFacebookStories(base: BaseShareDialogFragment, file: File) {
        Log.d(TAG, "shareToFacebookStories ${file.path}")
        try {
            val context = base.context
            if (context != null) {
                val uri = FileProvider.getUriForFile(
                    context.applicationContext,
                    "com.talrato.placey.fileprovider",
                    file
                )
                val appId: String = context.getString(R.string.facebook_app_id)
                // No package is set, so any app that handles this action can receive it. setFlags
                // gives the receiver temporary read access to the data URI.
                val intent = Intent("com.facebook.stories.ADD_TO_STORY")
                    .setDataAndType(uri, "video/*")
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra("com.facebook.platform.extra.APPLICATION_ID", appId)
                    .putExtra(Intent.EXTRA_TEXT, argMap["shareUrl"])

                // resolveActivity returns null when nothing handles the action, and in that case
                // the share is silently skipped.
                val activityToOpen = context.packageManager.resolveActivity(intent, 0)
                activityToOpen?.let {
                    base.startActivityForResult(intent, 0)
                }
            }
            // Runs even when the context was null or nothing resolved, so the dialog always closes
            // when nothing threw.
            base.dismiss()
        } catch (e: Exception) {
            Log.d(TAG, "shareToFacebookStories e:$e")
        }
    }

    /**
     * Sends content as text to one package, with the filePath image attached when there is one,
     * then always tries to dismiss. A missing package skips the send without reporting an error.
     */
    private fun sendIntentToOtherApp(base: BaseShareDialogFragment, packageManager: PackageManager?, packageName: String, content: String) {
        try {
            if (packageManager != null) {
                // This is only an existence check: NameNotFoundException jumps past the send to
                // the empty catch. A null packageManager skips the check, and the send is tried
                // anyway.
                packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            }
            val sendIntent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(packageName)
                .putExtra(Intent.EXTRA_TEXT, content)

            setDataAndTypeForImageFile(base, sendIntent, packageName)
            base.startActivity(Intent.createChooser(sendIntent, argMap["shareTitle"]))
        } catch (e: NameNotFoundException) {
        }
        // Dismissal sits outside the send's try so that it also runs after NameNotFoundException;
        // it catches its own failures.
        try {
            base.dismiss()
        } catch (e: Exception) {
            Log.d(TAG, "sendIntentToOtherApp e:$e")
        }
    }
}
