/*
 * Builds and shows the share sheet, then carries out the share once a target is picked.
 * showShareDialog queries activities that accept a video ACTION_SEND and reorders them with
 * sortSharedAppInfo, which also inserts a copy-link entry. It shows them in a horizontal list
 * inside a ConfirmDialog and adds a repost option when the content has a post. The dialog, the
 * target list and a cancel-tracking flag live in Ref holders shared with ShareAdapter, whose taps
 * call shareTo. shareTo builds the link and text from a ShareContent2, logs analytics through
 * trackShareSource and dispatches on the chosen activity's class name to an app-specific share
 * path.
 */
package com.talrato.placey.util

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Telephony
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.ui.share.ShareUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.StorageClient
import com.talrato.sdk.UserConfig
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

object ShareDialogUtils {

    /**
     * Exposed through getTag so that ShareAdapter logs under the same tag.
     */
    private val TAG = ShareDialogUtils::class.java.simpleName

    enum class ShareFrom {
        FROM_POST,
        FROM_FEED,
        FROM_OTHER
    }

    @JvmOverloads
    @JvmStatic
    fun showShareDialog(
        layerFragment: LayerFragment,
        shareContentProvider: ShareContent2,
        shareFrom: ShareFrom,
        onShow: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null,
        onRepost: ((reposted: Boolean) -> Unit)? = null
    ): ConfirmDialog {
        val context = layerFragment.requireContext()

        // Shared with the adapter, which updates them when an app is picked
        val shareDialog = Ref.ObjectRef<ConfirmDialog?>()
        val infoList = Ref.ObjectRef<List<ResolveInfo>>()
        infoList.element = arrayListOf()
        // trackCancel starts true and is cleared by an app pick or by the repost option, so the
        // dismiss handler logs Share_Cancel only for closes through neither path, such as the
        // Cancel button.
        val trackCancel = Ref.BooleanRef()
        trackCancel.element = true

        // The adapter starts empty and is filled below. layerFragment is passed both as the
        // fragment to share from and as the base adapter's parent fragment.
        val shareAppAdapter = ShareAdapter(
            context,
            infoList,
            layerFragment,
            shareContentProvider,
            trackCancel,
            shareDialog,
            layerFragment,
            arrayListOf()
        )


        val layout = FrameLayout(context).also {
            it.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            it.setPadding(0, DisplayUtils.dpToPx(16), 0, 0)
        }

        val recyclerView = AppRecyclerView(context).also {
            it.id = ViewCompat.generateViewId()
            it.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            it.adapter = shareAppAdapter
        }
        layout.addView(recyclerView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))

        // infoList keeps the unsorted query result, whose size the adapter logs. The adapter
        // itself receives the sorted copy, which includes the copy-link entry.
        infoList.element = queryShareTargets(context)

        shareAppAdapter.appendItems(sortSharedAppInfo(context, infoList.element))

        val builder = ConfirmDialog.ConfirmDialogBuilder(context).also {
            it.setTitle(R.string.share_to)
            it.setContentView(layout)
            it.setContentPadding(0, 0)

            // The repost option is added only for content built around a post. Its text and icon
            // follow the current isRepostedByMe state, with null treated as not reposted.
            val post = shareContentProvider.getPost()
            if (post != null) {
                val title: (reposted: Boolean) -> Int = { reposted ->
                    if (reposted)
                        R.string.reposted
                    else
                        R.string.repost
                }
                val icon: (reposted: Boolean) -> Int = { reposted ->
                    if (reposted)
                        R.drawable.ic_repost_f
                    else
                        R.drawable.ic_repost_s
                }
                var reposted: Boolean

                reposted = post.repost.isRepostedByMe == true
                it.setOptionText(title(reposted))
                it.setOptionIcon(icon(reposted))
                it.setOptionTextColor(R.color.label_l1)
                it.setOptionBackgroundColor(R.color.glass_special_options)

                it.setOptionListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        Analytics.logEvent("Share_Repost")
                        RepostHelper.toggleRepost(context, shareContentProvider.getPost())
                        // getPost() returns a val that was non-null when the option was built, so
                        // the !! holds. The state is read again after the toggle so that the icon
                        // and onRepost reflect it.
                        reposted = shareContentProvider.getPost()!!.repost.isRepostedByMe == true
                        shareDialog.element?.updateOptionIcon(icon(reposted))
                        onRepost?.invoke(reposted)
                        trackCancel.element = false
                        dialog?.dismiss()
                    }
                })
            }
            it.setNegativeText(R.string.cancel)
            it.setNegativeTextColor(R.color.label_l2)
            it.setNegativeBackgroundColor(R.color.backgrounds_evevated_1st)
            it.setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    dialog?.dismiss()
                }
            })
            // onCancel runs on every dismissal this listener reports, including after a pick or a
            // repost; only the analytics event depends on trackCancel.
            it.setOnDismissListener(object : ConfirmDialog.OnDismissListener {
                override fun onDismiss() {
                    onCancel?.invoke()
                    if (trackCancel.element) {
                        Analytics.logEvent("Share_Cancel")
                    }
                }
            })
            it.setCancelable(false)
        }

        // shareDialog is filled only after show() returns. Until then, the adapter's dismiss call
        // and the repost icon update go through ?. and do nothing.
        shareDialog.element = builder.show()

        Analytics.logEvent("Share_Main")

        return shareDialog.element!!
    }

    /**
     * Lists activities that accept ACTION_SEND with any video MIME type, in the order
     * PackageManager returns them. It drops those whose package is this app's own, so the app is
     * not offered as a target of itself.
     */
    fun queryShareTargets(context: Context): List<ResolveInfo> {
        val shareTargets = arrayListOf<ResolveInfo>()
        val intent = Intent(Intent.ACTION_SEND).also {
            it.type = "video/*"
        }
        val pm = context.packageManager
        val activityInfoList = pm.queryIntentActivities(intent, 0)
        for (info in activityInfoList) {
            Logger.debug(TAG, "test info packageName: ${info.activityInfo.packageName}")
            Logger.debug(TAG, "test info name: ${info.activityInfo.name}")
            Logger.debug(TAG, "test info resolvePackageName: ${info.resolvePackageName}")
            if (info.activityInfo.packageName == "com.talrato.placey") {
                continue
            }
            shareTargets.add(info)
        }
        return shareTargets
    }

    fun getTag(): String {
        return TAG
    }

    /**
     * Logs a platform event chosen by the target's activity class name. The two feed aliases map
     * to the same events, as do the two stories aliases. Share_ShareAll is logged on every call,
     * including for names that match no branch.
     */
    fun trackShareSource(context: Context, activityInfoName: String) {
        if (activityInfoName == "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias" || activityInfoName == "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAliasCustomization") {
            Analytics.logEvent("Share_Facebook")
            Analytics.logEvent("Share_FacebookFeed")
        } else if (activityInfoName == "com.facebook.inspiration.shortcut.shareintent.InpirationCameraShareDefaultAlias" || activityInfoName == "com.facebook.inspiration.platformsharing.activity.InpirationCameraShareDefaultAlias") {
            Analytics.logEvent("Share_Facebook")
            Analytics.logEvent("Share_FacebookStories")
        } else if (activityInfoName == "com.instagram.share.handleractivity.ShareHandlerActivity") {
            Analytics.logEvent("Share_Instagram")
            Analytics.logEvent("Share_InstagramFeed")
        } else if (activityInfoName == "com.instagram.share.handleractivity.StoryShareHandlerActivity") {
            Analytics.logEvent("Share_Instagram")
            Analytics.logEvent("Share_InstagramStories")
        } else if (activityInfoName == "com.ss.android.ugc.aweme.share.SystemShareActivity") {
            Analytics.logEvent("Share_TikTok")
        } else if (activityInfoName == "com.twitter.composer.ComposerActivity") {
            Analytics.logEvent("Share_Twitter")
        } else if (activityInfoName == "com.linecorp.line.share.common.view.FullPickerLaunchActivity") {
            Analytics.logEvent("Share_Line")
        } else if (activityInfoName == "com.whatsapp.ContactPicker") {
            Analytics.logEvent("Share_WhatsApp")
        } else if (activityInfoName == "com.facebook.messenger.intents.ShareIntentHandler") {
            Analytics.logEvent("Share_FBMessanger")
        } else if (activityInfoName == "com.snap.mushroom.MainActivity") {
            Analytics.logEvent("Share_Snapchat")
        } else if (activityInfoName == context.getString(R.string.copy_link)) {
            Analytics.logEvent("Share_Link")
        }
        Analytics.logEvent("Share_ShareAll")
    }

    /**
     * Returns at once if the fragment has no context. The link is getShareUrl plus a query for
     * some source types. For "hashtag" with timestamp 5 and user id 7, a link ending in
     * "hashtag/abc" becomes "hashtag/abc?t=5&userId=7", while "trending" gets the current time in
     * milliseconds instead.
     */
    fun shareTo(fragment: LayerFragment, item: ResolveInfo, shareContentProvider: ShareContent2) {
        val activityInfoName = item.activityInfo.name
        val context = fragment.context ?: return
        var shareUrl = shareContentProvider.getShareUrl(context)
        if (shareContentProvider.getSourceType() == "trending") {
            shareUrl += "?t=${System.currentTimeMillis()}"
        } else if (shareContentProvider.getSourceType() == "hashtag") {
            shareUrl += "?t=${shareContentProvider.getHashtagInfo()?.timestamp}&userId=${UserConfig.getUser().id}"
        }

        // The text targets receive the title and the link on two lines; the email and copy-link
        // branches build their own text from the link.
        val sharingText = "${shareContentProvider.getTitle()}\n$shareUrl"

        val activity = fragment.activity
        // Every share that gets this far raises the SHARE action count, but only the copy-link
        // branch asks the rater to show its alert.
        val rater = AppRater.newInstance(context)
                .also {
                    it.increaseActionCount("SHARE", null)
                }


        Logger.debug(TAG, "activityInfoName $activityInfoName")

        trackShareSource(context, activityInfoName)


        // With a post, ShareUtils.shareVideo hands a video file to the callback, and the callback
        // checks isAdded so that nothing is shared from a detached fragment. Without a post, the
        // text goes to the Instagram package.
        if (activityInfoName == "com.instagram.share.handleractivity.ShareHandlerActivity") {
            if (shareContentProvider.getPost() != null) {
                Logger.debug(TAG, "shareContentProvider.post not null")
                ShareUtils.shareVideo(fragment, shareContentProvider.getPost()!!) { file ->
                    if (fragment.isAdded) {
                        ShareUtils.shareToInstagram(fragment, file)
                    }
                }
            } else {
                ShareUtils.shareToApp(fragment, "com.instagram.android", sharingText)
            }
        } else if (activityInfoName == "com.instagram.share.handleractivity.StoryShareHandlerActivity") {
            if (shareContentProvider.getPost() != null) {
                ShareUtils.shareVideo(fragment, shareContentProvider.getPost()!!) { file ->
                    if (fragment.isAdded) {
                        ShareUtils.shareToInstagramStories(fragment, file)
                    }
                }
            } else {
                ShareUtils.shareToApp(fragment, "com.instagram.android", sharingText)
            }
        } else if (activityInfoName == "com.facebook.inspiration.shortcut.shareintent.InpirationCameraShareDefaultAlias" || activityInfoName == "com.facebook.inspiration.platformsharing.activity.InpirationCameraShareDefaultAlias") {
            // For the "profile" source, the ShareContent2 constructor already required a non-null
            // user, so getUser()!! holds here. The Facebook feed aliases have no branch of their
            // own and fall through to the generic share at the end.
            if (shareContentProvider.getSourceType() == "profile") {
                val isMe = shareContentProvider.getUser()!!.isMe
                Analytics.logEvent(if (isMe) "Profile_Hamburger_ShareFB" else "OthersProfile_MoreShareFacebook")
            }
            if (shareContentProvider.getPost() == null) {
                // share profile
                ShareUtils.shareToApp(fragment, item.activityInfo.packageName, sharingText)
            } else {
                ShareUtils.shareVideo(fragment, shareContentProvider.getPost()!!) { file ->
                    if (fragment.isAdded) {
                        ShareUtils.shareToFacebookStories(fragment, file)
                    }
                }
            }
        } else if (activityInfoName == "com.whatsapp.ContactPicker") {
            // This branch, Messenger and the final generic branch send sharingText to a package
            // through ShareUtils.shareToApp. A profile source first logs an event that differs for
            // one's own profile and another user's.
            if (shareContentProvider.getSourceType() == "profile") {
                val isMe = shareContentProvider.getUser()!!.isMe
                Analytics.logEvent(if (isMe) "Profile_Hamburger_ShareWhatsApp" else "OthersProfile_MoreShareWhatsApp")
            }
            ShareUtils.shareToApp(fragment, "com.whatsapp", sharingText)
        } else if (activityInfoName == "com.facebook.messenger.intents.ShareIntentHandler") {
            if (shareContentProvider.getSourceType() == "profile") {
                val isMe = shareContentProvider.getUser()!!.isMe
                Analytics.logEvent(if (isMe) "Profile_Hamburger_ShareMessenger" else "OthersProfile_MoreShareMessenger")
            }
            ShareUtils.shareToApp(fragment, "com.facebook.orca", sharingText)
        } else if (activityInfoName == "com.linecorp.line.share.common.view.FullPickerLaunchActivity") {
            if (shareContentProvider.getSourceType() == "profile") {
                val isMe = shareContentProvider.getUser()!!.isMe
                Analytics.logEvent(if (isMe) "Profile_Hamburger_ShareLine" else "OthersProfile_MoreShareLine")
            }
            try {
                // getPackageInfo throws NameNotFoundException when that package is absent, which
                // leads to the not-installed toast. URLEncoder turns spaces into '+' and the
                // newline into %0A, so "Hi there\nx" becomes "Hi+there%0Ax".
                activity!!.packageManager.getPackageInfo("jp.naver.line.android", PackageManager.GET_META_DATA)
                val lineUri = "line://msg/text/" + URLEncoder.encode(sharingText, "UTF-8")
                fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(lineUri)))
            } catch (e: PackageManager.NameNotFoundException) {
                ToastUtils.show(activity, R.string.app_not_install)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        } else if (activityInfoName == "com.google.android.apps.messaging.ui.conversationlist.VideoShareIntentActivity") {
            if (shareContentProvider.getSourceType() == "profile") {
                val isMe = shareContentProvider.getUser()!!.isMe
                Analytics.logEvent(if (isMe) "Profile_Hamburger_ShareMessage" else "OthersProfile_MoreShareMessage")
            }
            // The SMS intent is pinned to the default SMS app. If none is set, or if that app
            // cannot take ACTION_SENDTO with an smsto: URI, a not-installed toast is shown
            // instead.
            val defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(activity)
            if (defaultSmsPackage != null) {
                try {
                    val shareSms = Intent()
                        .setAction(Intent.ACTION_SENDTO)
                        .setPackage(defaultSmsPackage)
                        .setData(Uri.parse("smsto:"))
                        .putExtra("sms_body", sharingText)
                    fragment.startActivity(shareSms)
                } catch (e: ActivityNotFoundException) {
                    ToastUtils.show(activity, R.string.app_not_install)
                }

            } else {
                ToastUtils.show(activity, R.string.app_not_install)
            }
        } else if (activityInfoName == "com.google.android.gm.ComposeActivityGmailExternal") {
            if (shareContentProvider.getSourceType() == "profile") {
                val isMe = shareContentProvider.getUser()!!.isMe
                Analytics.logEvent(if (isMe) "Profile_Hamburger_ShareEmail" else "OthersProfile_MoreShareEmail")
            }
            // The text is parsed by Html.fromHtml, so a literal '&' would start an entity. For
            // example "?t=5&userId=7" becomes "?t=5&amp;userId=7". Newlines in the description
            // become <br/> because HTML collapses them.
            val shareUrlEmail = shareUrl.replace("&", "&amp;")
            // The description is HTML-escaped before its newlines become <br/>, so the inserted
            // tags survive while any markup in the description shows as plain text.
            val htmlString = String.format(
                "%s<br/>%s<br/><br/>Sharely © 2019. All rights reserved.",
                TextUtils.htmlEncode(shareContentProvider.getDescription()).replace("\n", "<br/>"), shareUrlEmail
            )

            // ACTION_SENDTO with a bare mailto: URI offers only email apps in the chooser. The
            // body is the Spanned that Html.fromHtml builds.
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, shareContentProvider.getSubject())
                .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlString))

            fragment.startActivity(Intent.createChooser(emailIntent, "Send email..."))
        } else if (activityInfoName == fragment.getString(R.string.copy_link)) {
            if (shareContentProvider.getSourceType() == "profile") {
                val isMe = shareContentProvider.getUser()!!.isMe
                Analytics.logEvent(if (isMe) "Profile_Hamburger_ShareLink" else "OthersProfile_MoreShareLink")
            }
            // Only the link is copied, without the title.
            val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("copy", shareUrl)
            clipboard.setPrimaryClip(clip)
            ToastUtils.show(activity, R.string.link_copied)
            rater.showRatingAlertForFragment(fragment, "SHARE")
        } else {
            ShareUtils.shareToApp(fragment, item.activityInfo.packageName, sharingText)
        }
    }

    /**
     * Returns a new list: the preferred targets that were found, in a fixed order, with the
     * copy-link entry after the first five names, then every other target in query order. For
     * input [X, Instagram feed, WhatsApp] the result is [WhatsApp, copy link, Instagram feed, X].
     * Absent names are skipped, and the input list is not changed.
     */
    fun sortSharedAppInfo(context: Context, infoList: List<ResolveInfo>): List<ResolveInfo> {
        val list = arrayListOf<ResolveInfo>()

        val tempList = arrayListOf<ResolveInfo>().also { it.addAll(infoList) }

        fun moveToFront(insertName: String) {
            for (i in 0 until tempList.size) {
                val info = tempList[i]
                if (info.activityInfo.name == insertName) {
                    list.add(info)
                    // The loop must stop after removing an item, because its range was fixed from
                    // the size before the removal and the next index could run past the end. Only
                    // the first match of each name moves.
                    tempList.remove(info)
                    break
                }
            }
        }

        moveToFront("com.whatsapp.ContactPicker")
        moveToFront("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias")
        moveToFront("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAliasCustomization")
        moveToFront("com.facebook.inspiration.shortcut.shareintent.InpirationCameraShareDefaultAlias")
        moveToFront("com.facebook.inspiration.platformsharing.activity.InpirationCameraShareDefaultAlias")
        // The copy-link entry is a bare ResolveInfo whose only set field is activityInfo.name, the
        // localized copy_link string; ShareAdapter and shareTo recognise it by that name. It is
        // always inserted, after whichever of the WhatsApp and Facebook targets were found.
        list.add(ResolveInfo().also { info ->
            info.activityInfo = ActivityInfo().also {
                it.name = context.getString(R.string.copy_link)
            }
        })
        moveToFront("com.instagram.share.handleractivity.ShareHandlerActivity")
        moveToFront("com.instagram.share.handleractivity.StoryShareHandlerActivity")
        moveToFront("com.facebook.messenger.intents.ShareIntentHandler")
        moveToFront("com.ss.android.ugc.aweme.share.SystemShareActivity")
        moveToFront("com.twitter.composer.ComposerActivity")
        moveToFront("com.snap.mushroom.MainActivity")
        moveToFront("com.linecorp.line.share.common.view.FullPickerLaunchActivity")

        list.addAll(tempList)

        return list
    }

    /**
     * Holds the icon and label views of a share_item row, looked up once when the holder is
     * created.
     */
    class ShareAppViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.shareAppIcon)
        private val label: TextView = view.findViewById(R.id.shareAppName)

        fun getIcon(): ImageView {
            return icon
        }

        fun getLabel(): TextView {
            return label
        }
    }

    /**
     * The source type picks the branch. "hashtag", "post" and "geoinfo" each need the matching
     * argument, and any other value, "profile" among them, needs a profile with a user. A missing
     * argument fails the !! and throws a NullPointerException during construction. In every
     * branch, title and subject get the same text.
     */
    class ShareContent2(
        context: Context,
        shareSourceType: String,
        post: Post? = null,
        geoInfo: GeoInfo? = null,
        profile: UserProfile? = null,
        hashtagInfo: HashtagInfo? = null
    ) {
        private val id: String
        private val title: String
        private val subject: String
        private val description: String
        private val sharePost: Post?
        private val shareUser: User?
        private val shareHashtag: HashtagInfo?
        private val shareSourceType: String

        init {
            sharePost = post
            shareUser = profile?.user
            shareHashtag = hashtagInfo
            this.shareSourceType = shareSourceType

            if (shareSourceType == "hashtag") {
                val hashtag = hashtagInfo!!
                val coverKey = "stk/${hashtag.post.displayResources.cover}"
                this.id = hashtag.text

                title = context.getString(R.string.share_out_profile, "#${hashtag.text}")
                subject = context.getString(R.string.share_out_profile, "#${hashtag.text}")
                // The hashtag description names the signed-in user and uses that user's post and
                // follower counts, not figures from the hashtag.
                description = "${context.getString(R.string.share_on_talrato, UserConfig.getUser().uid)}\n${context.getString(
                    R.string.share_email_description,
                    formatCompactNumber(UserConfig.getUserProfile().count.postCount),
                    formatCompactNumber(UserConfig.getUserProfile().count.followerCount)
                )}"
            } else if (shareSourceType == "post") {
                val post = post!!
                val postCoverKey = "stk/${post.displayResources.cover}"
                this.id = post.id

                title = context.getString(R.string.share_out_post, post.owner.uid)
                subject = context.getString(R.string.share_out_post, post.owner.uid)
                description = "${context.getString(R.string.share_on_talrato, post.owner.uid)}\n${post.description}"
            } else if (shareSourceType == "geoinfo") {
                val geoInfo = geoInfo!!
                val postCoverKey = "geo-p/${geoInfo.id}.jpg"
                this.id = geoInfo.id

                title = context.getString(R.string.share_out_location, geoInfo.name)
                subject = context.getString(R.string.share_out_location, geoInfo.name)
                description = "${context.getString(R.string.share_on_talrato, geoInfo.name)}\n${context.getString(R.string.share_email_description, formatCompactNumber(geoInfo.count.postCount), formatCompactNumber(geoInfo.count.followerCount))}"
            } else {
                val user = shareUser!!
                val userImageKey = "pfl-p/${user.id}.jpg"
                this.id = user.id

                title = context.getString(R.string.share_out_profile, user.uid)
                subject = context.getString(R.string.share_out_profile, user.uid)
                description = "${context.getString(R.string.share_on_talrato, user.uid)}\n${context.getString(R.string.share_email_description,
                    formatCompactNumber(profile!!.count.postCount),
                    formatCompactNumber(profile.count.followerCount))}"
            }
        }

        fun getTitle(): String {
            return title
        }

        fun getDescription(): String {
            return description
        }

        fun getSubject(): String {
            return subject
        }

        /**
         * Encodes the id for use as a URL path segment, so "a b#c" becomes "a+b%23c". UTF-8 is a
         * charset every Java runtime must support, so the fallback to the raw id is not expected
         * to run.
         */
        fun getEncodedId(): String {
            try {
                return URLEncoder.encode(id, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                return id
            }
        }

        fun getHashtagInfo(): HashtagInfo? {
            return shareHashtag
        }

        /**
         * No separator is added between the base URL and the source type: a base "B" with type
         * "post" and id "12" gives "Bpost/12".
         */
        fun getShareUrl(context: Context): String {
            return String.format("%s%s/%s", getBaseUrl(context), shareSourceType, getEncodedId())
        }

        fun getPost(): Post? {
            return sharePost
        }

        /**
         * The staging URL is used whenever no StorageClient instance exists, not only when it
         * reports non-production.
         */
        fun getBaseUrl(context: Context): String {
            val client = StorageClient.current()
            return context.getString(
                if (client != null && client.isProduction())
                    R.string.url_share_talrato
                else
                    R.string.url_share_talrato_stage
            )
        }

        /**
         * shareTo compares this raw string against "trending", "hashtag" and "profile". The
         * constructor sends any type other than hashtag, post and geoinfo down the profile branch,
         * so "trending" content also needs a profile.
         */
        fun getSourceType(): String {
            return shareSourceType
        }

        fun getUser(): User? {
            return shareUser
        }
    }
}
