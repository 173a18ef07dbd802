/*
 * Hides the wardrobe controls while the watched view is attached and restores them when it
 * detaches. After each change it refreshes the page's shopping cart and save text. The listener
 * removes itself on detach, so it covers one attach-detach cycle and must be added again for the
 * next one.
 */
package com.talrato.placey.ui.avatar

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.talrato.placey.R
import com.talrato.placey.widget.rounded.RoundedTextView

class AvatarAttributesViewListener(private val page: AvatarWardrobePage) : View.OnAttachStateChangeListener {

    /**
     * Each requireView call throws if the page has no view, so this listener relies on the page's
     * view existing whenever the watched view attaches or detaches.
     */
    override fun onViewAttachedToWindow(v: View) {

        // GONE takes the wardrobe layout out of layout passes. The buttons below use INVISIBLE and
        // keep their space, so the controls around them do not shift.
        page.requireView().findViewById<RelativeLayout>(R.id.wardrobeLayout).visibility = View.GONE
        page.requireView().findViewById<ImageButton>(R.id.avatarAttributesButton).visibility = View.INVISIBLE
        page.requireView().findViewById<ImageButton>(R.id.cameraButton).visibility = View.INVISIBLE
        page.requireView().findViewById<RoundedTextView>(R.id.saveTextView).visibility = View.INVISIBLE
        page.requireView().findViewById<ImageButton>(R.id.cancelImageView).visibility = View.INVISIBLE

        page.invalidateShoppingCartView()
        page.invalidateSaveTextView()
    }

    override fun onViewDetachedFromWindow(v: View) {
        v.removeOnAttachStateChangeListener(this)
        page.requireView().findViewById<RelativeLayout>(R.id.wardrobeLayout).visibility = View.VISIBLE
        page.requireView().findViewById<ImageButton>(R.id.avatarAttributesButton).visibility = View.VISIBLE
        page.requireView().findViewById<ImageButton>(R.id.cameraButton).visibility = View.VISIBLE
        page.requireView().findViewById<RoundedTextView>(R.id.saveTextView).visibility = View.VISIBLE
        page.requireView().findViewById<ImageButton>(R.id.cancelImageView).visibility = View.VISIBLE

        // After the controls are restored, the refresh goes through runWhenAdded, unlike the
        // direct refresh on attach.
        page.runWhenAdded {
            page.invalidateShoppingCartView()
            page.invalidateSaveTextView()
        }
    }
}
