/*
 * Shows a list of showroom collections as ShowroomItem rows and handles taps on each row and on
 * its save control. Tapping a row logs analytics and then does one of three things: it retries
 * failed uploads, shows a not-found dialog, or opens ShowroomMapPage. Tapping save first needs a
 * login check; it then saves the collection at once, or asks for confirmation before unsaving it.
 * A successful API result changes the ShowroomInfo in place, refreshes its linked row and sends an
 * "ev.CollectionsChanged" local broadcast.
 */
package com.talrato.placey.ui.profile.showroom.adapter

import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.talrato.app.stream.Stream
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.profile.showroom.ShowroomMapPage
import com.talrato.placey.ui.profile.showroom.view.ShowroomItem
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ShowroomApi
import com.talrato.sdk.callback.BooleanCallback
import com.google.common.collect.Lists
import org.parceler.Parcels

class CollectionAdapter(private val fragment: LayerFragment, private val collections: List<ShowroomInfo>) : AppRecyclerView.ObjectListAdapter<ShowroomInfo, AppRecyclerView.ItemViewHolder>(fragment, collections) {
    /**
     * Read once when the adapter is built; the shown code never reassigns it, so every bind and
     * click uses this same user.
     */
    private var currentUser = UserConfig.getUser()

    companion object {
        private val TAG: String = CollectionAdapter::class.java.simpleName
    }

    /**
     * The branches are checked in order, so failed uploads win over the other cases; for example,
     * a collection with count 4 and 2 failed tasks republishes both tasks and does not open the
     * map.
     */
    private fun openShowroomMap(user: User?, aShowroomInfo: ShowroomInfo) {
        if (user != null) {
            Analytics.logEvent(if (user.isBiz) "Profile_Hamburger_SavedPostsClick" else "BP_Hamburger_SavedPostsClick")
        }
        if (aShowroomInfo.getFailedTasks().size > 0) {
            // Retry the uploads that failed instead of opening the map
            Stream.of(aShowroomInfo.getFailedTasks()).forEach { task -> Publisher.getInstance(context).publish(task) }
        } else if (aShowroomInfo.getUploadingPosts().size == 0 && aShowroomInfo.count == 0) {
            val dialog = DialogBuilder.create(context)
            dialog.setMessage(R.string.feed_not_found)
            dialog.dismissOnClick()
            fragment.showPopup(dialog)
        } else {
            // Names of every collection in adapter order, passed so the map page gets the whole
            // list, not just the tapped one.
            val srmNames = Lists.newArrayList<String>()
            Stream.of(collections).forEach { showroom -> srmNames.add(showroom.getSrmN()) }
            // The user is dereferenced with !! here, so this branch expects a non-null user; for
            // example, the user's own collection of type "3" is editable, while one of type "1" is
            // not.
            val bEditable = user!!.isMe && aShowroomInfo.type != "1" && aShowroomInfo.type != "2"
            Analytics.logScreen("Showroom_grid")
            ShowroomMapPage.open(fragment, user, aShowroomInfo, bEditable, srmNames)
        }
    }

    private fun saveCollection(aInfo: ShowroomInfo) {
        // Only result 0 changes state and -10 shows the limit dialog; null or any other code is
        // ignored with no feedback.
        ShowroomApi.saveCollection(aInfo).then(object : ApiCallback<Int>() {
            override fun onCompleted(result: Int?) {
                // The UI work runs through runWhenAdded instead of straight in the API callback.
                fragment.runWhenAdded {
                    if (result != null && result == 0) {
                        aInfo.isSave = true
                        // The count is adjusted locally instead of refetched, e.g. 5 becomes 6.
                        aInfo.saveCnt = aInfo.saveCnt + 1
                        // If no row view is linked to this info, only the model fields change.
                        aInfo.getShowroomItem()?.setShowroomInfo(currentUser, aInfo)

                        // Publish an event
                        val intent = Intent("ev.CollectionsChanged").putExtra("BUNDLE_KEY_COLLECTION_ACTION", "save").putExtra("BUNDLE_KEY_COLLECTION", Parcels.wrap(aInfo))
                        // The info is wrapped after it was changed, so receivers see the new
                        // isSave and saveCnt along with the "save" action.
                        LocalBroadcast.send(context, intent)
                    } else if (result != null && result == -10) {
                        val dialog = DialogBuilder.create(context)
                        dialog.setMessage(R.string.saved_collection_reach_maximum)
                        dialog.setCancelable(true)
                        dialog.show()
                    }
                }
            }
        })
    }

    private fun unSaveCollection(aInfo: ShowroomInfo) {
        ShowroomApi.unsaveCollection(aInfo).then(object : BooleanCallback() {
            override fun onSuccess(results: Boolean) {
                // A false result leaves the model, the row and the listeners unchanged.
                if (results) {
                    fragment.runWhenAdded {
                        aInfo.isSave = false
                        // Mirrors the save path in reverse, e.g. 6 becomes 5.
                        aInfo.saveCnt = aInfo.saveCnt - 1
                        aInfo.getShowroomItem()?.setShowroomInfo(currentUser, aInfo)

                        // Publish an event
                        val intent = Intent("ev.CollectionsChanged").putExtra("BUNDLE_KEY_COLLECTION_ACTION", "unsave").putExtra("BUNDLE_KEY_COLLECTION", Parcels.wrap(aInfo))
                        LocalBroadcast.send(context, intent)
                    }
                }
            }
        })
    }

    /**
     * The cast works because onCreateViewHolder only ever builds ShowroomItem views; the click
     * listener is set again on each bind, so a recycled view acts on its current collection.
     */
    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
        val aShowroomItem = holder.itemView as ShowroomItem
        aShowroomItem.setShowroomInfo(currentUser, collections[position])
        aShowroomItem.setOnShowroomClickListener(object : ShowroomItem.OnShowroomClickListener {
            override fun onItemClick(aInfo: ShowroomInfo) {
                if (!currentUser.isMe) {
                    Analytics.trackEvent("Collection", "View", "OthersProfile")
                    Analytics.logEvent("View_collection", bundleOf("screen" to "other_profile"))
                    if (currentUser.isBiz) {
                        Analytics.logEvent("OBP_CollectionClick")
                    }
                } else {
                    Analytics.logEvent("View_collection", bundleOf("screen" to "profile"))
                }
                openShowroomMap(currentUser, aInfo)
            }

            override fun onSaveClick(aInfo: ShowroomInfo) {
                // Needs login
                if (!UserUtils.checkLoginTermsOkWithAction(context, fragment) { onSaveClick(aInfo) }) {
                    return
                }

                // Saving needs no confirmation, but unsaving runs only when the dialog's OK button
                // is pressed.
                if (!aInfo.isSave) {
                    if (!currentUser.isMe) {
                        Analytics.trackEvent("Collection", "Save", "OthersProfile")
                        Analytics.logEvent("Save_collection", bundleOf("screen" to "other_profile"))
                    }
                    saveCollection(aInfo)
                } else {
                    val dialog = DialogBuilder.create(context)
                    dialog.setMessage(R.string.collections_unsave_collection)
                    dialog.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { di, _ ->
                        unSaveCollection(aInfo)
                        di.dismiss()
                    })
                    dialog.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                    dialog.setCancelable(true)
                    fragment.showPopup(dialog)
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
        // viewType is ignored, so all rows use the same view type.
        return AppRecyclerView.ItemViewHolder(ShowroomItem(context))
    }
}
