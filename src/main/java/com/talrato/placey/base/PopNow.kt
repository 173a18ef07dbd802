/*
 * Deferred pop for PopNestedFragments: it pops the entries above the one named after the inclusive
 * fragment, marks that fragment resumed and runs the callback.
 */
package com.talrato.placey.base

import androidx.fragment.app.FragmentManager
import com.talrato.app.log.Logger
import com.talrato.placey.util.Dumps

internal class PopNow(private val popNestedFragments: PopNestedFragments, private val manager: FragmentManager) : Function0<Unit> {
  override fun invoke() {
    // Flags 0 keep the named entry itself; popped is false when nothing was removed.
    val popped = manager.popBackStackImmediate(Dumps.nameOf(popNestedFragments.inclusive), 0)
    (popNestedFragments.inclusive as? LayerFragment)?.setFragmentResumed(true) ?: Unit
    Logger.debug(LayerFragment.TAG, " *** popNestedFragments(immediate): ${Dumps.nameOf(popNestedFragments.inclusive)} > $popped")
    popNestedFragments.callback?.invoke() ?: Unit
  }
}
