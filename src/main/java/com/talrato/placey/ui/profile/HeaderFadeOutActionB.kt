/*
 * Swaps action bar button 5 for button 4 by fading out and hiding 5 now, then fading in and
 * showing 4 after 300 ms.
 */
package com.talrato.placey.ui.profile

import android.view.animation.AnimationUtils
import com.talrato.placey.R
import com.talrato.placey.widget.haptic.HapticActionBar

internal class HeaderFadeOutActionB(private val profilePage: ProfilePageNew) : () -> Unit {
    override fun invoke() {
        val button =
            profilePage.requireView().findViewById<HapticActionBar>(R.id.actionBar).getButton(5)
        // When getButton returns null, no animation plays but button 5 is still hidden.
        if (button != null) {
            button.startAnimation(
                AnimationUtils.loadAnimation(
                    profilePage.getContext(),
                    R.anim.fade_out
                )
            )
        }
        profilePage.requireView().findViewById<HapticActionBar>(R.id.actionBar).setButtonVisible(
            5, false
        )
        // The delayed block fetches the view and action bar afresh instead of reusing the earlier
        // lookup.
        profilePage.postDelayedAction({
            val button2 =
                profilePage.requireView().findViewById<HapticActionBar>(
                    R.id.actionBar
                ).getButton(4)
            if (button2 != null) {
                button2.startAnimation(
                    AnimationUtils.loadAnimation(
                        profilePage.getContext(),
                        R.anim.fade_in
                    )
                )
            }
            profilePage.requireView().findViewById<HapticActionBar>(
                R.id.actionBar
            ).setButtonVisible(4, true)
        }, 300L)
    }
}
