/*
 * Swaps action bar button 5 for button 4: it fades 5 out and hides it at once, then after 300 ms
 * fades 4 in and shows it.
 */
package com.talrato.placey.ui.profile

import android.view.animation.AnimationUtils
import com.talrato.placey.R
import com.talrato.placey.widget.haptic.HapticActionBar

internal class HeaderFadeOutActionA(private val profilePage: ProfilePageNew) : () -> Unit {
    override fun invoke() {
        val button =
            profilePage.requireView().findViewById<HapticActionBar>(R.id.actionBar).getButton(5)
        // A null button only skips the animation; the visibility change below still runs.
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
        // The action bar is looked up again inside the delayed block, so it acts on whatever view
        // the page holds 300 ms later.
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
