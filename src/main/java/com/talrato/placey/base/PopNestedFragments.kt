/*
 * Pops LayerFragments from the host fragment manager and then runs an optional callback. For a
 * host fragment, or the direct child of one, the whole back stack is cleared. Otherwise the pop
 * goes down to the inclusive fragment. The entries to be removed get isPopping set before the pop.
 * The host case pops at once, while the other case hands the pop to PopNow once the fragment is
 * resumed, and PopNow runs the callback itself.
 */
package com.talrato.placey.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.talrato.app.log.Logger
import com.talrato.placey.util.Dumps

internal class PopNestedFragments(
    internal val fragment: LayerFragment,
    internal val inclusive: Fragment,
    internal val callback: (() -> Unit)?
) : Function0<Unit> {

  override fun invoke() {
    Logger.debug(LayerFragment.TAG, "popNestedFragments [$fragment] inclusive: $inclusive")
    // A detached fragment does nothing, and the callback is not run either.
    if (!fragment.isAdded)
      return

    var bottomFragment: LayerFragment? = null
    val manager = fragment.hostFragmentManager
    Logger.debug(LayerFragment.TAG, "- popNestedFragments [$fragment] { manager: $manager, backstack_count: ${manager.backStackEntryCount}, inclusive: $inclusive, this: $fragment, fragments: ${manager.fragments.map { Dumps.nameOf(it) }} }")
    if (fragment.isHostFragment() || ((fragment.parentFragment as? LayerFragment)?.isHostFragment() == true)) {
      val count = manager.backStackEntryCount
      if (count > 0) {
        for (i in count - 1 downTo 0) {
          val entry = manager.getBackStackEntryAt(i)
          val nested = manager.findFragmentByTag(entry.name)
          if (nested is LayerFragment) {
            nested.isPopping = true
            // Index 0 is the oldest entry; after the clear, its callback fragment gets
            // performStateChanged(true).
            if (i == 0) {
              bottomFragment = nested
            }
          }
        }
        // A null name combined with POP_BACK_STACK_INCLUSIVE pops every entry.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // if the bottom fragment's callback fragment is not added,
        // mark the inclusive fragment as resumed
        bottomFragment?.getCallbackFragment()?.let { callbackFragment ->
          callbackFragment.performStateChanged(true)
          if (!callbackFragment.isAdded) {
            (inclusive as? LayerFragment)?.setFragmentResumed(true)
          }
        }
      }
    } else {
      val count = manager.backStackEntryCount
      if (count > 0) {
        for (i in count - 1 downTo 0) {
          val entry = manager.getBackStackEntryAt(i)
          val nested = manager.findFragmentByTag(entry.name)
          Logger.debug(LayerFragment.TAG, " - popNestedFragments #${i}, name: ${entry.name}, fragment: $nested, callback: " + Dumps.nameOf((nested as? LayerFragment)?.getCallbackFragment()))
          // The walk starts at the top, so marking stops at the inclusive fragment; with 4 entries
          // and inclusive at index 1, only indices 3 and 2 get isPopping.
          if (nested == inclusive) {
            Logger.debug(LayerFragment.TAG, "  > popNestedFragments: inclusive fragment found. backstack_count=${manager.backStackEntryCount}")
            break
          }
          if (nested is LayerFragment) {
            nested.isPopping = true
            Logger.debug(LayerFragment.TAG, "  > popNestedFragments: set popping_backstack=true on ${Dumps.nameOf(nested)}/${i}")
          }
        }
        // The return stops the callback below from running here, because PopNow invokes it after
        // the deferred pop.
        fragment.runWhenResumed(PopNow(this, manager))
        return
      }
    }
    // Reached in the host case, or when the back stack is empty in either case.
    callback?.invoke()
  }
}
