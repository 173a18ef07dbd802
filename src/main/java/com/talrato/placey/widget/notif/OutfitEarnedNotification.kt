/*
 * In-app notification for an earned accessory. Once attached, and after the base class's own
 * attach work, it loads the accessory's image into its icon view.
 */
package com.talrato.placey.widget.notif

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.view.ViewGroup

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

import com.talrato.placey.R
import com.talrato.placey.service.avatar.Accessory

@SuppressLint("ViewConstructor")
class OutfitEarnedNotification(context: Context, @LayoutRes layoutId: Int, @IdRes viewId: Int, val accessory: Accessory)
    : InAppNotification(context, layoutId, viewId) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        accessory.loadInto(findViewById<ImageView>(R.id.iconImageView))
    }

    companion object {

        /**
         * Reuses any notification already in the container under R.id.inapp_outfit_notif_view.
         * Only a newly created one is shown and given cb; an existing one is returned as it is,
         * with its own accessory.
         */
        fun show(container: ViewGroup, accessory: Accessory, cb: () -> Unit): OutfitEarnedNotification {
            var notif = container.findViewById<OutfitEarnedNotification>(R.id.inapp_outfit_notif_view)
            if (notif == null) {
                notif = OutfitEarnedNotification(container.context, R.layout.outfit_earned_notif, R.id.inapp_outfit_notif_view, accessory)
                notif.show(container, cb)
            }
            return notif
        }
    }
}
