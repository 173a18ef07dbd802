/*
 * Posted step of FinishBackStack: it commits an empty transaction that carries the finish
 * animations, then pops the top back-stack entry synchronously.
 */
package com.talrato.placey.base

import androidx.fragment.app.FragmentManager
import com.talrato.app.log.Logger
internal class CommitAndPop(private val finishBackStack: FinishBackStack, private val manager: FragmentManager) : Function0<Unit> {
  override fun invoke() {
    try {
      manager.beginTransaction().also {
        // The enter animation fills the enter slot and the exit animation fills popExit; the zeros
        // leave exit and popEnter unanimated.
        it.setCustomAnimations(finishBackStack.enterAnim, 0, 0, finishBackStack.exitAnim)
        it.commit()
      }
      manager.popBackStackImmediate()
    } catch (e: IllegalStateException) {
      Logger.debug(LayerFragment.TAG, e.toString())
    }
  }
}
