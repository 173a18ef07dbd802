package com.talrato.placey.ui.home

import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import com.talrato.app.function.Action
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.home.explore.ExploreView
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.widget.AlertDialogBuilder
import com.talrato.placey.widget.dialog.BaseDialog
import com.talrato.sdk.api.Api
import com.google.common.base.Supplier
import com.google.common.collect.Lists
import kotlin.jvm.internal.Ref

class HomeMapPage : BaseMapPage() {

    class TermsUpdateDialogListener : BaseDialog.OnClickListener {
        override fun onClick(dialog: BaseDialog) {
            // Clicking the dialog clears the terms-updated flag.
            Api.setTermsUpdated(false)
        }
    }

    inner class LoadPoiCallback(
        private val poiListRef: Ref.ObjectRef<MutableList<PlacePost>?>, //相關貼文
        private val onResult: Consumer?,             //發生結果
        private val onPrepare: Action?,            //聚合CUBE前置作業
        private val poi: PointOfInterest?,
        private val focusedPostRef: Ref.ObjectRef<Post?>,       //當前焦點Post
        private val onGeoInfo: Consumer?,            //有GEO位置
        private val onEmpty: Action?,              //資料為空
        private val presenterListRef: Ref.ObjectRef<MutableList<PlacePost>?>,  //Presenter 在當下的顯示
        private val onFocusedPost: Consumer?
    ) : Action {
        inner class LoadPoiRunnable : Runnable {

            inner class PoiFeedResultCallback : Action {
                override fun call() {
                    onFocusedPost?.accept(focusedPoi)
                }
            }

            inner class FeedNotFoundCallback : Action {
                override fun call() {
                    val builder = AlertDialogBuilder.create(context)
                    builder.setMessage(R.string.feed_not_found)
                    builder.setDefaultButton()
                    showDialog(builder)
                }
            }

            override fun run() {
                val resultList = poiListRef.element // list of place-posts
                // A null source list ends the load with SOURCE_NULL before onPrepare is ever
                // called.
                if (null == resultList) {
                    onResult?.accept(OnLoadPointOfInterestsResult.SOURCE_NULL)
                    return
                }
                onPrepare?.call()

                val list = Lists.newArrayList<PlacePost>()

                // posts already known for the focused place come first
                this@HomeMapPage.getPostsForPlace(poi!!.place.id).let {
                    if (!it.isEmpty()) {
                        // All posts for the focused place go into one group, named after the first
                        // post's place. The ArrayList copy keeps the later clear() from touching
                        // the list returned by getPostsForPlace.
                        list.add(PlacePost(it[0].geo.place, ArrayList(it)))
                    }
                }

                // no focused post and no posts for the focused place
                if (focusedPostRef.element == null && list.isEmpty()) {
                    if (onGeoInfo != null) {
                        // When a geo consumer is given, the result list is passed on as GeoInfo
                        // and the load ends with GEO.
                        onGeoInfo.accept(resultList as GeoInfo)
                        onResult?.accept(OnLoadPointOfInterestsResult.GEO)
                        return
                    }
                    if (resultList.isEmpty()) {
                        onEmpty?.call()
                        onResult?.accept(OnLoadPointOfInterestsResult.FAIL)
                        return
                    }
                    // remove focused poi
                    // 焦點post為空的狀況

                    var found = false
                    // Removes only the first post whose id matches the focused poi's post. An
                    // emptied group is dropped. The breaks right after each removal stop both
                    // loops from iterating past a modified list.
                    for (pp in resultList) {           // loop through the list of place-posts
                        for (p in pp.posts) {
                            if (p.id == poi.post.id) {
                                pp.posts.remove(p)
                                if (pp.posts.size == 0) resultList.remove(pp)
                                found = true
                                break
                            }
                        }
                        if (found) {
                            // If that removal left nothing, the load ends with SOURCE_NULL rather
                            // than FAIL.
                            if (resultList.size == 0) {
                                onResult?.accept(OnLoadPointOfInterestsResult.SOURCE_NULL)
                                return
                            }
                            break
                        }
                    }
                }
                list.addAll(resultList)
                // This guarantees list[0] exists for the presenter below.
                if (list.isEmpty()) {
                    onEmpty?.call()
                    onResult?.accept(OnLoadPointOfInterestsResult.FAIL)
                    return
                }

                // 焦點post參與campaign，需排第一
                focusedPostRef.element?.let { cmpPost ->
                    if (cmpPost.campaign.inCampaign()) {
                        // A campaign post goes first, alone in its place's group. Any other posts
                        // in that group are discarded. With no matching group, a new one is made
                        // for the poi's place.
                        var found: PlacePost? = null
                        for (pp in list) {           // loop through the list of place-posts
                            if (pp.placeInfo.id == cmpPost.geo.place.id) {
                                found = pp
                                break
                            }
                        }
                        if (found != null) {
                            found.posts.clear()
                            found.posts.add(cmpPost)
                            list.remove(found)
                            list.add(0, found)
                        } else {
                            list.add(0, PlacePost(poi.place, arrayListOf(cmpPost)))
                        }
                    }
                }

                val entry = 3
                // Every post gets entry 3. Only posts with cmpStatus 2 also get the current
                // pageIndex as their placement.
                for (pp in list) {
                    for (p in pp.posts) {
                        p.entry = entry
                        if (p.cmpStatus == 2) {
                            p.placement = pageIndex
                        }
                    }
                }

                Logger.log("[onLoadPointOfInterests] focusedItem.post -> " + poi.post)
                onResult?.accept(OnLoadPointOfInterestsResult.POST)

                PostCubePresenters.createPlacePostPresenter(
                    this@HomeMapPage, list, list[0], presenterListRef.element, pageIndex, pageToken
                ).apply {
                    requireArguments().putString("view_source", "poi")
                    FeedUtils.showPresenter(
                        this@HomeMapPage,
                        this,
                        null,
                        PoiFeedResultCallback(),
                        onPrepare,
                        FeedNotFoundCallback()
                    )
                }
            }
        }

        override fun call() {
            // The load work runs on the UI thread because it shows dialogs and builds presenters.
            runOnUiThread(LoadPoiRunnable())
        }
    }

    internal class ForegroundSpanSupplier<T>(private val color: Int) : Supplier<List<CharacterStyle>> {
        override fun get(): List<CharacterStyle> {
            return listOf(ForegroundColorSpan(color))
        }
    }

    internal object ShowExploreViewAction : () -> Unit {
        override fun invoke() {
            // When there is no instance, nothing happens; otherwise the view is raised and then
            // set to state 1.
            ExploreView.instance?.let {
                it.bringToFront()
            }
            ExploreView.instance?.setState(1)
        }
    }
}
