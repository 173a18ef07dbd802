/*
 * Shows the geo-tagged posts of one showroom on a map, with a bottom sheet that lists those posts
 * and offers save and unsave, plus an edit menu when the page is editable. The companion open
 * first fetches the showroom's fPst post, then builds the page and fills its fields before
 * starting it for a result. While the map is shown, the location provider turns ShowroomApi geo
 * results for the visible bounds into points of interest. sortItems ranks the points in each
 * cluster and puts the focused post first. Broadcasts for feed, showroom and showroom-post changes
 * re-centre the map and replace showroomInfo with a fresh server copy, and rename and save actions
 * change that same object in place.
 */
package com.talrato.placey.ui.profile.showroom

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import androidx.core.os.bundleOf
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.stream.Stream
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.BaseMapPage2
import com.talrato.placey.widget.BottomSwipeView
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.map.ClusterConfig
import com.talrato.placey.map.LocationProvider
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.AddShowroom
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.post.PostListPage
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.profile.showroom.edit.ShowroomPostsRemovePage
import com.talrato.placey.ui.profile.showroom.edit.ShowroomPostsSortPage
import com.talrato.placey.ui.search.SearchMapPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppToast
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ListDialog
import com.talrato.placey.widget.dialog.NameInputDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.Geo
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ShowroomApi
import com.talrato.sdk.callback.BooleanCallback
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.collect.Lists
import org.parceler.Parcels

class ShowroomMapPage : BaseMapPage2() {

    /**
     * Assigned by open before the page starts; reading it earlier throws because it is lateinit.
     * Tile queries replace it with UserConfig.getUser() when isMe is true.
     */
    private lateinit var user: User
    /**
     * Set by open, changed in place by rename and save/unsave, and replaced by the first result of
     * getShowroom whenever a matching broadcast arrives.
     */
    private lateinit var showroomInfo: ShowroomInfo
    /**
     * The fPst post that open fetches. When it is set, refreshFromEventbus moves the camera to its
     * position. A ShowroomPostChanged broadcast carrying a "firstPost" extra overwrites it.
     */
    private var firstPost: Post? = null
    /**
     * Decides whether the action bar text button and button 5 (the edit menu) are shown, and
     * whether a title click finishes the page with a result.
     */
    private var editable: Boolean = false

    /**
     * Not reassigned anywhere in this class, so getMapStyleRes always returns the no_poi_map_style
     * resource.
     */
    private var mapStyleRes = R.raw.no_poi_map_style
    /**
     * Suggestions for the rename dialog. open replaces the contents with clear and addAll rather
     * than swapping the list.
     */
    private var showroomNames: ArrayList<String> = Lists.newArrayList()

    /**
     * Post id that sortItems moves to the front of every cluster it appears in. open sets it to
     * the fPst id.
     */
    private var focusedPostId: String = ""

    /**
     * Only dismisses the dialog. Used as the OK button of the duplicate-name alert. As an object
     * it holds no reference to the page.
     */
    private object OkDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Same behaviour as OkDismissListener. Used as the cancel button of the unsave confirmation.
     */
    private object CancelDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set during onCreate, before any view exists, so the page is built without the bottom
        // navigation.
        isBottomNavigationShown = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The sheet is shown and bound to showroomInfo before listeners are attached. The save
        // button goes to toggleSaveCollection, and a tapped post tile goes to openPostPage with
        // its index and the sheet's list.
        ShowroomBottomView.show(this)
        ShowroomBottomView.setShowroom(this, showroomInfo)
        ShowroomBottomView.setListener(this, View.OnClickListener { toggleSaveCollection() }, { index, feeds ->
                openPostPage(
                    index,
                    feeds
                )
            }
        )

        val controls = ShowroomBottomView.getViewFor(this)
        controls?.setOnViewStateChangeListener { view, from, to ->
            if (to == 1 || to == 2) {
                adjustMapPadding(view.currentHeight)
            }
        }
    }

    /**
     * Opens a full post list on top of the map, starting at the tapped index. Before that it
     * records showroomInfo as the last showroom in UserPrefs.
     */
    fun openPostPage(index: Int, posts: List<Post>) {
        UserPrefs.getInstance(context!!).setLastShowroom(showroomInfo)

        val post = posts[index]
        // A post whose upload failed and is not uploading right now is republished through its
        // failedTask, and no page opens. A failed post that is already uploading again opens
        // normally.
        if (post.isUploadFailed() && !post.isUploading()) {
            Publisher.getInstance(context!!).publish(post.failedTask!!)
            return
        }

        val page = PostListPage<String>().apply {
            viewSource = "profile_showroom_post"
            this.posts = ArrayList(posts)
            // The pagination is sized to the posts already on hand, so the list page starts with
            // exactly the posts shown in the sheet.
            feedSource = Pagination.create<String>(posts.size)

            setFeedLoader(object : PostPage.PostsLoader<String> {
                // Never fetches posts and never calls callback. It only marks the query complete,
                // so the list stays limited to the copy passed in above.
                override fun loadPosts(pagination: Pagination<String>, callback: (List<Post>) -> Unit) {
                    Logger.debug("[openShowroomPostVideoPage] pagination: " + pagination)
                    setQueryComplete()
                }
            })
        }

        // The page is registered with setPostPage before it starts, so that getPostPage returns it
        // when onClosePresenter runs later.
        setPostPage(page)
        startPostPage(
            bundleOf(
                "position" to index,
                "profile_user_source" to user,
                "profile_showroom_source" to Parcels.wrap(showroomInfo)
            )
        )
    }

    override fun openPoiPresenter(
        focusedItem: PointOfInterest,
        items: List<PointOfInterest>,
        geoConsumer: Consumer<GeoInfo>?,
        poiConsumer: Consumer<PointOfInterest>?,
        openCallback: Callback?,
        closeCallback: Callback?
    ) {
        // Builds the presenter from all clustered items; focusedItem is not passed in. The
        // "poi_user" view source sends the later close to that branch of onClosePresenter.
        val presenter = createPresenter(items, getAdsPosts())
        presenter.arguments!!.putString("view_source", "poi_user")
        presenter.arguments!!.putSerializable("profile_user_source", user)
        presenter.arguments!!.putParcelable("profile_showroom_source", Parcels.wrap(showroomInfo))
        FeedUtils.openPresenter(
            this, presenter, null, Callback { poiConsumer?.accept(getFocusedItem()) }, openCallback, closeCallback
        )
    }

    override fun onFragmentCreated(view: View, args: Bundle?) {
        super.onFragmentCreated(view, args)

        actionBar?.apply {
            setTitle(showroomInfo.getSrmN())
            setTextButton(editable, getString(R.string.edit))
            setTextButtonColor(R.color.primary_p1)
            setBackgroundColor(Color.WHITE)
            // On a read-only page, tapping the action bar finishes the page with RESULT_OK and the
            // showroom name under "data", returned to the host that called startFragmentForResult.
            if (!editable) {
                setOnClickListener {
                    finishFragment(Activity.RESULT_OK,
                        bundleOf("data" to showroomInfo.getSrmN()))
                }
            }
        }
        setupActionBarMenu()
        // One receiver handles all three actions. What it does with each is decided in
        // broadcastReceiver.
        registerAlwaysReceiver(broadcastReceiver, "ev.FeedUpdated", "ev.ShowroomChanged", "ev.ShowroomPostChanged")
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        // Button 5 carries the edit menu set up in setupActionBarMenu. It is hidden while the page
        // is not visible.
        actionBar!!.setButtonVisible(5, false)
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // On becoming visible, the edit button shows only if editable is true.
        actionBar!!.setButtonVisible(5, editable)
    }

    override val layoutResId: Int
        get() = R.layout.showroom_map_page

    override fun createLocationProvider(): LocationProvider {
        return object : LocationProvider(this) {
            override fun onQueryTiles(
                bounds: LatLngBounds,
                callback: LocationProvider.LocationCallback<LocationProvider.LocationResult>
            ) {
                // Runs for each bounds query. Every result is converted with PointOfInterest.from,
                // in the order the API returns it.
                Logger.info(
                    TAG, "onQueryTiles { user: " + user.id +
                        ", showroomInfo.type: " + showroomInfo.type +
                        ", showroomInfo.srmId: " + showroomInfo.srmId + " }"
                )
                // For the signed-in user, the field is swapped for the latest config user before
                // the id is read for the query.
                if (user.isMe) user = UserConfig.getUser()
                val b = LocationProvider.LocationResult.LocationResultBuilder()
                ShowroomApi.queryGeoInfos(
                    user.id, bounds, showroomInfo.type, showroomInfo.srmId
                ).then(object : ApiCallback<List<GeoInfo>>() {
                    override fun onCompleted(geoInfos: List<GeoInfo>) {
                        val pois = ArrayList<PointOfInterest>(geoInfos.size)
                        for (geo in geoInfos) {
                            pois.add(PointOfInterest.from(geo))
                        }
                        b.setPointsOfInterest(pois)
                        // The callback is invoked only from onCompleted. On an API error this
                        // override never calls it.
                        callback.accept(b.build())
                    }
                })
            }
        }
    }

    // The clusters order their items through sortItems.
    override fun sortItems(items: Collection<PointOfInterest>): List<PointOfInterest> {
                // Orders the items with a comparator that checks these rules in turn. The focused
                // post comes first. If both weights are 0, the newer createdAt comes first.
                // Otherwise the higher weight comes first. For example, weights 0 and 0 with
                // createdAt 200 and 100 put 200 first, and weights 2.5 and 0 put 2.5 first.
                return Stream.of(items)
                    .sorted(object : Comparator<PointOfInterest> {
                        override fun compare(o1: PointOfInterest, o2: PointOfInterest): Int {
                            // o1 is checked before o2, so if o1 holds the focused post it wins
                            // even if o2 holds it too.
                            if (focusedPostId == o1.post.id) {
                                return -1
                            } else if (focusedPostId == o2.post.id) {
                                return 1
                            }
                            // The time rule applies only when both weights are exactly 0. If just
                            // one is 0, the weight rule below places it after the positive weight.
                            if (o1.weight == 0f && o2.weight == 0f) {
                                // if both weight is zero, use post time, biggest first
                                if (o1.post.createdAt == 0L && o2.post.createdAt == 0L) {
                                    // When both createdAt values are also 0, the point ids are
                                    // compared in reverse string order, so "b" sorts before "a".
                                    return o2.id.compareTo(o1.id)
                                }
                                // Newer first. A post with createdAt 0 sorts after any post with a
                                // positive createdAt, and equal times return 0.
                                return if (o2.post.createdAt < o1.post.createdAt) -1
                                else (if (o2.post.createdAt == o1.post.createdAt) 0
                                else 1)
                            }
                            // higher weight first
                            return o2.weight.compareTo(o1.weight)
                        }
                    })
                    .collect(java.util.stream.Collectors.toList())
    }

    /**
     * adsList is not used here. The presenter gets the point ids in the order of source, together
     * with showroomInfo.
     */
    override fun createPresenter(
        source: List<PointOfInterest>,
        adsList: List<AdsPost>
    ): PostCubePresenter<String, Int> {
        // Pre-sized to source.size because every point adds exactly one id.
        val geoIds = ArrayList<String>(source.size)
        for (geo in source) {
            geoIds.add(geo.id)
        }
        return PostCubePresenters.openWithPlaceAndCollection(this, geoIds, showroomInfo)
    }

    private val broadcastReceiver =  object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // ShowroomPostChanged shows a toast, may update firstPost, then refreshes. FeedUpdated
            // and ShowroomChanged only refresh.
            when (intent.action) {
                "ev.ShowroomPostChanged" -> {
                    when (intent.getStringExtra("action")) {
                        "ACTION_ADD" -> {
                            AppToast.make(
                                activity,
                                Html.fromHtml(
                                    getString(
                                        R.string.post_collected_to_toast,
                                        "<b>" + TextUtils.htmlEncode(showroomInfo.getSrmN().toString()) + "</b>"
                                    )
                                )
                            ).apply {
                                setIcon(R.drawable.add_talrato_to_album_dia_icon)
                                show()
                            }
                        }

                        "ACTION_REMOVE" -> {
                            AppToast.make(activity, R.string.post_uncollected_toast).apply {
                                setIcon(R.drawable.add_talrato_to_album_dia_icon)
                                show()
                            }
                        }
                    }

                    // firstPost is replaced only when the extra is present. Without it, the camera
                    // in refreshFromEventbus returns to the previous post.
                    if (intent.extras?.containsKey("firstPost") == true) {
                        firstPost = Parcels.unwrap(intent.extras!!.getParcelable("firstPost"))
                    }
                    refreshFromEventbus(intent)
                }

                "ev.FeedUpdated", "ev.ShowroomChanged" -> refreshFromEventbus(intent)
            }
        }
    }

    /**
     * Acts only when the intent's srmId equals this page's srmId, so events for other showrooms
     * are ignored.
     */
    private fun refreshFromEventbus(intent: Intent) {
        val srmId = intent.getStringExtra("srmId")
        if (showroomInfo.srmId == srmId) {
            firstPost?.let {
                // Without a firstPost the camera stays where it is and no POI refresh is queued
                // here.
                moveCamera(it.geo.position)
                // refreshPois is queued through postAction instead of being called inline, so it
                // runs after moveCamera returns.
                postAction { refreshPois() }
            }

            // Refresh showroom info
            ShowroomApi.getShowroom(user.id, showroomInfo.srmId).then(object : ApiCallback<List<ShowroomInfo>>() {
                override fun onCompleted(source: List<ShowroomInfo>) {
                    // An empty result keeps the current showroomInfo. Otherwise the first element
                    // replaces it.
                    if (source.isNotEmpty()) {
                        showroomInfo = source[0]
                        // The sheet is rebound only while the fragment is added, because the
                        // response may arrive after the view has gone.
                        runWhenAdded {
                            ShowroomBottomView.getViewFor(this@ShowroomMapPage)?.bindShowroom(showroomInfo)
                        }
                    }
                }
            })
        }
    }

    private fun setupActionBarMenu() {
        val titleBar = actionBar!!
        // Builds a three-entry list each time button 5 is clicked. Index 0 renames, 1 opens the
        // sort page and 2 opens the remove page. The edit pages receive UserConfig.getUser(), not
        // the user field.
        titleBar.setButtonClickListener(5, View.OnClickListener {
            val list =
                ArrayList<String>().apply {
                    add(getString(R.string.rename))
                    add(getString(R.string.change_order))
                    add(getString(R.string.remove_videos))
                }
            val lDlg = ListDialog(context!!)
            lDlg.setItems(list)
            lDlg.setOnItemClickListener(
                DialogInterface.OnClickListener { dialog, index ->
                    if (index == 0) {
                        Analytics.track("Profile_CollectionEdit_Rename")
                        showRenameDialog()
                    } else if (index == 1) {
                        Analytics.track("Profile_CollectionEdit_ChangeOrder")
                        ShowroomPostsSortPage.launch(this@ShowroomMapPage, UserConfig.getUser(), showroomInfo)
                    } else if (index == 2) {
                        Analytics.track("Profile_CollectionEdit_RemoveVideo")
                        ShowroomPostsRemovePage.open(this@ShowroomMapPage, UserConfig.getUser(), showroomInfo)
                    }
                }
            )
            lDlg.show()
        })
    }

    private fun showRenameDialog() {
        val dlg = NameInputDialog(context!!)
        dlg.setTitle(getString(R.string.rename))
        // Empty names are rejected and input stops at 40 characters. The current name is
        // prefilled, and showroomNames are offered as suggestions.
        dlg.setEmptyAllowed(false)
        dlg.setMaxLength(40)
        dlg.setText(showroomInfo.getSrmN())
        dlg.setSuggestions(showroomNames)
        dlg.setOnDuplicateListener {
            // The wording of the duplicate warning depends on user.isBiz: showroom text for
            // business users, album text for everyone else.
            AlertDialog
                .Builder(activity)
                .setMessage(getString(if (user.isBiz) R.string.showroom_you_already_have_a_showroom_like_this
                  else R.string.album_you_already_have_a_album_like_this))
                .setPositiveButton(R.string.ok, OkDismissListener)
                .setCancelable(false)
                .create()
                .show()
        }
        dlg.setOnConfirmListener { which, name ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Analytics.track("Profile_CollectionEditSaved_Rename")
                editShowroomName(showroomInfo, name)
            }
        }
        dlg.show()
    }

    /**
     * Renames the local info first and then sends the edit.
     */
    private fun editShowroomName(info: ShowroomInfo, name: String?) {
        if (name != null) {
            // A null name leaves info and the title unchanged, but the request below is still sent
            // with that null.
            info.setSrmN(name)
            actionBar?.setTitle(info.getSrmN())
        }

        // Throws if the sheet view is gone, because of the non-null assertion.
        val view = ShowroomBottomView.getViewFor(this)!!
        view.refreshSaveState()
        ShowroomApi.editShowroom(info.srmId, name, null)
            .then(object : ApiCallback<AddShowroom>() {
                override fun onCompleted(addShowroom: AddShowroom) = runWhenAdded {
                    // Runs only while the page is added. Success passes an ev.ShowroomChanged
                    // intent with refresh false, action 1 and the wrapped info to
                    // startActivitySafely. Failure shows the server's error message as a toast.
                    if (addShowroom.isSuccess()) {
                        startActivitySafely(Intent("ev.ShowroomChanged")
                            .putExtra("refresh", false)
                            .putExtra("BUNDLE_KEY_SHOWROOM_ACTION", 1)
                            .putExtra("BUNDLE_KEY_SHOWROOM", Parcels.wrap(info)))
                    } else {
                        ToastUtils.show(context!!, addShowroom.getErrorMsg()!!)
                    }
                }
            })
    }

    /** The bottom sheet loaded an empty page of the showroom's posts: nothing left to list, so it is put away. */
    fun onContentEmpty() {
        ShowroomBottomView.hideIfShown(this)
    }

    private fun toggleSaveCollection() {
        // The geo info view is hidden first, and isSave then decides which request is sent.
        GeoinfoView.hide(this)
        val info = showroomInfo
        if (info.isSave) {
            unsaveCollection(info)
        } else {
            saveCollection(info)
        }
    }

    private fun saveCollection(info: ShowroomInfo) {
        Analytics.trackEvent("Collection", "Save", "MapView")
        Analytics.logEvent("Save_collection", bundleOf("screen" to "map"))
        ShowroomApi.saveCollection(info).then(object : ApiCallback<Int?>() {
            override fun onCompleted(result: Int?) {
                runWhenAdded {
                    // Result 0 marks the showroom saved, adds one to saveCnt, refreshes the sheet
                    // and broadcasts CollectionsChanged with action "save".
                    if (result == 0) {
                        info.isSave = true
                        ++info.saveCnt
                        ShowroomBottomView.getViewFor(this@ShowroomMapPage)!!.refreshSaveState()
                        LocalBroadcast.send(context, Intent("ev.CollectionsChanged")
                            .putExtra("BUNDLE_KEY_COLLECTION_ACTION", "save")
                            .putExtra("BUNDLE_KEY_COLLECTION", Parcels.wrap(info)))
                    } else if (result != null && result == -10) {
                        DialogBuilder.create(context).apply {
                            setMessage(R.string.saved_collection_reach_maximum)
                            dismissOnClick()
                            show()
                        }
                    }
                }
            }
        })
    }

    private fun unsaveCollection(info: ShowroomInfo) {
        // Unsaving asks for confirmation first. The request is sent only from the OK button.
        val dlg = DialogBuilder.create(context)
        dlg.setMessage(getString(R.string.collections_unsave_collection))
        dlg.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
            ShowroomApi.unsaveCollection(info)
                .then(object : BooleanCallback() {
                    override fun onSuccess(v: Boolean) {
                        // The local state changes only if the server reports true and the page is
                        // still added. Then the flag is cleared, saveCnt drops by one and
                        // CollectionsChanged is broadcast with action "unsave".
                        if (v && isAdded) {
                            info.isSave = false
                            --info.saveCnt
                            runWhenAdded {
                                ShowroomBottomView.getViewFor(this@ShowroomMapPage)!!.refreshSaveState()
                                LocalBroadcast.send(
                                    context, Intent("ev.CollectionsChanged")
                                        .putExtra("BUNDLE_KEY_COLLECTION_ACTION", "unsave")
                                        .putExtra("BUNDLE_KEY_COLLECTION", Parcels.wrap(info))
                                )
                            }
                        }
                    }
                })
            // The dialog is dismissed as soon as the request is sent, without waiting for its
            // result.
            dialog.dismiss()
        })
        dlg.setNegativeButton(R.string.cancel, CancelDismissListener)
        dlg.dismissOnClick()
        showPopup(dlg)
    }

    /**
     * Decides how a closing presenter animates back, based on the view source it was opened with.
     */
    override fun onClosePresenter(presenter: PostCubePresenter<*, *>?, viewSource: String, data: Bundle) {
        Logger.debug("onClosePresenter [$this] $viewSource")

        when (viewSource) {
            "profile_showroom_post" -> {
                // Get current item and scroll to its position in the bottom view
                val currentPost = Parcels.unwrap<Post>(data.getParcelable("current_item"))

                val cv = ShowroomBottomView.getPostAdapter(this)!!
                // A negative position means the item is not in the sheet's adapter, so the page
                // closes from the centre instead.
                val pos: Int = cv.indexOfItem(currentPost) // find tile from current item Id
                val childFragmentManager = activity!!.supportFragmentManager
                // Only logs the tag of each fragment in the activity's supportFragmentManager.
                // Nothing else is done with them.
                for (f in childFragmentManager.fragments) {
                    Logger.debug("[SOURCE_PROFILE_SHOWROOM_POST] fragment -> " + f.tag!!)
                }
                val page = getPostPage()!!
                Logger.debug("[SOURCE_PROFILE_SHOWROOM_POST] page is " + page)
                if (pos >= 0) {
                    // find current item by position
                    val pv = ShowroomBottomView.getPostList(this)!!
                    val vh = pv.findViewHolderForAdapterPosition(pos) as AppRecyclerView.ItemViewHolder?
                    val startRect = Rect()
                    // With a holder, the page closes toward that tile's on-screen rect. Without
                    // one, the list scrolls to the position and the lookup is tried again after
                    // 100 ms. If that also fails, the page closes from the centre.
                    if (vh != null) {
                        vh.itemView.getGlobalVisibleRect(startRect)
                        ViewAnimations.closeVideoPageFromRect(this, page, startRect, null)
                    } else {
                        ShowroomBottomView.getPostList(this)!!.scrollToPosition(pos)
                        postDelayedAction({
                            val pv = ShowroomBottomView.getPostList(this)!!
                            val vh = pv.findViewHolderForAdapterPosition(pos) as AppRecyclerView.ItemViewHolder?
                            if (vh != null) {
                                vh.itemView.getGlobalVisibleRect(startRect)
                                ViewAnimations.closeVideoPageFromRect(this, page, startRect, null)
                            } else {
                                ViewAnimations.closeVideoPageFromCenter(this, page, null)
                            }
                        }, 100)
                    }
                } else {
                    ViewAnimations.closeVideoPageFromCenter(this, page, null)
                }
            }

            "poi_user" -> {
                // Any exception here, including a failed non-null assertion on the presenter, its
                // arguments or "view_rect", falls through to super.onClosePresenter. The return
                // skips super only when the close succeeded.
                try {
                    val startRect = presenter!!.arguments!!.getParcelable<Rect>("view_rect") as Rect?
                    restoreMap()
                    // Width and height are 0, so the presenter shrinks toward the single centre
                    // point of the stored view rect, after restoreMap has run.
                    presenter.closeWithBounds(this, startRect!!.centerX(), startRect.centerY(), 0, 0)
                    return
                } catch (ignore: Exception) {}
                super.onClosePresenter(presenter, viewSource, data)
            }

            else -> super.onClosePresenter(presenter, viewSource, data)
        }
    }

    override fun getMapStyleRes(): Int {
        return mapStyleRes
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        // The sheet is hidden before the back press is handed on, and super's return value is
        // passed through unchanged.
        ShowroomBottomView.hideIfShown(this)
        return super.onBackPressed()
    }

    override fun onPageScrolled(position: Int, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffsetPixels)
        // While this page is active and scrolling, the sheet is forced to STATE_COLLAPSED.
        if (isPageActive()) {
            ShowroomBottomView.getViewFor(this)?.let {
                it.changeState(BottomSwipeView.STATE_COLLAPSED)
            }
        }
    }

    override fun createPoiQuery(focusedItem: PointOfInterest): ApiCallback<*> {
        // Posts for the focused place are queried within this showroom.
        return Geo.queryPlacePosts(focusedItem.place.id, showroomInfo)
    }

    companion object {
        private val TAG = ShowroomMapPage::class.java.simpleName

        @JvmStatic
        fun open(host: LayerFragment, user: User, showroomInfo: ShowroomInfo) {
            // Shorthand for a read-only page with no name suggestions.
            open(host, user, showroomInfo, false, Lists.newArrayList())
        }

        /**
         * The fPst post is loaded before the page exists, and a loading indicator covers the wait.
         */
        fun open(
            host: LayerFragment,
            user: User,
            showroomInfo: ShowroomInfo,
            editable: Boolean,
            showroomNames: List<String>
        ) {
            Analytics.trackEvent("Collection", "MapView")
            LoadingIndicator.show(host.context)
            PostApi.getPost(showroomInfo.fPst.id, "").then(object : ApiCallback<Post>() {
                override fun onError(e: ResponseException) {
                    LoadingIndicator.hide()
                    // The indicator is hidden on every error, but a popup appears only for
                    // post-not-found errors. Other errors leave the user where they were.
                    if (PostUtils.isPostNotFound(e)) {
                        host.showPopup(DialogBuilder.create(host.context).apply {
                            setMessage(R.string.feed_not_found)
                            dismissOnClick()
                            addOkButton()
                        })
                    }
                }

                override fun onCompleted(post: Post) {
                    // The page is built only while the host is still added. The indicator is
                    // hidden inside that block.
                    host.runWhenAdded {
                        LoadingIndicator.hide()

                        val page = ShowroomMapPage()
                        // user and showroomInfo are lateinit and are read in onViewCreated and
                        // onFragmentCreated, so they must be set before the fragment starts.
                        page.user = user
                        page.showroomInfo = showroomInfo
                        page.editable = editable
                        page.showroomNames.clear()
                        page.showroomNames.addAll(showroomNames)
                        page.firstPost = post
                        // The fPst post is sorted to the front of its cluster through sortItems.
                        page.focusedPostId = showroomInfo.fPst.id

                        // Started for a result with SearchMapPage.REQUEST_CODE. The map opens at
                        // the post's place position with zoom 8.
                        host.startFragmentForResult(
                            page, SearchMapPage.REQUEST_CODE,
                            bundleOf(
                                "position" to post.geo.place.position,
                                "zoom" to 8f
                            )
                        )
                    }
                }
            })
        }
    }
}
