/*
 * Shows a user's showroom collections as a two-column grid inside a profile section, and lets the
 * viewer open, save or unsave each one. setupContent builds the grid and its adapter when needed,
 * then refreshItems filters the inherited items into the adapter and switches between the grid and
 * the empty state. The nested adapter binds each ShowroomInfo into a ShowroomItem and routes its
 * clicks. Opening a collection logs analytics and shows the map page. Saving or unsaving calls
 * ShowroomApi, updates the model and its view on the main thread, and broadcasts
 * "ev.CollectionsChanged" with the action and the wrapped showroom.
 */
package com.talrato.placey.ui.profile.vh.sub

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.user.User
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.ui.profile.ProfilePage
import com.talrato.placey.ui.profile.showroom.ShowroomMapPage
import com.talrato.placey.ui.profile.showroom.view.ShowroomItem
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.easyview.FreeLayout
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.ShowroomApi
import com.talrato.sdk.callback.BooleanCallback
import org.parceler.Parcels

@SuppressLint("ViewConstructor")
class CollectionItemView(profilePage: ProfilePage, title: String, user: User, items: List<ShowroomInfo>)
    : BaseItemView<ShowroomInfo>(profilePage, title, user, items) {
    /**
     * Both fields stay null until setupContent runs, and refreshItems dereferences them with !!,
     * so refreshItems must not be called first.
     */
    var gridRecyclerView: RecyclerView? = null
    var adapter: ProfileCollectionAdapter? = null

    override fun setupContent() {
        // A new grid is built on the first call, and also whenever the existing one is no longer
        // attached to any parent; otherwise the current grid and adapter are kept and only
        // refreshed.
        if (gridRecyclerView == null || gridRecyclerView?.parent == null) {
            // The adapter starts with an empty list; refreshItems fills it right after.
            val collections = arrayListOf<ShowroomInfo>()
            adapter = ProfileCollectionAdapter(fragment as ProfilePage, user, collections)
            gridRecyclerView = RecyclerView(context)
            gridRecyclerView?.layoutManager = GridLayoutManager(context, 2)
            // With no item animator, the full notifyDataSetChanged in refreshItems redraws cells
            // without change animations.
            gridRecyclerView?.itemAnimator = null
            // The decoration is given the same span count of 2 as the layout manager, with 16dp of
            // spacing converted to pixels.
            gridRecyclerView?.addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(2, DisplayUtils.dpToPx(16f), true))
            gridRecyclerView?.adapter = adapter

            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            findViewById<FreeLayout>(R.id.itemLayout).addView(gridRecyclerView, params)
        }
        refreshItems()
    }

    /**
     * The owner sees a collection if it has a positive count or at least one cover. Other viewers
     * see it only when isShow() is true and its count is positive. For example, a collection with
     * count 0 and one cover appears on the owner's profile but never on anyone else's.
     */
    fun refreshItems() {
        hideEmptyContent()

        val showroomCollections = arrayListOf<ShowroomInfo>()
        for (collection in items) {
            if (user.isMe) {
                if (collection.count > 0 || collection.cover.size > 0) {
                    showroomCollections.add(collection)
                }
            } else if (collection.isShow() && collection.count > 0) {
                showroomCollections.add(collection)
            }
        }

        // The adapter's contents are replaced wholesale on each refresh rather than diffed.
        adapter!!.items.clear()
        adapter!!.items.addAll(showroomCollections)
        adapter!!.notifyDataSetChanged()
        // The grid is shown and noActivityView hidden first, so the default is the filled state.
        // An empty filtered list then hides the grid and shows the empty content instead.
        gridRecyclerView!!.visibility = View.VISIBLE
        findViewById<View>(R.id.noActivityView).visibility = View.GONE
        if (showroomCollections.isEmpty()) {
            gridRecyclerView!!.visibility = View.GONE
            showEmptyContent(true)
        }
    }

    class ProfileCollectionAdapter(
            val profilePage: ProfilePage,
            val user: User,
            private val collections: MutableList<ShowroomInfo>)
        : AppRecyclerView.ObjectListAdapter<ShowroomInfo, AppRecyclerView.ItemViewHolder>(profilePage, collections) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
            // Each cell is a fresh ShowroomItem. The click listener is set again on every bind, so
            // a recycled cell reports the showroom it currently shows.
            val itemView = ShowroomItem(context)
            return AppRecyclerView.ItemViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
            val item = holder.itemView as ShowroomItem
            item.setShowroomInfo(user, collections[position])
            item.setOnShowroomClickListener(object : ShowroomItem.OnShowroomClickListener {
                override fun onItemClick(showroom: ShowroomInfo) {
                    // Analytics differ by viewer: on someone else's profile both trackEvent and
                    // logEvent fire with screen "other_profile", while the owner only logs with
                    // screen "profile".
                    if (!user.isMe) {
                        Analytics.trackEvent("Collection", "View", "OthersProfile")
                        val params = bundleOf("screen" to "other_profile")
                        Analytics.logEvent("View_collection", params)
                    } else {
                        val params = bundleOf("screen" to "profile")
                        Analytics.logEvent("View_collection", params)
                    }
                    ShowroomMapPage.open(profilePage, user, showroom)
                }

                override fun onSaveClick(showroom: ShowroomInfo) {
                    // An unsaved collection is saved at once. A saved one is unsaved only after
                    // the user confirms with OK; cancel or dismiss leaves it saved.
                    if (!showroom.isSave) {
                        if (!user.isMe) {
                            Analytics.trackEvent("Collection", "Save", "OthersProfile")
                            val params = bundleOf("screen" to "other_profile")
                            Analytics.logEvent("Save_collection", params)
                        }
                        saveCollection(showroom)
                    } else {
                        val dialog = ConfirmDialog.ConfirmDialogBuilder(context)
                        dialog.setMessage(R.string.collections_unsave_collection)
                        dialog.setPositiveButton(R.string.ok).setPositiveListener { di ->
                            unsaveCollection(showroom)
                            di.dismiss()
                        }
                        dialog.setNegativeText(R.string.cancel).setNegativeListener { di -> di.dismiss() }
                        dialog.setCancelable(true)
                        dialog.show()
                    }
                }
            })
        }

        /**
         * A result of 0 marks the showroom saved, raises saveCnt by one, refreshes its item view
         * and broadcasts the change. A result of -10 shows the saved-collection limit dialog. Null
         * or any other result changes nothing. The work runs on the main thread because it touches
         * views and dialogs.
         */
        fun saveCollection(showroom: ShowroomInfo) {
            ShowroomApi.save(showroom).then(object : ApiCallback<Int>() {
                override fun onCompleted(result: Int?) {
                    profilePage.runOnMainThread {
                        if (result != null && result == 0) {
                            showroom.isSave = true
                            ++showroom.saveCnt
                            showroom.getShowroomItem()?.setShowroomInfo(user, showroom)
                            // notify listeners that the collection changed
                            LocalBroadcast.send(context,
                                    Intent("ev.CollectionsChanged")
                                            .putExtra("BUNDLE_KEY_COLLECTION_ACTION", "save")
                                            .putExtra("BUNDLE_KEY_COLLECTION", Parcels.wrap(showroom)))
                        } else if (result != null && result == -10) {
                            val dialog = ConfirmDialog.ConfirmDialogBuilder(context)
                            dialog.setMessage(R.string.saved_collection_reach_maximum)
                            dialog.setCancelable(true)
                            dialog.show()
                        }
                        // Ending the lambda with Unit makes its result Unit instead of the value
                        // of the if expression.
                        Unit
                    }
                }
            })
        }

        /**
         * Local state changes only when the server reports isDeleted as true. In that case isSave
         * is cleared, saveCnt is lowered by one, and the view is refreshed and the change
         * broadcast on the main thread. A false result leaves the showroom marked as saved.
         */
        fun unsaveCollection(showroom: ShowroomInfo) {
            ShowroomApi.unsave(showroom).then(object : BooleanCallback() {
                override fun onSuccess(isDeleted: Boolean) {
                    if (isDeleted) {
                        profilePage.runOnMainThread {

                            showroom.isSave = false
                            --showroom.saveCnt
                            showroom.getShowroomItem()?.setShowroomInfo(user, showroom)
                            // notify listeners that the collection changed
                            LocalBroadcast.send(context,
                                    Intent("ev.CollectionsChanged")
                                            .putExtra("BUNDLE_KEY_COLLECTION_ACTION", "unsave")
                                            .putExtra("BUNDLE_KEY_COLLECTION", Parcels.wrap(showroom)))
                        }
                    }
                }
            })
        }
    }
}
