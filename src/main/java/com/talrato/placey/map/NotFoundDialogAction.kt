/*
 * Shows a "not found" popup for a point of interest. It makes the bottom navigation visible and
 * turns off delayed touch suppression on the page first. When the dialog is dismissed on any page
 * except `HomeMapPage`, the item is removed from the shared list. The major video view then moves
 * on to the item that took its place, if one exists.
 */
package com.talrato.placey.map

import android.content.DialogInterface
import android.view.View
import com.talrato.app.function.Callback
import com.talrato.placey.R
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.widget.major.MajorVideoView
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.widget.DialogBuilder

// shows a "not found" dialog; on dismiss the item is dropped and the next one is shown
internal class NotFoundDialogAction(
        private val page: BaseMapPage,
        private val list: MutableList<PointOfInterest>,
        private val interest: PointOfInterest,
        private val view: MajorVideoView
) : Callback {
    override fun call() {
        page.bottomNavigationView?.visibility = View.VISIBLE
        page.setSuppressTouchDelayed(false)
        val builder = DialogBuilder.create(page.context)
        builder.setMessage(R.string.feed_not_found)
        builder.addOkButton()
        builder.dismissOnClick()
        builder.setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                if (page !is HomeMapPage) {
                    // The index is read before removal, so after removal the same index points at
                    // the next item. For example, removing index 2 from 5 items shows the new item
                    // at index 2, while removing the last item shows nothing.
                    val index = list.indexOf(interest)
                    list.remove(interest)
                    if (index < list.size) {
                        page.showMajorVideoOf(view, list[index], list)
                    }
                }
            }
        })
        page.showPopup(builder)
    }
}
