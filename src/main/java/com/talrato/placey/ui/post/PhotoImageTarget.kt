/*
 * Takes a loaded bitmap for a post photo and puts it into the page's photoImageView. It drops the
 * bitmap if the page is detached or the view's tag no longer equals feedId. It first resizes the
 * image view to fit the root view. For active campaign posts with a text asset and an owner id, it
 * blurs the bitmap on an IO coroutine and shows the blurred copy instead, checking attachment and
 * tag again back on the page.
 */
package com.talrato.placey.ui.post

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.talrato.app.util.ViewResizer
import com.talrato.app.log.Logger
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.Target
import com.talrato.placey.R
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.util.BitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PhotoImageTarget(
    private val page: PostPage<*>,
    private val feedId: String,
    private val feedPost: Post
) : Target<Bitmap> {

    override fun onLoaded(bitmap: Bitmap, from: ImageLoader.LoadedFrom) {
        Logger.log(
            PostPage.TAG,
            "loadPhoto { page: ${page.pageIndex}, feed: $feedId, tag: ${(page.findViewCached(R.id.photoImageView) as ImageView?)?.tag}, added:${page.isAdded}, bitmap.width:${bitmap.width}, bitmap.height:${bitmap.height} }"
        )
        // A load can finish after the page is detached, and then its views cannot be touched, so
        // the bitmap is dropped.
        if (!page.isAdded) return

        (page.findViewCached(R.id.photoImageView) as ImageView).apply {
            // This return exits onLoaded itself, because apply is inline. It stops a late load for
            // an earlier post from overwriting the current one.
            if (feedId != tag) return
        }

        // Without a root view there is no size to fit to, so nothing is set.
        page.rootView?.also { rv ->
            ViewResizer.resize(
                page.findViewCached(R.id.photoImageView) as ImageView,
                Rect(0, 0, bitmap.width, bitmap.height),
                Rect(0, 0, rv.width, rv.height)
            )
        } ?: return

        // Inactive campaigns and campaigns without a text asset fall through to the unblurred
        // bitmap.
        if (feedPost.cmpStatus == Campaign.STATUS_ACTIVE) {
            val post = page.currentPost!!
            // Text-asset campaign posts show a blurred copy of the photo, computed off the main thread.
            if (post.cmpOwner.id.isNotEmpty() && feedPost.campaign.isAdsTextAsset()) {
                GlobalScope.launch(Dispatchers.IO) {
                    if (feedPost.campaign.isAdsTextAsset()) Logger.log(PostPage.TAG, "loadPhoto id:$feedId fastblur")
                    BitmapUtils.blurBitmap((page.findViewCached(R.id.photoImageView) as ImageView).resources, bitmap, 100).apply {
                        page.runWhenAdded {
                            if (feedPost.campaign.isAdsTextAsset()) Logger.log(PostPage.TAG, "loadPhoto id:$feedId fastblur complete")
                            if (!page.isAdded) return@runWhenAdded

                            // The tag is checked again because the view may have been rebound to
                            // another post while the blur ran.
                            if (feedId == (page.findViewCached(R.id.photoImageView) as ImageView).tag) {
                                Logger.log(PostPage.TAG, "loadPhoto id:$feedId setImageBitmap blur")
                                (page.findViewCached(R.id.photoImageView) as ImageView).setImageBitmap(this@apply)
                                if (feedPost.campaign.isAdsTextAsset()) Logger.log(PostPage.TAG, "loadPhoto id:$feedId set")
                            }
                        }
                    }
                }
                // Returning here means the raw bitmap is never set in this case, and the view only
                // changes when the blur completes.
                return
            }
        }
        Logger.log(PostPage.TAG, "loadPhoto id:$feedId setImageBitmap")
        (page.findViewCached(R.id.photoImageView) as ImageView).setImageBitmap(bitmap)
    }

    /**
     * Failures and placeholders are ignored.
     */
    override fun onFailed(drawable: Drawable?) {}
    override fun onPrepareLoad(drawable: Drawable?) {}
}
