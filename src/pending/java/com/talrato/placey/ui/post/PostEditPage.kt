/*
 * Edits the description, privacy flag and place of an existing post on top of the shared publish
 * page. onCreate unwraps the post from the "data" argument into mOrigin and works on a clone,
 * mFeed. Backing out copies the original description, tags and place back onto mFeed, while
 * publishing sends mFeed along with tags parsed from the original description. After a successful
 * update the page broadcasts the change, returns the edited post as its result and closes, saving
 * the stored user profile first when the edit touches it. Video preparation is skipped, and the
 * thumbnail is loaded from the existing file.
 */
package com.talrato.placey.ui.post

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import androidx.core.os.bundleOf
import com.talrato.app.util.RequestCode
import com.talrato.app.function.Callback
import com.talrato.app.log.Logger
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.base.ActionBarConfig
import com.talrato.placey.base.FileSystem
import com.talrato.placey.model.Tags
import com.talrato.placey.model.collection.Collection2
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.ui.publish.BasePublishPage
import com.talrato.placey.ui.publish.PlacePickerActivity
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.FeedApi
import com.talrato.sdk.callback.BooleanCallback
import org.parceler.Parcels

class PostEditPage : BasePublishPage() {

  /**
   * Unedited post as received; it is not changed here and serves both to restore on back and as
   * the baseline for the tag and place comparisons.
   */
  private lateinit var mOrigin: Feed

  companion object {
    val TAG: String = PostEditPage::class.java.simpleName
    val configValue: Int = RequestCode.generate()
  }

  override fun onBackPressed(): Boolean {
    // The base page gets the first chance to consume the press, and only otherwise are the edits
    // discarded.
    if (super.onBackPressed()) return true
    mFeed.also {
      it.description = mOrigin.description
      it.hashtags = Tags.parseHashtags(mOrigin.description)
      it.usertags = Tags.parseUsertags(mOrigin.description)
      it.geo = mOrigin.geo
      close()
    }
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val bundle = arguments!!

    this.mOrigin = Parcels.unwrap<Feed>(bundle.getParcelable<Parcelable>("data"))
    // Edits go to the clone so that mOrigin stays the reference for restoring and comparing.
    this.mFeed = mOrigin.clone()
    mFeed.let {
      FileSystem.prepare(FeedUtils.getFeedFile(context!!, it.id))
      setEditMode(true)
      Logger.debug(TAG, "onCreate { target: ${it.id}, latest: ${UserConfig.getUser().postId}, place: ${it.geo.name} }")
    }
  }

  override fun onViewReady(view: View, savedInstanceState: Bundle?) {
    super.onViewReady(view, savedInstanceState)

    mFeed.also {
      setDescriptionText(it.description)

      showThumbnail(FileSystem.getVideoThumbnail(it.id).path)
    }

    requireView().findViewById<ImageView>(R.id.playImageView).setVisibility(View.GONE)
    requireView().findViewById<View>(R.id.muteView).let { it.setVisibility(View.GONE) }
    // The mute view was just set to GONE, so GONE is the value passed on.
    requireView().findViewById<View>(R.id.muteView).let { setMuteVisibility(it.getVisibility()) }
  }

  override fun loadPlace() {
    mFeed.let {
      // A stored place is selected directly. Otherwise the device location is requested and used
      // for a place query, and the loading indicator is hidden if no location service comes back.
      // In both cases the location is marked as requested.
      if (it.geo.hasPlace()) selectPlace(it.geo, false, !it.isPopIn)
      else {
        LoadingIndicator.show(context)
        LocationService.request(activity!!, R.string.permission_location_rationale_title_2, R.string.permission_location_rationale_content_2, object : Callback<LocationService> {
          override fun accept(ds: LocationService?) {
            if (ds != null) {
              val latLng = ds.currentLatLng()
              Logger.debug(TAG, " - query by device location: $latLng")
              queryByLocation(latLng)
            } else {
              LoadingIndicator.hide()
            }
          }
        })
      }
      setLocationRequested(true)
    }
  }

  override fun setupToolbar(toolbar: ActionBarConfig) {
    super.setupToolbar(toolbar)
    toolbar.setTitle(R.string.edit_description)
  }

  /**
   * Editing reuses the already published video, so nothing is prepared.
   */
  override fun prepareVideo() {
    // do nothing.
  }

  protected override fun isNewPost(): Boolean {
    return false
  }

  protected override fun loadThumbnail(view: ImageView?, path: String) {
    ImageLoader.with(context).apply {
      // The cache key comes from the post id; a white placeholder shows while the image loads, and
      // expire_thumb shows on error.
      key(FeedUtils.getThumbnailKey(context!!, mFeed.id))
      load(path)
      placeholder(ColorDrawable(Color.WHITE))
      error(R.drawable.expire_thumb)
      centerCrop()
      into(view)
    }
  }

  protected override fun onPublishClick(gs: Collection2?) {
    mFeed.also {
      it.description = inputDescription()
      it.hashtags = Tags.parseHashtags(it.description)
      it.usertags = Tags.parseUsertags(it.description)
      it.isPrivate = requireView().findViewById<Switch>(R.id.privateVideoSwitch).isChecked
    }

    // The tags of the original description are passed to updateFeed alongside the edited post.
    val oldHashtags = Tags.parseHashtags(mOrigin.description)
    val oldUsertags = Tags.parseUsertags(mOrigin.description)

    LoadingIndicator.show(context)
    FeedApi.updateFeed(mFeed, oldHashtags, oldUsertags).then(object : BooleanCallback() {
      override fun onSuccess(success: Boolean) {
        if (success) {
          // Held as a lambda so it can run either directly or after sync, depending on whether the
          // stored profile changed.
          val task: () -> Unit = {
            broadcast(Intent("ev.FeedUpdated").putExtra("action", "modify").putExtra("data", Parcels.wrap(mFeed)).putExtra("origin", Parcels.wrap(mOrigin)))

            LoadingIndicator.hide()

            setResult(Activity.RESULT_OK, bundleOf("data" to Parcels.wrap(mFeed)))
            close()
          }

          var modified = false
          val user = UserConfig.getUser()
          val latestPostId = user.postId
          // The cached profile mirrors only the description of the user's latest post, so edits to
          // other posts leave it unchanged.
          if (!TextUtils.equals(user.profile.post.description, mFeed.description) && mFeed.id == latestPostId) {
            user.profile.post.description = mFeed.description
            modified = true
          }

          // A place change marks the profile as modified for any post, but only the latest post
          // writes its place into the profile. For example, changing the place of an older post
          // still saves and waits for sync.
          if (mFeed.geo != mOrigin.geo) {
            if (mFeed.id == latestPostId) user.profile.place = mFeed.geo.place
            modified = true
          }

          if (modified) {
            UserConfig.save()
            runAfterSync(task)
          } else {
            runTask(task)
          }
        } else {
          // A false result does not close the page; only the loading indicator is completed with
          // false.
          LoadingIndicator.complete(false)
        }
      }
    })
  }

  override fun openPlacePicker(keyword: String, addedGeoInfos: ArrayList<GeoInfo>) {
    val intent = Intent(activity, PlacePickerActivity::class.java).putExtra("thumbnail", thumbnail())

    // With a known location, the picker opens at it. Otherwise location access is requested first
    // and the picker opens without location extras, or does not open at all if no service is
    // returned.
    if (mFeed.geo.hasLocation()) {
      Logger.debug(TAG, "* Find location from feed: ${mFeed.geo}")
      intent.putExtra("location", Parcels.wrap(mFeed.geo)).putExtra("position", mFeed.geo.position).putExtra("keyword", keyword).putExtra("added_geo_list", Parcels.wrap(addedGeoInfos))
      startActivityForResult(intent, BasePublishPage.placePickerRequestCode())
    } else {
      LocationService.request(activity!!, R.string.permission_location_rationale_title_2, R.string.permission_location_rationale_content_2, object : Callback<LocationService> {
        override fun accept(ds: LocationService?) {
          ds?.also {
            intent.putExtra("keyword", keyword).putExtra("added_geo_list", Parcels.wrap(addedGeoInfos))
            startActivityForResult(intent, BasePublishPage.placePickerRequestCode())
          }
        }
      })
    }
  }
}
