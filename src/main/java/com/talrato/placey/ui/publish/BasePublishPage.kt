/*
 * A fragment base class for the video publish screen. It plays a looping, muted or unmuted
 * preview, edits the caption with hashtag and @mention autocomplete, picks a place through a
 * picker activity and an add-place page, shows fading alerts for mute and privacy toggles, and can
 * start a pre-upload through the subclass's publish2. The caption watcher records the tag span in
 * startOfTag/endOfTag, which insertHashtag and insertUserMention later rewrite. It also feeds
 * queryHashtagList, which waits for a location before querying and then resumes from setLocation.
 * Subclasses supply publishing, cover loading and the button handlers.
 */
package com.talrato.placey.ui.publish

import com.talrato.app.base.DataCache
import com.talrato.app.util.RequestCode
import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.marginEnd
import androidx.core.view.marginStart
import com.talrato.app.log.Logger

import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.ui.poieditor.AddPoiPage
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.util.KeyboardUtil
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.AppEditText
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.Geo
import com.google.android.gms.maps.model.LatLng
import com.ksyun.media.player.IMediaPlayer
import java.util.LinkedHashMap
import kotlin.math.ceil
import kotlinx.android.synthetic.main.publish_page.*
import org.parceler.Parcels

/**
 * Subclasses implement the abstract hooks. The layout's views are reached through synthetic
 * properties, so most methods here must run only while the view exists.
 */
abstract class BasePublishPage : LayerFragment(R.layout.publish_page, false) {

    companion object {
        internal val TAG = BasePublishPage::class.java.simpleName
        /**
         * Both codes are generated once per process. They tell the place-picker result in
         * onActivityResult apart from the add-place page's result.
         */
        private val PLACE_PICKER_REQUEST_CODE = RequestCode.generate()
        private val ADD_POI_REQUEST_CODE = RequestCode.generate()
    }

    /**
     * startPreUpload moves this from IDLE to CHECK. It stays CHECK once publish2 has been called,
     * until a subclass changes it or calls resetPreUploadStatus.
     */
    protected var preUploadStatus = PreUploadStatus.IDLE

    enum class PreUploadStatus {
        IDLE,
        CHECK,
        UPLOADING
    }

    /**
     * setLocation replaces geo with a clone of the chosen place. isPrivate seeds the private
     * checkbox in onFragmentCreated.
     */
    protected var post: Post = Post()
    /**
     * The last value given to setLocation, possibly null. queryHashtagList only sends a request
     * while it is non-null.
     */
    internal var location: GeoInfo? = null
    /**
     * Set to true by caption edits, mute and privacy toggles, and place selection. It is never
     * cleared here.
     */
    internal var dirty = false
    /**
     * Set when a hashtag query was asked before any location existed. setLocation clears it and
     * reruns the query with an empty prefix.
     */
    protected var isWaitingHashtags = false
    /**
     * The index of the '@' or '#' that starts the word being typed, set by the caption watcher.
     * endOfTag is the exclusive end of the typed text. Both start at 0, which insertHashtag treats
     * as "no active tag".
     */
    private var startOfTag = 0
    private var endOfTag = 0
    /**
     * The last prefix queried. queryHashtagList skips a repeat of the same prefix, and
     * setTagMode(0) resets it to null so the same prefix can be queried again.
     */
    internal var hashtagQuery: String? = null
    /**
     * A one-shot flag. The next onTextChanged consumes it and returns early, so text set by
     * setCaption does not mark the page dirty or open a picker.
     */
    private var ignoringTextChange = false
    protected var isPlaceFound = false
    internal var placeNameHistory: MutableList<String> = arrayListOf()
    /**
     * Insertion-ordered map keyed by place name, filled from saved files in loadGeoHistory. It is
     * passed to the picker and scanned by findGeoInfoNear.
     */
    private var geoHistory = LinkedHashMap<String, GeoInfo>()
    /**
     * Maps tag text to its post count, stored as a string. It is loaded from prefs, and
     * updateHashtagCounts saves it back when a count changes.
     */
    internal var hashtagHistory = LinkedHashMap<String, String>()
    /**
     * Merged by updateHashtagCounts. While it is empty and the hashtag button is visible,
     * queryHashtagList shows the loading spinner.
     */
    internal val hashtagList: MutableList<HashtagInfo> = arrayListOf()
    private var privacyChanged = false
    private var placePickerDisabled = false
    internal var tagInserted = false

    internal var pendingId: Int? = null
    /**
     * At most one delayed hashtag or user request is pending. Each new query removes the previous
     * one before posting its own.
     */
    private var pendingQuery: Runnable? = null
    private var thumbnail: String? = null
    /**
     * onInvalidateToolbar reads this and then sets it to true. Only an invalidation made while it
     * is false can hide the toolbar.
     */
    private var toolbarShown = false

    /**
     * The selected look means "can post". It needs both the given flag, such as the network state
     * from the broadcast, and a valid position in post.geo. startPreUpload relies on this selected
     * state.
     */
    protected open fun updatePostEnabled(isEnabled: Boolean) {
        postButton.isSelected =
            isEnabled && post.geo.hasValidPosition()
    }

    /**
     * Does nothing when offline or when the picker is disabled. Otherwise it sends the current
     * geo, the optional thumbnail, the keyword, the already-added places and the geo history. The
     * result returns to onActivityResult under PLACE_PICKER_REQUEST_CODE.
     */
    open fun startPlacePicker(keyword: String = "", addedGeoInfos: ArrayList<GeoInfo> = ArrayList()) {
        if (NetworkUtils.isConnected(context) && !placePickerDisabled) {
            val intent = Intent(activity, PlacePickerActivity::class.java).apply {
                thumbnail?.let {
                    putExtra("thumbnail", it)
                }
            }
            Logger.debug(TAG, "* Find location keyword:$keyword addedGeoInfos:${addedGeoInfos.size}")
            Logger.debug(TAG, "* Find location from feed: x:${post.geo.place.x} y:${post.geo.place.y} geo:${post.geo}")
            intent.putExtra("location", Parcels.wrap(post.geo))
            // The "position" extra is only added when the place has a valid position. The place's
            // y is passed as latitude and x as longitude.
            if (post.geo.hasValidPosition()) {
                intent.putExtra(
                    "position",
                    Parcels.wrap(LatLng(post.geo.place.y.toDouble(), post.geo.place.x.toDouble()))
                )
            }
            intent.putExtra("keyword", keyword)
            intent.putExtra("added_geo_list", Parcels.wrap(addedGeoInfos))
            intent.putExtra("geo_history_list", Parcels.wrap(geoHistory))
            startActivityForResult(intent, PLACE_PICKER_REQUEST_CODE)
        }
    }

    /**
     * Inserts "#" at the cursor. It adds a leading space when text exists before the cursor and
     * the caption's last character is neither a space nor a newline. For example, with caption
     * "hi" and the cursor at the end, the caption becomes "hi #".
     */
    protected fun insertHashtagSymbol() {
        Analytics.logEvent("Studio_Publish_EditCaptionHashtagIcon")
        val selectionStart = captionInputEditText.selectionStart
        val front = captionInputEditText.text?.subSequence(0, selectionStart)?.toString()
        captionInputEditText.text?.let { it.subSequence(selectionStart, it.length).toString() }
        var symbol = "#"
        if (front != null && front.isNotEmpty()) {
            val lastChar = captionInputEditText.text!!.last()
            if (lastChar != ' ' && lastChar != '\n') {
                symbol = " #"
            }
        }
        // Inserting the text already runs the caption watcher, which detects the new '#' and
        // queries an empty prefix. When a location is set, the repeat query below is skipped
        // because hashtagQuery already holds "".
        captionInputEditText.text?.insert(front?.length ?: 0, symbol)
        hashtagPicker.clearItems()
        queryHashtagList("")
    }

    internal abstract fun onPostDone()

    /**
     * Registered in onFragmentCreated for "ev.NetworkStateChanged". A broadcast without the
     * "connected" extra counts as disconnected and deselects the post button.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.NetworkStateChanged" -> {
                    updatePostEnabled(intent.getBooleanExtra("connected", false))
                }
            }
        }
    }

    protected abstract fun publish2(showroom: ShowroomInfo?)

    /**
     * Asks for storage write permission, with a rationale string, before scaling the video from
     * the request callback.
     */
    fun downloadVideo(task: PublishTask) {
        val builder = PermissionRequest2.Builder(requireActivity())
        builder.addPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            R.string.permission_storage_rationale
        )
        builder.request { _, _ ->
            scaleVideo(task)
        }
    }

    /**
     * isDownloading stays true until PostUtils invokes the completion lambda. The mute checkbox's
     * current state is passed along with the source and target paths.
     */
    internal fun scaleVideo(task: PublishTask) {
        task.isDownloading = true
        PostUtils.scaleVideo(
            requireContext(),
            task.originalVideo,
            task.scaledVideo,
            muteCheckBox.isChecked
        ) {
            task.isDownloading = false
        }
    }

    open protected abstract fun onDoneClick()
    open protected abstract fun onDownloadClick()
    open protected abstract fun onCoverClick()
    open protected abstract fun onLocationChanged()
    internal abstract fun onCaptionChanged()
    open protected abstract fun onPrivacyChanged()
    open protected abstract fun onTrimClick()

    /**
     * Rebuilds the caption in two passes. The first joins non-empty space-separated words with
     * single spaces. The second joins non-empty lines with single newlines. For example, "  a   b
     * \n\n c " becomes "a b \n c". Spaces next to newlines survive, but blank lines and runs of
     * spaces do not.
     */
    fun getCaptionText(): String {
        val captionText = captionInputEditText?.text?.trim() ?: ""
        var text = ""
        captionText.split(" ").forEach { s ->
            if (!TextUtils.isEmpty(s)) {
                text = if (TextUtils.isEmpty(text)) {
                    s
                } else {
                    "$text $s"
                }
            }
        }
        var result = ""
        text.split("\n").forEach { s ->
            if (!TextUtils.isEmpty(s)) {
                result = if (TextUtils.isEmpty(result)) {
                    s
                } else {
                    "$result\n$s"
                }
            }
        }
        return result
    }

    protected fun getHashtagHistory(): LinkedHashMap<String, String> {
        return hashtagHistory
    }

    protected fun getHashtagList(): List<HashtagInfo> {
        return hashtagList
    }

    /**
     * Returns the last entry, in insertion order, whose GeoUtils.distanceBetween from position is
     * at most 500. This is not necessarily the closest one. It returns null when the history is
     * empty or no entry is in range.
     */
    protected fun findGeoInfoNear(position: LatLng): GeoInfo? {
        return if (geoHistory.size == 0) {
            null
        } else {
            var geo: GeoInfo? = null
            for (entry in geoHistory) {
                if (GeoUtils.distanceBetween(position, entry.value.position) <= 500) {
                    geo = entry.value
                }
            }
            geo
        }
    }

    /**
     * The stored thumbnail is forwarded to the place picker. The location row only opens the
     * picker once this has been called, because the click listener is attached here.
     */
    fun setThumbnail(thumbnail: String?) {
        this.thumbnail = thumbnail

        locationLayout?.setOnClickListener {
            openLocationPicker()
        }

        loadCoverImage(coverButtonImageView, thumbnail)
    }

    protected abstract fun loadCoverImage(view: ImageView?, thumbnail: String?)

    protected fun setToolbarShown(shown: Boolean) {
        this.toolbarShown = shown
    }

    /**
     * Both alerts share one animation. Each alert stays fully visible for 3000 ms, then fades over
     * 333 ms, and fillAfter leaves it transparent while still VISIBLE. The right-hand icon shows
     * only when a listener is given. A null alert2 hides the second row and cancels its animation.
     */
    fun showAlert(
        alert1: String, alert1Listener: View.OnClickListener? = null,
        alert2: String? = null, alert2Listener: View.OnClickListener? = null
    ) {
        val alpha = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 333
            startOffset = 3000
            interpolator = LinearInterpolator()
            fillAfter = true
        }
        alertLayout1.let {
            it.visibility = View.VISIBLE
            it.setText(alert1)
            if (alert1Listener == null) {
                it.setRightImageVisiable(false)
            } else {
                it.setRightImageVisiable(true)
                it.setRightImageClickListener(alert1Listener)
            }
            it.startAnimation(alpha)
        }
        if (alert2 == null) {
            alertLayout2.let {
                it.visibility = View.GONE
                it.clearAnimation()
            }
        } else {
            alertLayout2.let {
                it.visibility = View.VISIBLE
                it.setText(alert2)
                if (alert2Listener == null) {
                    it.setRightImageVisiable(false)
                } else {
                    it.setRightImageVisiable(true)
                    it.setRightImageClickListener(alert2Listener)
                }
                it.startAnimation(alpha)
            }
        }
    }

    protected fun getPlaceNameHistory(): MutableList<String> {
        return placeNameHistory
    }

    /**
     * Runs only for a post with no id while the status is IDLE. When both the activity and the
     * context report a connection, and the post button is missing or selected, it calls
     * publish2(null) and leaves the status at CHECK. In every other case the status returns to
     * IDLE, so a later call can try again.
     */
    @Synchronized
    protected fun startPreUpload() {
        Logger.debug(
            "PublishLog",
            "[BasePublishPage].startPreUpload() => preUploadStatus: $preUploadStatus"
        )
        if (TextUtils.isEmpty(post.id) && preUploadStatus == PreUploadStatus.IDLE) {
            preUploadStatus = PreUploadStatus.CHECK
            if (NetworkUtils.isConnected(activity) && NetworkUtils.isConnected(context)) {
                val btn: TextView? = postButton
                if (btn == null || btn.isSelected) {
                    publish2(null)
                    return
                }
            }
            preUploadStatus = PreUploadStatus.IDLE
        }
    }

    protected fun resetPreUploadStatus() {
        if (preUploadStatus == PreUploadStatus.IDLE) {
            return
        }
        preUploadStatus = PreUploadStatus.IDLE
    }

    protected fun getPendingIdCopy(): Int? {
        return pendingId
    }

    /**
     * The player volume, shared by both ramps and kept between 0.1 and 1.0.
     */
    private var volume = 1.0f
    private var volumeUpAction: (() -> Unit)? = null
    private var volumeDownAction: (() -> Unit)? = null
    private var volumeUpRunnable: Runnable? = null
    private var volumeDownRunnable: Runnable? = null

    /**
     * Cancels any pending ramp-up, then lowers the volume by 0.1 every 100 ms until it reaches the
     * 0.1 floor. Starting from 1.0, that takes about nine steps. Each delayed step re-checks the
     * volume before stepping again.
     */
    fun turnDownVolumeGradually() {
        ksyTextureView?.let {
            it.removeCallbacks(volumeUpRunnable)
            volume = 0.1f.coerceAtLeast(volume - 0.1f)
            it.setVolume(volume, volume)

            if (volume > 0.1f) {
                val action = {
                    if (volume < 1.0f)
                        turnDownVolumeGradually()
                }
                volumeDownAction = action
                val runnable = Runnable(action)
                volumeDownRunnable = runnable
                it.postDelayed(runnable, 100)
            }
        }
    }

    /**
     * Mirrors turnDownVolumeGradually. It cancels a pending ramp-down and raises the volume by 0.1
     * every 100 ms up to 1.0. No further step is queued once the volume hits 1.0.
     */
    fun turnUpVolumeGradually() {
        ksyTextureView?.let {
            it.removeCallbacks(volumeDownRunnable)
            volume = 1.0f.coerceAtMost(volume + 0.1f)
            it.setVolume(volume, volume)

            if (volume < 1.0f) {
                val action = {
                    if (volume < 1.0f)
                        turnUpVolumeGradually()
                }
                volumeUpAction = action
                val runnable = Runnable(action)
                volumeUpRunnable = runnable
                it.postDelayed(runnable, 100)
            }
        }
    }

    protected fun isPrivacyChanged(): Boolean {
        return privacyChanged
    }

    /**
     * Replaces the base layout with the full caption input, focuses it, shows the keyboard, and
     * lowers the preview volume.
     */
    fun showCaptionEditor() {
        Analytics.logEvent("Studio_Publish_EditCaption")
        baseLayout.visibility = View.GONE
        captionInputLayout.visibility = View.VISIBLE
        captionInputEditText.requestFocus()
        DisplayUtils.showKeyboard(captionInputEditText)
        turnDownVolumeGradually()
    }

    /**
     * Order matters here. The place-name history must be loaded before loadGeoHistory, which reads
     * one saved file per name. The caption input setup attaches the watcher that the tag logic
     * depends on.
     */
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        startLoadingAnimation()
        hashtagHistory = UserPrefs.getInstance(requireContext()).getHashtagHistory()
        placeNameHistory = UserPrefs.getInstance(requireContext()).getPlaceNameHistory().toMutableList()
        loadGeoHistory(placeNameHistory)

        Logger.info("get hashtagHistoryList: " + Dumps.dumpMap(hashtagHistory))
        Logger.info("get placeNameHistoryList: " + Dumps.dumpList(placeNameHistory))
        coverSelectedImageView.apply {
            borderWidth = DisplayUtils.dpToPx(4.0f).toFloat()
            borderColor = Color.WHITE
        }
        privateCheckBox.isChecked = post.isPrivate
        selectCoverLayout.visibility = View.GONE

        hideAlertLayouts()

        captionButtonTextView.let {
            it.movementMethod = ScrollingMovementMethod()
            // Limits the caption preview to three and a half lines and makes it scrollable. With a
            // line height of 40 px, the text view is capped at 140 px and its layout at 140 px
            // plus 32 dp.
            it.maxHeight = ceil(it.lineHeight * 3.5).toInt()
            captionButtonLayout.maxHeight =
                (it.lineHeight * 3.5 + DisplayUtils.dpToPx(32)).toInt()
        }

        coverButtonLayout.setOnClickListener { onCoverClick() }
        backButton1.setOnClickListener { onBackPressed() }
        trimButton.setOnClickListener { onTrimClick() }
        muteCheckBox.setOnCheckedChangeListener { _, muted -> onMuteToggled(muted) }
        privateCheckBox.setOnCheckedChangeListener { _, isPrivate -> onPrivateToggled(isPrivate) }
        downloadButton.setOnClickListener { onDownloadClick() }
        captionButtonLayout.setOnClickListener { showCaptionEditor() }
        captionButtonTextView.setOnClickListener { showCaptionEditor() }
        doneButton.setOnClickListener { onDoneClick() }

        recommendUserPicker.setOnUserClickCallback { user ->
            insertUserMention(user)
        }
        hashtagPicker.setOnHashtagClickCallback { hashtag ->
            insertHashtag(hashtag)
        }

        hashtagButton.setOnClickListener {
            insertHashtagSymbol()
        }

        captionInputLayout.setOnClickListener {
            DisplayUtils.hideKeyboard(captionInputEditText)
            onBackPressed()
        }
        captionBackButton.setOnClickListener {
            DisplayUtils.hideKeyboard(captionInputEditText)
            onBackPressed()
        }

        setupCaptionInput()

        UserPrefs.getInstance(requireContext()).refresh()

        if (post.id.isNotEmpty()) {
            post.isBooster
        }
        post.isPrivate

        // The legal notice shows only while the logged-in user has not accepted the login terms.
        val loginTermsOk =
            UserConfig.loginInfo.isLoginTermsOk
        legalTextView.visibility =
            if (!loginTermsOk) View.VISIBLE else View.GONE

        postButton.apply {
            isSelected = false
            // Without a place it asks for one (then the picker); with one it posts.
            setOnClickListener(LocationButtonClickListener(this@BasePublishPage))
        }

        // The network receiver drives updatePostEnabled. The keyboard helper observes the view
        // lifecycle, not the fragment lifecycle.
        registerAlwaysReceiver(
            broadcastReceiver,
            "ev.NetworkStateChanged"
        )
        viewLifecycleOwner.lifecycle.addObserver(KeyboardUtil(requireActivity(), captionInputLayout))
    }

    /**
     * Spins the spinner 720 degrees per second. Each end callback resets the rotation to 0 and
     * restarts with the same listener, so the spin loops for as long as the fragment is added.
     */
    private fun startLoadingAnimation() {
        hashtagLoadingImageView
            .animate()
            .rotation(720f)
            .setInterpolator(LinearInterpolator())
            .setDuration(1000)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (isAdded) {
                        hashtagLoadingImageView
                            .rotation = 0f
                        hashtagLoadingImageView
                            .animate()
                            .rotation(720f)
                            .setInterpolator(LinearInterpolator())
                            .setDuration(1000)
                            .setListener(this)
                            .start()
                    }
                }
            })
    }

    /**
     * Each name maps to a file through FileSystem.getGeoInfo. A readable GeoInfo is stored under
     * its own place.name, and later duplicates overwrite earlier ones. A file that reads as null
     * or fails the cast is deleted, so it is not retried on the next load.
     */
    private fun loadGeoHistory(placeNameHistoryList: List<String>) {
        geoHistory.clear()
        for (placeName in placeNameHistoryList) {
            val file = FileSystem.getGeoInfo(placeName)
            if (file.exists()) {
                var success = false
                Dumps.readObject(
                    file
                )?.let {
                    try {
                        val geoInfo = it as GeoInfo
                        geoHistory[geoInfo.place.name] = geoInfo
                        success = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.error("Convert object to GeoInfo failed! e.message: ${e.message}")
                    }
                }
                if (!success) {
                    file.delete()
                }
            }
        }
    }

    private fun hideAlertLayouts() {
        alertLayout1.visibility = View.GONE
        alertLayout2.visibility = View.GONE
    }

    /**
     * Only fades the video in while its alpha is still 0, as prepareVideo sets it. A repeated
     * rendering-start event therefore does not restart the fade. The end callback pins the alpha
     * at 1.
     */
    private fun fadeInVideo() {
        ksyTextureView?.let {
            if (it.alpha == 0.0f) {
                AnimationUtils2.fadeIn(
                    it,
                    { ksyTextureView?.alpha = 1f },
                    null
                )
            }
        }
    }

    /**
     * Skips a prefix equal to the last query. With a location, it records the prefix and posts a
     * fresh request that replaces any pending one. Without a location, it only shows the spinner
     * and sets isWaitingHashtags, leaving hashtagQuery unchanged, so setLocation can run the query
     * later.
     */
    private fun queryHashtagList(startWith: String) {
        Logger.debug(
            TAG,
            "queryHashtagList startWith: $startWith mLocation: $location currentStartWith: $hashtagQuery"
        )
        if (hashtagQuery.equals(startWith)) {
            return
        }

        (fun() {
            filterHashtagHistory(startWith)
        })()

        location?.let {
            hashtagQuery = startWith
            val loading: ImageView = hashtagLoadingImageView
            val btn: TextView = hashtagButton
            if (btn.visibility == View.VISIBLE && hashtagList.size == 0) {
                loading.visibility = View.VISIBLE
            } else {
                loading.visibility = View.GONE
            }
            val queryAction = Runnable { requestHashtags(startWith) }
            pendingQuery?.let { removeCallbacks(it) }
            // Wrapping the action in a new Runnable gives a distinct instance, so the next query's
            // removeCallbacks cancels exactly this pending post.
            pendingQuery = Runnable { queryAction.run() }
            postToHandler(pendingQuery!!)
            return
        }
        hashtagLoadingImageView.let {
            val btn: TextView = hashtagButton
            if (btn.visibility == View.VISIBLE && hashtagList.size == 0) {
                it.visibility = View.VISIBLE
            }
        }
        isWaitingHashtags = true
    }

    private fun filterHashtagHistory(startWith: String) {
    }

    private fun requestHashtags(startWith: String) {
    }

    /**
     * A non-empty prefix posts a request that replaces any pending one. An empty prefix shows the
     * recent users stored in prefs instead, with the place's business owner first when the place
     * is claimed and not the user's own.
     */
    private fun queryRecommendUserList(startWith: String?) {
        hashtagQuery = startWith
        if (!startWith.isNullOrEmpty()) {
            val RequestHashtagUserRunnable = Runnable {
                requestRecommendUsers(startWith)
            }
            pendingQuery?.let { removeCallbacks(it) }
            pendingQuery = Runnable { RequestHashtagUserRunnable.run() }
            postToHandler(pendingQuery!!)
        } else {
            val owner = if (post.geo.isClaimed() && !post.geo.isMine()) {
                post.geo.biz
            } else {
                null
            }
            val commentRecomendedUsers = UserPrefs.getInstance(requireContext())
                .getRecommendUsers(owner)
            if (owner != null) {
                commentRecomendedUsers.add(0, owner)
            }
            setRecommendUserList(commentRecomendedUsers)
        }
    }

    private fun requestRecommendUsers(startWith: String?) {
    }

    /**
     * Runs once the fragment is added. An empty list closes the picker through tag mode 0 before
     * the list is set.
     */
    internal fun setRecommendUserList(users: List<User>) {
        runWhenAdded {
            if (users.isEmpty()) {
                setTagMode(0)
            }
            recommendUserPicker.setUsers(users)
        }
    }

    /**
     * Does nothing offline. The current place is passed as an already-added entry when it has a
     * valid position.
     */
    protected fun openLocationPicker() {
        if (NetworkUtils.isConnected(context)) {
            val addedGeoInfos = ArrayList<GeoInfo>()
            if (post.geo.hasValidPosition()) {
                addedGeoInfos.add(post.geo)
            }
            startPlacePicker("", addedGeoInfos)
        }
    }

    /**
     * The player takes 1 for muted and 0 for unmuted. The checkbox layout is refreshed in a posted
     * task, so the refresh runs after the checkbox's own state change has finished.
     */
    protected fun onMuteToggled(isMuted: Boolean) {
        if (isMuted) {
            showAlert(getString(R.string.muted), null, null, null)
            ksyTextureView.setPlayerMute(1)
        } else {
            showAlert(getString(R.string.unmuted), null, null, null)
            ksyTextureView.setPlayerMute(0)
        }
        dirty = true

        muteCheckBoxLayout.post {
            muteCheckBoxLayout.refresh()
        }
    }

    /**
     * Shows or hides the toolbar from the flag, then forces the flag to true, so every later
     * invalidation shows the toolbar.
     */
    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)
        if (toolbarShown) toolbar.show() else toolbar.hide()
        toolbarShown = true
    }

    /**
     * privacyChanged stays true even if the user toggles back to the original setting. The
     * subclass hook runs after the alert and the dirty flag are set.
     */
    protected fun onPrivateToggled(isPrivate: Boolean) {
        privacyChanged = true
        if (isPrivate) {
            showAlert(getString(R.string.private_video_on), null, null, null)
        } else {
            showAlert(getString(R.string.public_video_on), null, null, null)
        }
        dirty = true
        onPrivacyChanged()

        privateCheckBoxLayout.post {
            privateCheckBoxLayout.refresh()
        }
    }

    /**
     * With no active tag span (startOfTag >= endOfTag, as in the initial 0/0), it appends the
     * tag's hash text to the end. Otherwise it replaces the typed text after the '#' with
     * hashtag.text, adding a space unless the next character is already a space or newline. For
     * example, with caption "#fo", startOfTag 0 and endOfTag 3, range 1..3 becomes the tag text
     * plus " ".
     */
    protected fun insertHashtag(hashtag: HashtagInfo?) {
        if (hashtag == null) {
            return
        }
        tagInserted = true
        Analytics.logEvent("Studio_Publish_EditCaptionHashtag")
        Logger.debug(TAG, "click test startOfTag: $startOfTag endOfTag: $endOfTag")
        if (startOfTag >= endOfTag) {
            captionInputEditText.text?.append(hashtag.getHashText())
        } else {
            val cursor = captionInputEditText.selectionStart
            val front =
                captionInputEditText.text?.subSequence(
                    0,
                    startOfTag + 1
                )
                    ?.toString()
            front?.length
            val back =
                captionInputEditText.text?.let {
                    it.subSequence(endOfTag, it.length).toString()
                }

            val middle: String?
            if (TextUtils.isEmpty(back)) {
                middle = hashtag.text + " "
            } else {
                middle = if (back!![0] != ' ' && back[0] != '\n') hashtag.text + " "
                else hashtag.text.toString()
            }

            captionInputEditText.text?.replace(
                startOfTag + 1, endOfTag, middle
            )

        }
    }

    /**
     * Refreshes the toolbar after any result delivered through the LayerFragment path, matching
     * onActivityResult.
     */
    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)
        invalidateToolbar()
    }

    protected fun insertUserMention(user: User) {
        Analytics.logEvent("Studio_Publish_EditCaptionFriends")
        UserPrefs.getInstance(requireContext()).addRecentUser(user)

        val startString =
            captionInputEditText.text?.subSequence(0, startOfTag)
                ?.toString()
        val endString =
            captionInputEditText.text?.let {
                it.subSequence(endOfTag, it.length).toString()
            }
        val userId = user.uid
        captionInputEditText.editableText.clear()
        captionInputEditText.editableText.append("$startString@$userId")
        if (TextUtils.isEmpty(endString)) {
            captionInputEditText.editableText.append(" ")
        } else {
            captionInputEditText.editableText.append(endString)
        }
        setTagMode(0)
    }

    /**
     * A successful pick with a validly named place sets the location. If the picker also asked to
     * add a place, the add-place page opens at the last known LatLng. An OK result with data there
     * sets the new place and shows a thank-you dialog. Any other result reopens the picker with
     * the original keyword.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        invalidateToolbar()
        if (requestCode == PLACE_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val keyword: String? = Parcels.unwrap(data?.getParcelableExtra<Parcelable>("keyword"))
            val addPoi = data?.getBooleanExtra("add_poi", false) ?: false
            val geo: GeoInfo? = Parcels.unwrap(data?.getParcelableExtra<Parcelable>("data"))
            if (geo != null) {
                if (geo.hasValidName()) {
                    dirty = true
                    setLocation(geo)
                }
                if (addPoi) {
                    Analytics.logEvent("Studio_Publish_AddLocation")
                    AddPoiPage.launch(
                        this,
                        ADD_POI_REQUEST_CODE,
                        // no fix yet: the origin, as the location service's own IP fallback gives
                        LocationService.getService(requireContext()).getLastLatLng() ?: LatLng(0.0, 0.0),
                        object : LayerFragment.ResultListener {
                            override fun onResult(requestCode: Int, resultCode: Int, data: Bundle?) {
                                if (resultCode == Activity.RESULT_OK) {
                                    if (data != null) {
                                        val newGeo: GeoInfo? =
                                            Parcels.unwrap(data.getParcelable<Parcelable>("geo_info"))
                                        dirty = true
                                        setLocation(newGeo)
                                        val dialog = ConfirmDialog.ConfirmDialogBuilder(context!!)
                                        dialog.setMessage(getString(R.string.thank_you_your_new_location_has_been_submitted))
                                        dialog.setPositiveButton(getString(R.string.ok))
                                        dialog.show()
                                    }
                                } else {
                                    startPlacePicker(keyword ?: "")
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Limits the caption to 10 lines. If a change pushes it past that, the text from before the
     * change is restored and the cursor goes back to where the change began. The watcher detaches
     * itself during the restore so its own setText does not re-enter it.
     */
    private val captionWatcher = object : TextWatcher {
        private var changeStart: Int = 0
        private var textBefore: String = ""

        override fun afterTextChanged(editable: Editable) {
            captionInputEditText.let {
                it.removeTextChangedListener(this)
                if (it.lineCount > 10) {
                    it.setText(textBefore)
                    it.setSelection(changeStart)
                }
                it.addTextChangedListener(this)
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            textBefore = charSequence.toString()
            changeStart = start
        }

        // Works out which tag, if any, the cursor is in. It walks back from the end of the
        // inserted text: a space or newline closes tag mode, and an '@' or '#' counts only at the
        // start of the text or after a space or newline. For example, typing 'o' into "hi #f"
        // gives start 5 and index 6. The walk stops at '#' at index 3, so the span is 3..6, the
        // tag is "fo", and hashtag mode queries "fo". If the walk reaches index 0 without a tag,
        // nothing changes.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (ignoringTextChange) {
                ignoringTextChange = false
                return
            }
            captionButtonTextView
                .text = getCaptionText()
            dirty = true
            if (!TextUtils.isEmpty(s.toString())) {
                val index = start + count
                // A single typed space ends the current tag, so the picker closes.
                if (" " == s.subSequence(start, index).toString()) {
                    setTagMode(0)
                } else {
                    Logger.verbose(TAG, "[onTextChanged] start: $start, count: $count index: $index")
                    var isHashtag = false
                    var found = false
                    var idx = index
                    // walk back to the '@' or '#' that begins the word being typed
                    while (idx > 0) {
                        val c = idx - 1
                        val char = s.subSequence(c, idx).toString()
                        Logger.verbose(TAG, "[onTextChanged] lastChar: $char")
                        if (" " == char || "\n" == char) {
                            setTagMode(0)
                            return
                        }
                        if ("@" == char || "#" == char) {
                            val prefix: String = if (idx > 1) {
                                s.subSequence(idx - 2, c).toString()
                            } else {
                                " "
                            }
                            if (" " != prefix && "\n" != prefix) {
                                setTagMode(0)
                                return
                            }
                            idx -= 1
                            isHashtag = "#" == char
                            found = true
                            break
                        }
                        idx--
                    }
                    if (found) {
                        try {
                            startOfTag = idx
                            endOfTag = index
                            val tag =
                                s.subSequence(startOfTag + 1, endOfTag).toString()
                            Logger.verbose(
                                TAG,
                                "[onTextChanged] tag: $tag, startOfTag: $startOfTag, endOfTag: $endOfTag, isHashtag: $isHashtag"
                            )

                            if (isHashtag) {
                                setTagMode(1)
                                hashtagPicker.clearItems()
                                queryHashtagList(tag.trim { it <= ' ' })
                            } else {
                                setTagMode(2)
                                recommendUserPicker.clearItems()
                                queryRecommendUserList(tag.trim { it <= ' ' })
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            queryRecommendUserList("")
                        }
                    }
                }
            } else {
                setTagMode(0)
            }
        }
    }

    /**
     * 0 means no picker and the hashtag button visible, and it clears hashtagQuery. 1 shows the
     * hashtag picker. 2 shows the user picker. Other values change nothing.
     */
    internal fun setTagMode(mode: Int) {
        Logger.debug(TAG, "setTagMode: $mode")
        when (mode) {
            0 -> {
                hashtagQuery = null
                recommendUserPicker.visibility = View.GONE
                hashtagPicker.visibility = View.GONE
                hashtagButton.visibility = View.VISIBLE
            }
            1 -> { // hashtag mode
                recommendUserPicker.visibility = View.GONE
                hashtagPicker.visibility = View.VISIBLE
                hashtagButton.visibility = View.GONE
                hashtagLoadingImageView.visibility = View.GONE
            }
            2 -> { // recommend user mode
                recommendUserPicker.visibility = View.VISIBLE
                hashtagPicker.visibility = View.GONE
                hashtagButton.visibility = View.GONE
                hashtagLoadingImageView.visibility = View.GONE
            }
        }
    }

    /**
     * For each incoming tag, it updates the history count only when the tag is already in history
     * and its count string differs. It updates the matching entries in hashtagList in place, or
     * appends the tag when none match. Prefs are written only when a history value actually
     * changed.
     */
    internal fun updateHashtagCounts(hashtagList: List<HashtagInfo>) {
        var isHashtagHistoryModify = false
        hashtagList.forEach outside@{ hashtag ->
            if (hashtagHistory.containsKey(hashtag.text)) {
                if (hashtagHistory[hashtag.text] != hashtag.hashtagCount.postCount.toString()) {
                    isHashtagHistoryModify = true
                    hashtagHistory[hashtag.text] = hashtag.hashtagCount.postCount.toString()
                }
            }
            var find = false
            this.hashtagList.forEach { h1 ->
                if (hashtag.text == h1.text) {
                    h1.hashtagCount.postCount = hashtag.hashtagCount.postCount
                    find = true
                }
            }
            if (!find) {
                this.hashtagList.add(hashtag)
            }
        }

        if (isHashtagHistoryModify) {
            UserPrefs.getInstance(requireContext())
                .saveHashtagHistory(hashtagHistory)
        }
    }

    /**
     * Runs once the fragment is added. An empty result closes the picker through tag mode 0.
     */
    internal fun setHashtagList(hashtagList: List<HashtagInfo>) {
        runWhenAdded {
            if (hashtagList.isEmpty()) {
                setTagMode(0)
            }
            hashtagPicker.updateHashtags(hashtagList)
        }
    }

    fun setPlacePickerDisabled(disabled: Boolean) {
        placePickerDisabled = disabled
    }

    /**
     * Does nothing offline. On completion it records whether anything was found, sorts the results
     * by distance from position, caches them under "place_picker_results", picks the nearest as
     * the location, and dismisses the loading indicator.
     */
    protected open fun searchNearbyPlaces(position: LatLng) {
        if (!NetworkUtils.isConnected(context)) {
            return
        }
        Geo.searchNearby(position, false).then(
            object : ApiCallback<List<GeoInfo>>() {
                override fun onCompleted(source: List<GeoInfo>) {
                    isPlaceFound = source.isNotEmpty()

                    GeoUtils.sortByDistance(source, position)

                    DataCache.getInstance().put("place_picker_results", source)

                    if (isPlaceFound) {
                        setLocation(source[0])
                    }
                    LoadingIndicator.dismiss()
                }
            }
        )
    }

    /**
     * Uses a 180 dp top margin when the screen height reaches the pixel size of 1420 dp, and 112
     * dp otherwise. The start, end and bottom margins are kept. A touch-down closes any picker and
     * returns false, so the edit text still handles the touch. The back key goes to onBackPressed.
     */
    private fun setupCaptionInput() {
        captionInputEditText.let {
            val realHeight = DisplayUtils.getScreenHeight()
            val expectRatioHeight = DisplayUtils.dpToPx(1420)
            if (realHeight >= expectRatioHeight) {
                DisplayUtils.setMargins(
                    it,
                    it.marginStart,
                    DisplayUtils.dpToPx(180),
                    it.marginEnd,
                    (it.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
                )
            } else {
                DisplayUtils.setMargins(
                    it,
                    it.marginStart,
                    DisplayUtils.dpToPx(112),
                    it.marginEnd,
                    (it.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
                )
            }

            it.setOnTouchListener(
                View.OnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        setTagMode(0)
                    }
                    false
                }
            )

            it.addTextChangedListener(captionWatcher)
            it.setOnEditListener(object : AppEditText.EditTextListener {
                override fun onSearchAction(editText: EditText) {
                }

                override fun onBackKey(editText: EditText): Boolean {
                    onBackPressed()
                    return false
                }
            })
        }
    }

    /**
     * Pauses the preview while the fragment is paused. onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        ksyTextureView.let { view ->
            view.pause()
            view.runInBackground(false)
        }
    }

    override fun onResume() {
        super.onResume()
        ksyTextureView.let { view ->
            view.start()
            view.runInForeground()
        }
    }

    /**
     * While started, the window resizes for the keyboard and starts with the keyboard hidden.
     * onStop clears the caption focus and switches the window back to no adjustment.
     */
    override fun onStart() {
        super.onStart()
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

    override fun onStop() {
        super.onStop()
        captionInputLayout
            .clearFocus()
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
    }

    /**
     * The view starts fully transparent. Playback starts once prepared, and fadeInVideo runs at
     * the first rendered frame. The video loops, and its mute setting follows the checkbox at
     * prepare time.
     */
    fun prepareVideo(videoSource: String) {
        ksyTextureView?.run {
            setRotateDegree(0)
            setOnPreparedListener(IMediaPlayer.OnPreparedListener { start() })
            setOnInfoListener(IMediaPlayer.OnInfoListener { _, what, _ ->
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    fadeInVideo()
                }
                false
            })
            setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener { _, _, _, _, _ -> })
            alpha = 0.0f
            setLooping(true)

            setPlayerMute(if (muteCheckBox.isChecked) 1 else 0)
            setDataSource(videoSource)
            prepareAsync()
        }
    }

    /**
     * Runs once the fragment is added. A null place clears the label and deselects the post button
     * but leaves post.geo unchanged. Otherwise post.geo takes a clone, and the button is selected
     * only for a place with a valid name. Any hashtag query that was waiting for a location runs
     * with an empty prefix before the onLocationChanged hook.
     */
    fun setLocation(geo: GeoInfo?, editable: Boolean = true) {
        Logger.debug(TAG, "setLocation: editable: $editable, place: ${geo?.place}")
        runWhenAdded {
            if (!isAdded) {
                return@runWhenAdded
            }
            location = geo
            if (geo == null) {
                locationTextView.text = ""
                postButton.isSelected = false
                return@runWhenAdded
            }

            locationTextView.text = geo.place.name
            post.geo = geo.clone()
            locationLayout.isClickable = editable
            postButton.isSelected = geo.hasValidName()
            if (location != null && isWaitingHashtags) {
                isWaitingHashtags = false
                hashtagPicker.clearItems()
                queryHashtagList("")
            }
            onLocationChanged()
        }
    }

    /**
     * The flag makes the watcher skip the change this setText causes, so the caption is not marked
     * dirty and no picker opens. The preview is therefore set directly here, and the cursor moves
     * to the end.
     */
    fun setCaption(description: String) {
        ignoringTextChange = true
        captionInputEditText.setText(description)
        captionButtonTextView.text = description
        captionInputEditText.setSelection(description.length)
        setTagMode(0)
    }
}
