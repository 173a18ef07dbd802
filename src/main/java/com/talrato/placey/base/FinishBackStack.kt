/*
 * Starts finishing a LayerFragment. It calls performStateChanged(false), logs the names on the
 * host back stack, registers a one-shot BackStackChangeListener for result delivery, and posts
 * CommitAndPop to do the pop.
 */
package com.talrato.placey.base

import com.talrato.app.log.Logger
import com.talrato.placey.util.Dumps

class FinishBackStack(internal val fragment: LayerFragment, internal val enterAnim: Int, internal val exitAnim: Int) : Function0<Unit> {
  override fun invoke() {
    fragment.performStateChanged(false)
    var manager = fragment.hostFragmentManager
    val list = ArrayList<String>()
    for (i in 0 until manager.backStackEntryCount) {
      val entry = manager.getBackStackEntryAt(i)
      entry.name?.let { list.add(it) }
    }
    Logger.verbose(LayerFragment.TAG, "  - popBackStack { target: ${Dumps.nameOf(fragment)}, backstack: $list }")
    // Registering before the pop is posted ensures the listener sees the back-stack change the pop
    // causes.
    manager.addOnBackStackChangedListener(BackStackChangeListener(this, manager))
    fragment.postAction(CommitAndPop(this, manager))
  }
}
