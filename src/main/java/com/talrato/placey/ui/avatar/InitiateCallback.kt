/*
 * Handles the boolean outcome passed in by its caller for an AvatarWardrobePage. Success runs
 * ToUnity.initiate; its completion marks the page as editing and hides the loading indicator.
 * After a 200 ms delay it updates the cart and save views, reveals the attributes button, hides
 * the mask and shows the tutorial and first-activation hints. Failure hides the indicator, shows a
 * toast and sets a no-network mask image.
 */
package com.talrato.placey.ui.avatar

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.unity.applinks.ToUnity
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.LoadingIndicator

internal class InitiateCallback(private val page: AvatarWardrobePage) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Results that arrive after the page is detached are dropped, because later steps use
        // context!! and requireView().
        if (!page.isAdded) return

        if (success) {
            ToUnity.initiate(page.context!!) {
                page.isEditing = true
                LoadingIndicator.hide()
                page.postDelayedAction({
                    val rootView = page.requireView()
                    page.invalidateShoppingCartView()
                    page.invalidateSaveTextView()
                    rootView.findViewById<ImageButton>(R.id.avatarAttributesButton).visibility = View.VISIBLE
                    rootView.findViewById<ImageView>(R.id.maskView).visibility = View.INVISIBLE
                    // isShown also needs every ancestor visible, so the tutorial appears only when
                    // the camera button is really on screen.
                    if (rootView.findViewById<ImageButton>(R.id.cameraButton).isShown) {
                        page.showTutorial()
                    }
                    page.showFirstActivation()

                    Analytics.logEvent("Avatar_wardrobe_Avatar")
                }, 200L)
            }
        } else {
            page.runWhenAdded {
                LoadingIndicator.hide()
                ToastUtils.show(page.context!!)
                page.requireView().findViewById<ImageView>(R.id.maskView).setImageResource(R.drawable.no_net_avatar)
            }
        }
    }
}
