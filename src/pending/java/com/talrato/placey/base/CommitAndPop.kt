package com.talrato.placey.base

import androidx.fragment.app.FragmentManager
import com.talrato.app.log.AppLogger

internal class CommitAndPop(private val outer: FinishBackStack, private val manager: FragmentManager) : Function0<Unit> {
  override fun invoke() {
    try {
      manager.beginTransaction().also {
        // enterAnim applies on enter and exitAnim on pop exit; the other slots get no animation.
        it.setCustomAnimations(outer.enterAnim, 0, 0, outer.exitAnim)
        it.i()
      }
      manager.H0()
    } catch (e: IllegalStateException) {
      AppLogger.debug(LayerFragment.tag3, e.toString())
    }
  }
}
