/*
 * Lets the user edit a post that already exists, using the publish screen from BasePublishPage,
 * where most editing hooks are left empty. onCreate unwraps the post, keeps it unchanged and edits
 * a clone, and picks the video source. onFragmentCreated fills the caption and thumbnail, hides
 * the cover, mute, download and trim controls, and starts the video. onDoneClick copies the
 * caption tags and the privacy flag into the clone, fetches the terms and may show a terms dialog.
 * publish() then sends the post and, on success, sends a "modify" intent and finishes with
 * RESULT_OK.
 */
package com.talrato.placey.ui.publish

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.style.CharacterStyle
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.talrato.app.log.Logger
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.channel.MethodChannelVideoUtil
import com.talrato.placey.model.Tags
import com.talrato.placey.model.UpdatedTerms
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.TermsDialog
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.placey.widget.shadow.AppShadowLayout
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.callback.BooleanCallback
import com.ksyun.media.player.KSYTextureView
import org.parceler.Parcels

class EditPage : BasePublishPage() {

    companion object {
        /**
         * Used as the Logger tag in onLoadData and onCreate.
         */
        val TAG: String = EditPage::class.java.simpleName
        val CONFIG_VALUE = AppConfig.getInstance()
    }

    /**
     * Set in onCreate and never edited, so publish() can send the unchanged post beside the edited
     * clone; lateinit, so reading it before onCreate throws.
     */
    private lateinit var mOrigin: Post
    /**
     * Either a local proxy file path or the remote video URL, chosen in onCreate and given to
     * prepareVideo in onFragmentCreated.
     */
    private lateinit var mDataSource: String

    override fun onCoverClick() {
        // do nothing
    }

    override fun onPostDone() {
        // do nothing
    }

    /**
     * Returns early when file is null; otherwise the loader takes the post's sticker thumbnail
     * path and file, uses a white placeholder and the backgrounds_1st error colour, and binds to
     * view only when view is non-null.
     */
    override fun loadCoverImage(view: ImageView?, file: String?) {
        if (file == null) return

        val loader = ImageLoader.with(context)
        loader.from(FeedUtils.getStickerThumbnailPath(requireContext(), post.id))
        loader.to(file)
        loader.placeholder(ColorDrawable(Color.WHITE))
        loader.error(R.color.backgrounds_1st)
        if (view != null) loader.into(view)
    }

    override fun onDownloadClick() {
        // do nothing
    }

    override fun onTrimClick() {
        // do nothing
    }

    override fun onCaptionChanged() {
        // do nothing
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        // The base setup runs first, so the views looked up below already exist.
        super.onFragmentCreated(view, savedInstanceState)
        setScreenName("Post_More_EditView")

        setCaption(post.description)
        setThumbnail(FileSystem.getThumbnail(post.id).path)

        requireView().findViewById<LinearLayout>(R.id.coverButtonLayout).visibility = View.GONE
        requireView().findViewById<AppShadowLayout>(R.id.muteCheckBoxLayout).visibility = View.GONE
        requireView().findViewById<AppShadowLayout>(R.id.downloadButtonLayout).visibility = View.GONE
        requireView().findViewById<AppShadowLayout>(R.id.trimButtonLayout).visibility = View.GONE
        // Only layout params are changed here; the checkbox's state is read later in onDoneClick.
        requireView().findViewById<AppShadowLayout>(R.id.privateCheckBoxLayout).run {
            // anchor the private checkbox to the bottom of the action bar
            val lp = layoutParams as ConstraintLayout.LayoutParams
            // With the top constraint cleared, only the bottom constraint is left, so the view
            // lines its bottom up with the action bar instead of hanging below another view.
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET
            lp.bottomToBottom = this@EditPage.requireView().findViewById<HapticActionBar>(R.id.actionBar).id
            // The params were changed in place, so a new layout pass is needed for the move to
            // show.
            requestLayout()
        }

        // mDataSource is already set because onCreate runs before the view is created.
        prepareVideo(mDataSource)
    }

    override fun onLocationChanged() {
        // do nothing
    }

    override fun onLoadData() {
        // With a valid place name the post's own geo is used; the second argument is true only
        // when the post is not in a campaign.
        if (post.geo.hasValidName()) {
            setLocation(post.geo, !post.campaign.inCampaign())
        } else {
            LoadingIndicator.show(context)
            // The callback hides the indicator and only logs the device position when a service is
            // given; it does not set a location.
            LocationService.checkPermissionAndStart(requireActivity()) { service ->
                LoadingIndicator.hide()
                if (service != null) {
                    val lng = service.getCurrentLatLng()
                    Logger.debug(TAG, " - query by device location: $lng")
                }
            }
        }
        // Runs right away in both branches, without waiting for the location callback.
        setLoadCompleted(true)
    }

    private fun publish() {
        // The tags are taken again from the description that onDoneClick just set.
        val hashTags = Tags.getHashTags(post.description)
        val userTags = Tags.getUserTags(post.description)

        if (post._isMute) {
            Analytics.logEvent("Studio_Publish_MuteVideo")
        }

        LoadingIndicator.show(context)
        PostApi.publishPost(post, hashTags, userTags).then(object : BooleanCallback() {
            override fun onSuccess(isSuccess: Boolean) {
                if (isSuccess) {
                    // The steps run in order: send the edited and original posts in a "modify"
                    // intent, dismiss the indicator, return the edited post as the result, then
                    // close.
                    val task = {
                        startActivitySafely(Intent("ev.FeedUpdated")
                            .putExtra("action", "modify")
                            .putExtra("data", Parcels.wrap(post))
                            .putExtra("origin", Parcels.wrap(mOrigin)))

                        LoadingIndicator.dismiss()
                        setResult(Activity.RESULT_OK, bundleOf("data" to Parcels.wrap(post)))
                        finish()
                    }
                    UserConfig.getUser()
                    // The task is passed to runWhenAdded rather than run here inside the network
                    // callback.
                    runWhenAdded(task)
                } else {
                    // On a false result the indicator is hidden and the page stays open, so the
                    // user can try again.
                    LoadingIndicator.hide()
                }
            }
        })
    }

    override fun onDoneClick() {
        Analytics.logEvent("Post_More_EditPost")
        // The clone is updated before the terms request, so whichever path calls publish() sends
        // these values.
        post.description = getCaptionText()
        post.hashtags = Tags.getHashTags(post.description)
        post.usertags = Tags.getUserTags(post.description)
        post.isPrivate = (requireView().findViewById<AppCompatCheckBox>(R.id.privateCheckBox).isChecked)
        AccountApi.fetchTerms().then(object : ApiCallback<List<UpdatedTerms>>() {
            override fun onCompleted(agreements: List<UpdatedTerms>) {
                if (agreements.isNotEmpty()) {
                    // Only the term with id "free_boost_policy" is checked; any other terms in the
                    // list are ignored.
                    val term = agreements.find { agreement -> agreement.id == "free_boost_policy" }
                    if (term != null && term.agreedAt == "") {
                        runWhenAdded {
                            // The dialog is shown and publish() is called right after show()
                            // returns, inside the same block.
                            TermsDialog.factory.newDialog(context!!).also {
                                it.setTitle(R.string.legal_clicking_post)
                                it.setLinkProvider { listOf<Int>(R.string.url_user_tos) }
                                it.setBoldProvider { listOf<CharacterStyle>(StyleSpan(Typeface.BOLD)) }
                                it.show()

                                publish()
                            }
                        }
                        // The return stops the call below, so publish() runs exactly once on this
                        // path.
                        return
                    }
                }

                // Also covers an empty list, a missing term and a non-empty agreedAt.
                runWhenAdded { publish() }
            }
        })
    }

    /**
     * Back closes one layer at a time: first the caption input (showing the base layout again),
     * then the cover picker; only after that does the base handle it and the player get stopped
     * and reset. It always returns true.
     */
    override fun onBackPressed(): Boolean {
        val captionLayout = requireView().findViewById<ConstraintLayout>(R.id.captionInputLayout)
        if (captionLayout.visibility == View.VISIBLE) {
            requireView().findViewById<ConstraintLayout>(R.id.captionInputLayout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.baseLayout).visibility = View.VISIBLE
        } else if (requireView().findViewById<ConstraintLayout>(R.id.selectCoverLayout).visibility == View.VISIBLE) {
            requireView().findViewById<ConstraintLayout>(R.id.selectCoverLayout).visibility = View.GONE
        } else {
            super.onBackPressed()
            requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).run {
                stop()
                reset()
            }
        }
        return true
    }

    override fun publish2(showroom: ShowroomInfo?) {
        // nothing
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPrivacyChanged() {
        // do nothing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "data" argument must hold a wrapped Post. Edits go to the clone in post, while
        // mOrigin is kept for the "origin" extra in publish().
        mOrigin = Parcels.unwrap(requireArguments().getParcelable("data"))
        // Edits go to the clone, so mOrigin keeps the values it had before editing.
        post = mOrigin.clone()
        // When the proxy reports the URL as cached, the path of the proxy file is used; otherwise
        // the remote URL is used as it is.
        mDataSource = VideoDownloader.getVideoUrl(requireContext(), post.id).let { url ->
            if (MethodChannelVideoUtil.getProxy(requireContext()).isCached(url)) {
                FileSystem.create(MethodChannelVideoUtil.getProxy(requireContext()).getProxyUrl(url)).path
            } else {
                url
            }
        }
        setToolbarShown(true)
        Logger.debug(TAG, "onCreate { target: ${post.id}, place: ${post.geo.name} }")
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        // The menu is cleared and the toolbar hidden, so this page shows no toolbar actions of its
        // own.
        toolbar.clearMenu()
        toolbar.hide()
    }
}
